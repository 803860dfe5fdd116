/*
 * Runs as a started Android service that keeps the shared socket connection alive and shows its
 * state in a notification. onCreate takes a partial wake lock and the notification manager.
 * onStartCommand registers the service as the SocketManager status listener, reconnects if the
 * socket is down, posts the first notification and asks to be restarted with START_STICKY. Each
 * later status callback rebuilds the notification under the same id, so the status text replaces
 * the first one. onDestroy releases the lock, clears the notification and the listener, and starts
 * the service again while the file cache reports the socket service as running.
 */
package de.weldetia.stashcat.other.socket_service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import de.weldetia.stashcat.R;
import de.weldetia.stashcat.activities.StartActivity;
import de.weldetia.stashcat.globals.App;
import de.weldetia.stashcat.other.SocketManager;
import de.weldetia.stashcat.utils.SocketEvents;
import de.weldetia.stashcat_api.endpoints.SocketConnection;
import de.heinkingmedia.stashcat.stashlog.StashLog;

public class SocketService extends Service implements SocketEvents.SocketStatusListener
{
    /**
     * Partial wake lock held from onCreate to onDestroy, which keeps the CPU running while the
     * screen is off.
     */
    private PowerManager.WakeLock wakeLock;
    /**
     * Assigned in onCreate; both notify calls and the cancel in onDestroy depend on onCreate
     * having run first.
     */
    private NotificationManager notificationManager;
    private final String tag = getClass().getSimpleName();


    /**
     * Posts the plain started notification under id 1, the same id the status notification uses,
     * so each one replaces the other instead of stacking.
     */
    private void showPushNotification()
    {
        String push_title = getResources().getString(R.string.app_name) + " push service";
        String started_text = getResources().getString(R.string.started);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);
        // This notification is auto-cancel and has no content intent, unlike the status
        // notification.
        mBuilder.setContentTitle(push_title)
                .setAutoCancel(true)
                .setColor(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimary))
                .setContentText(started_text)
                .setSmallIcon(R.drawable.ic_noti)
                .setOngoing(true)
                .setPriority(Notification.PRIORITY_MAX);

        notificationManager.notify(1, mBuilder.build());
    }

    /**
     * Builds the ongoing, non-cancelable status notification, which opens StartActivity when
     * tapped, and posts it under id 1 so it replaces whatever is shown.
     */
    private void showStatusNotification(SocketConnection.ConnectionState state)
    {
        StashLog.debug(tag, "showing socket status notification..");
        String status = getStatusText(state);
        String push_title = getResources().getString(R.string.app_name) + " push service";

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);
        mBuilder.setContentTitle(push_title)
                .setAutoCancel(false)
                .setColor(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimary))
                .setContentText(status)
                .setSmallIcon(R.drawable.ic_noti)
                .setOngoing(true)
                .setPriority(Notification.PRIORITY_MAX);

        // open the start activity on click
        PendingIntent pi =
                PendingIntent.getActivity(this, 1,
                        new Intent(this, StartActivity.class),
                        PendingIntent.FLAG_UPDATE_CURRENT);

        mBuilder.setContentIntent(pi);

        notificationManager.notify(1, mBuilder.build());
    }

    /**
     * Maps each listed connection state to its localized string; any other state gives the literal
     * text unknown.
     */
    private String getStatusText(SocketConnection.ConnectionState state)
    {
        String status;

        switch (state)
        {
            case CONNECTED:
                status = getResources().getString(R.string.socket_connected);
                break;
            case CONNECTING:
                status = getResources().getString(R.string.socket_connecting);
                break;
            case DISCONNECT:
                status = getResources().getString(R.string.socket_disconnect);
                break;
            case CONNECT_FAILED:
                status = getResources().getString(R.string.socket_connect_failed);
                break;
            case CONNECT_ERROR:
                status = getResources().getString(R.string.socket_connect_error);
                break;
            case CONNECT_TIMEOUT:
                status = getResources().getString(R.string.socket_connect_timeout);
                break;
            case ERROR:
                status = getResources().getString(R.string.socket_error);
                break;
            case RECONNECT:
                status = getResources().getString(R.string.socket_reconnect);
                break;
            case RECONNECT_ATTEMPT:
                status = getResources().getString(R.string.socket_reconnect_attempt);
                break;
            case RECONNECTING:
                status = getResources().getString(R.string.socket_reconnecting);
                break;
            case RECONNECT_FAILED:
                status = getResources().getString(R.string.socket_reconnect_failed);
                break;
            case RECONNECT_ERROR:
                status = getResources().getString(R.string.socket_reconnect_error);
                break;
            default:
                status = "unknown";
        }
        return status;
    }

    /**
     * The passed state is not used; the text comes from SocketManager.getState() at the time of
     * the callback.
     */
    @Override
    public void onStatusChanged(SocketConnection.ConnectionState state)
    {
        SocketConnection.ConnectionState connectionState = SocketManager.getState();
        showStatusNotification(connectionState);
    }

    /**
     * Returning null means clients cannot bind, so the service runs only in started mode.
     */
    @Nullable
    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // A partial wake lock keeps the CPU on while the screen can turn off; it is acquired
        // without a timeout and held until onDestroy.
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK, // CPU on, but Screen Off
                "MyWakelockTag" // WakeLock name
        );
        wakeLock.acquire();

        // notification manager for the service notification
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Pairs with the single acquire in onCreate.
        wakeLock.release();
        // Removes id 1, the id shared by both notifications.
        notificationManager.cancel(1);
        // Unregistering stops status callbacks from posting a notification for a destroyed
        // service.
        SocketManager.setStatusListener(null);

        StashLog.debug(tag, "onDestroy");
        // Restarts while the socket service is switched on in App.getFileCache().
        if(App.getFileCache().isSocketServiceRunning())
        {
            StashLog.debug(tag, "restarting service..");
            // The new instance runs onCreate and onStartCommand again, which takes the lock again
            // and registers the listener again.
            startService(new Intent(getApplicationContext(), SocketService.class));
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        super.onStartCommand(intent, flags, startId);
        StashLog.debug(tag, "onStartCommand");

        // Registered on each start command, so status changes reach this instance while it runs.
        SocketManager.setStatusListener(this);

        // Reconnects only when the socket reports it is not connected, so a repeated start command
        // does not open another connection attempt while connected.
        if (!SocketManager.isConnected())
        {
            SocketManager.reconnect();
        }

        // Posted after the reconnect call; a status callback can replace it later under the same
        // id.
        showPushNotification();

        // START_STICKY asks the system to recreate the service after it is killed; the recreated
        // start may get a null intent, which this method does not read.
        return START_STICKY;
    }
}
