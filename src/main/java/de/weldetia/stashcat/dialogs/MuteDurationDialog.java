/*
 * Mute chooser built on ChooserDialog, offering five durations from one hour to one year. create
 * refuses while another instance is showing. A chat that is already muted is unmuted at once and
 * no dialog is shown. Picking a row calls muteFor with a number of seconds. On API success, a copy
 * of the chat gets its new mutedUntil and is written back through ChatManager, and then the
 * listener is told.
 */
package de.weldetia.stashcat.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import de.weldetia.stashcat.R;
import de.weldetia.stashcat.chat.ChatManager;
import de.weldetia.stashcat.utils.ApiProvider;
import de.weldetia.stashcat_api.endpoints.ApiClient;
import de.weldetia.stashcat_api.model.base.BaseChat;
import de.weldetia.stashcat_api.model.f.RecipientType;
import de.weldetia.stashcat_api.request.media.ContentRequest;

import java.util.Calendar;
import java.util.Date;

public class MuteDurationDialog extends ChooserDialog
{

    /**
     * Static, so only one mute dialog is shown app-wide; onDismiss clears it.
     */
    private static boolean dialogShowing = false;
    /**
     * These four fields are set by setup, which create calls before muteFor or show.
     */
    private MuteListener muteListener = null;
    private boolean alreadyMuted = false;
    private long chatId;
    private RecipientType chatType;


    /**
     * Returns null while the guard is set. Otherwise it returns the dialog, including on the
     * already-muted path where nothing is shown. context must be a FragmentActivity for the cast
     * below.
     */
    public static MuteDurationDialog create(final BaseChat chat , final MuteListener listener, final Context context)
    {
        if(dialogShowing) { return null; }
        else
        {
            final boolean muted = chat.isMutedNow();
            MuteDurationDialog dialog = new MuteDurationDialog();
            Bundle args = new Bundle();

            // No title key is set. The order of these strings must match the switch indices 0 to 4
            // in setupChooserRows.
            args.putStringArray(TITLES_KEY, new String[]
                {
                    context.getString(R.string.mute_1h),
                    context.getString(R.string.mute_8h),
                    context.getString(R.string.mute_1d),
                    context.getString(R.string.mute_1w),
                    context.getString(R.string.mute_1y)
                });
            dialog.setArguments(args);
            // Must come before muteFor, which reads chatId and chatType.
            dialog.setup(listener, muted, chat.getId(), chat.getChatInfo());
            if(muted) { dialog.muteFor(0); }
            else
            {
                dialog.show(((FragmentActivity)context).getSupportFragmentManager(), "Chooser");
                dialogShowing = true;
            }
            return dialog;
        }
    }

    /**
     * 0 means unmute through enableNotifications. Any other value mutes for that many seconds
     * through disableNotifications. The error callback is null in both cases.
     */
    public void muteFor(final int seconds)
    {
        ApiClient client = ApiProvider.getApiClient();
        if(seconds != 0)
        {
            ContentRequest params = new ContentRequest(chatType, chatId, seconds);

            client.getNotificationApi().disableNotifications(params,
                sTime ->
                {
                    // Edits a copy and stores it with updateChat, so the stored chat changes in
                    // one step.
                    BaseChat chat = ChatManager.INSTANCE.getChatCopy(chatId, chatType);
                    if(chat != null)
                    {
                        Date now = new Date();
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTime(now);
                        // sTime is added as milliseconds after a cast to int, so it must fit in an
                        // int. Above 2,147,483,647 ms (about 24.8 days) the cast wraps.
                        calendar.add(Calendar.MILLISECOND, (int) sTime);
                        chat.setMutedUntil(calendar.getTime());
                        ChatManager.INSTANCE.updateChat(chat);
                    }
                    // Called even when no chat copy was found, in which case it receives null.
                    if(muteListener != null)
                        muteListener.onMuteSet(chat);
                }, null);

        }else
        {
            ContentRequest params = new ContentRequest(chatType, chatId);
            client.getNotificationApi().enableNotifications(params,
                sTime ->
                {
                    BaseChat chat = ChatManager.INSTANCE.getChatCopy(chatId, chatType);
                    if(chat != null)
                    {
                        // Sets the epoch, which puts mutedUntil in the past.
                        chat.setMutedUntil(new Date(0));
                        ChatManager.INSTANCE.updateChat(chat);
                    }
                    if(muteListener != null)
                        muteListener.onMuteSet(chat);
                }, null);

        }
    }

    @Override
    protected void setupChooserRows(final View containerView, ViewGroup contentView)
    {
        // When already muted, this unmutes and builds no rows.
        if(alreadyMuted) { this.muteFor(0); }
        else
        {
            super.setupChooserRows(containerView, contentView);
            this.setListener
                (
                    (view, pos) ->
                    {
                        // Maps the row index to seconds. For example, pos 1 gives 60*60*8 =
                        // 28,800, and pos 4 gives 60*60*24*365 = 31,536,000.
                        switch(pos)
                        {
                            case 0:
                                muteFor(60 * 60);
                                break;
                            case 1:
                                muteFor(60 * 60 * 8);
                                break;
                            case 2:
                                muteFor(60 * 60 * 24);
                                break;
                            case 3:
                                muteFor(60 * 60 * 24 * 7);
                                break;
                            case 4:
                                muteFor(60 * 60 * 24 * 365);
                                break;
                        }
                    }
                );
        }
    }

    public void setup(MuteListener listener, boolean alreadyMuted, long chatId, RecipientType type)
    {
        this.muteListener = listener;
        this.alreadyMuted = alreadyMuted;
        this.chatId = chatId;
        this.chatType = type;
    }

    /**
     * Clears the static guard so create can show a new dialog, however the dialog was closed.
     */
    @Override
    public void onDismiss(DialogInterface dialog)
    {
        // Resets the guard first, so however the dialog closes, create can show a new one.
        dialogShowing = false;
        super.onDismiss(dialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        final View view = inflater.inflate(R.layout.fragment_chooser, container, false);

        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Unlike ChooserDialog, a tap outside the dialog window also cancels it.
        getDialog().setCanceledOnTouchOutside(true);

        setupChooserRows(view, ((ViewGroup)view.findViewById(R.id.contentView)));

        return view;
    }

    @Override
    public void onStart()
    {
        // Defers to ChooserDialog.onStart, which makes the window full-screen and transparent.
        super.onStart();
    }

    public interface MuteListener
    {
        void onMuteSet(BaseChat mutedChat);
    }
}
