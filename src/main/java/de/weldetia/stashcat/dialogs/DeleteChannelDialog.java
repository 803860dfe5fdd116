/*
 * Builds and shows a one-off confirmation dialog for deleting a channel and reports the outcome as
 * a boolean. Confirming passes a ChannelIdRequest to ApiRequests.deleteChannel. In that request's
 * callbacks, onStarted removes the channel from DataHolder, shows a success toast and reports
 * true, while onFinished shows a failure toast and reports false. Declining reports false without
 * sending any request.
 */
package de.weldetia.stashcat.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import de.weldetia.stashcat.R;
import de.weldetia.stashcat.callbacks.ApiRequests;
import de.weldetia.stashcat.chat.DataHolder;
import de.weldetia.stashcat.interfaces.callbacks.BaseCallbacks;
import de.weldetia.stashcat.utils.ViewUtils;
import de.weldetia.stashcat_api.request.channel.ChannelIdRequest;

public class DeleteChannelDialog
{
    /**
     * The context must be able to host a dialog. The listener may be null, in which case the
     * outcome shows only as a toast.
     */
    public static void show(Context context, long channelId, DeleteChannelListener listener)
    {
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();

        alertDialog.setTitle(context.getResources().getString(R.string.title_delete_channel));
        alertDialog.setMessage(context.getResources().getString(R.string.intro_delete_channel));

        // The delete action is placed in the negative button slot, so it appears where the
        // platform puts negative buttons.
        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                context.getResources().getString(R.string.bn_do_delete_channel),
                (dialog, which) -> ApiRequests.deleteChannel(new ChannelIdRequest(channelId), new BaseCallbacks.BaseStateListener() {
                    @Override
                    public void onStarted()
                    {
                        // The local channel entry is removed before the toast and listener run, so
                        // code reacting to onResult(true) no longer finds it.
                        DataHolder.INSTANCE.removeChannel(channelId);
                        ViewUtils.runSafely(null, () -> {
                            Toast.makeText(context,
                                    context.getResources().getString(R.string.info_delete_channel_success),
                                    Toast.LENGTH_LONG).show();

                            if (listener != null)
                                listener.onResult(true);
                        });
                    }

                    @Override
                    public void onFinished() {
                        ViewUtils.runSafely(null, () -> {
                            Toast.makeText(context,
                                    context.getResources().getString(R.string.info_delete_channel_failure),
                                    Toast.LENGTH_LONG).show();

                            if (listener != null)
                                listener.onResult(false);
                        });
                    }
                }));

        // Declining reports false. Closing by back press or an outside touch reports nothing,
        // because no cancel listener is set.
        alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL,
                context.getResources().getString(R.string.bn_not_delete_channel),
                (dialog, which) -> {
                    if (listener != null)
                        listener.onResult(false);
                });

        alertDialog.show();
    }

    public interface DeleteChannelListener
    {
        void onResult(boolean success);
    }

}
