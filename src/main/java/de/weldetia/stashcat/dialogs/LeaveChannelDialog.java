/*
 * Shows a confirmation dialog for leaving a channel and reports the outcome as a boolean to an
 * optional listener. Confirming sends a ChannelOnlyRequest through ApiRequests.leaveChannel. In
 * that request's callbacks, onStarted removes the channel chat from ChatManager, shows a success
 * toast and reports true, while onFinished shows a failure toast and reports false. Declining or
 * cancelling the dialog reports false without sending any request.
 */
package de.weldetia.stashcat.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.Toast;

import de.weldetia.stashcat.R;
import de.weldetia.stashcat.callbacks.ApiRequests;
import de.weldetia.stashcat.chat.ChatManager;
import de.weldetia.stashcat.interfaces.callbacks.BaseCallbacks;
import de.weldetia.stashcat.utils.ViewUtils;
import de.weldetia.stashcat_api.model.f.RecipientType;
import de.weldetia.stashcat_api.request.channel.ChannelOnlyRequest;

public class LeaveChannelDialog
{
    /**
     * The listener may be null, in which case the outcome shows only as a toast.
     */
    public static void show(Context context, long channelId, LeaveChannelListener listener)
    {
        // A back press or outside touch also reports false. Every way of closing therefore reaches
        // the listener, except confirming, which reports through the request callbacks.
        new AlertDialog.Builder(context).setOnCancelListener(dialog -> {
            if (listener != null)
                listener.onResult(false);
        })
                .setTitle(R.string.title_leave_channel)
                .setMessage(R.string.intro_leave_channel)
                .setNegativeButton(R.string.bn_do_leave_channel,
                        (dialog, which) -> ApiRequests.leaveChannel(new ChannelOnlyRequest(channelId), new BaseCallbacks.BaseStateListener() {
                            @Override
                            public void onStarted()
                            {
                                // The chat is removed as a Channel recipient with this id before
                                // the success toast and the listener run.
                                ChatManager.INSTANCE.removeChat(RecipientType.Channel, channelId);
                                ViewUtils.runSafely(null, () -> {
                                    Toast.makeText(context,
                                            context.getResources().getString(R.string.info_leave_channel_success),
                                            Toast.LENGTH_LONG).show();

                                    if (listener != null)
                                        listener.onResult(true);
                                });
                            }

                            @Override
                            public void onFinished()
                            {
                                ViewUtils.runSafely(null, () -> {
                                    Toast.makeText(context,
                                            context.getResources().getString(R.string.info_leave_channel_failure),
                                            Toast.LENGTH_LONG).show();

                                    if (listener != null)
                                        listener.onResult(false);
                                });
                            }
                        }))
                .setNeutralButton(R.string.bn_not_leave_channel, (dialog, which) -> {
                    if (listener != null)
                        listener.onResult(false);
                }).create().show();
    }

    public interface LeaveChannelListener
    {
        void onResult(boolean success);
    }
}
