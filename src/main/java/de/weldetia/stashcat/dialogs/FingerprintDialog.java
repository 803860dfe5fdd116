/*
 * Shows a dialog that the user cannot cancel, runs fingerprint authentication through Reprint and
 * hands a successful unlock to a PinLockFragment. Authentication starts in onResume and is
 * cancelled in onPause, so it runs only while the dialog is in the foreground. A failure shows its
 * message with an error icon, and both revert to the hint after 1.5 seconds; a fatal failure
 * dismisses the dialog. On success the success state shows for 250 ms before
 * callback.unlockSuccess runs, so setCallback must be called before authentication can succeed.
 */
package de.weldetia.stashcat.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.ajalt.reprint.core.AuthenticationFailureReason;
import com.github.ajalt.reprint.core.AuthenticationListener;
import com.github.ajalt.reprint.core.Reprint;

import de.weldetia.stashcat.R;
import de.weldetia.stashcat.ui.security.PinLockFragment;
import de.weldetia.stashcat.utils.FingerprintUtils;

public class FingerprintDialog extends DialogFragment implements AuthenticationListener
{
    private ImageView iconView;
    private TextView statusView;
    private PinLockFragment callback;
    /**
     * Restores the idle hint text, colour and icon. showError schedules it after a delay, and
     * onSuccess cancels it.
     */
    private Runnable resetRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            statusView.setTextColor(ContextCompat.getColor(statusView.getContext(), R.color.hint_color));
            statusView.setText(statusView.getResources().getString(R.string.fingerprint_hint));
            iconView.setImageDrawable(ContextCompat.getDrawable(iconView.getContext(), R.drawable.fingerprint_round));
        }
    };

    private void showError(CharSequence error)
    {
        iconView.setImageDrawable(ContextCompat.getDrawable(iconView.getContext(), R.drawable.error_round));
        statusView.setText(error);
        statusView.setTextColor(ContextCompat.getColor(statusView.getContext(), R.color.warning_color));
        // Removing any pending reset first gives each failure its full 1500 ms on screen, so an
        // older posted reset cannot clear a newer error early.
        statusView.removeCallbacks(resetRunnable);

        statusView.postDelayed(resetRunnable, 1500);
    }

    @Override
    public void onSuccess(int moduleTag)
    {
        // Cancels any pending reset so it cannot overwrite the success state during the 250 ms
        // delay.
        statusView.removeCallbacks(resetRunnable);

        iconView.setImageResource(R.drawable.success_round);
        statusView.setTextColor(ContextCompat.getColor(statusView.getContext(), R.color.success_color));
        statusView.setText(statusView.getResources().getString(R.string.fingerprint_success));

        iconView.postDelayed(() -> {
            callback.unlockSuccess();
        }, 250);
    }

    @Override
    public void onFailure(AuthenticationFailureReason failureReason, boolean fatal, CharSequence errorMessage, int moduleTag, int errorCode)
    {
        showError(errorMessage);

        if (fatal)
            dismiss();
    }

    public void setCallback(PinLockFragment callback)
    {
        this.callback = callback;
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The fragment instance is retained across configuration changes, so the callback set
        // through setCallback survives when the activity is recreated.
        setRetainInstance(true);
        setStyle(DialogFragment.STYLE_NORMAL, R.style.light_dialog);
        // Back press and outside touches cannot close it. In this class the only dismissals come
        // from the cancel button, a fatal failure or missing fingerprint support.
        setCancelable(false);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        getDialog().setTitle(getString(R.string.title_fingerprint));

        View v = inflater.inflate(R.layout.fingerprint_dialog_container, container, false);
        Button cancel = (Button) v.findViewById(R.id.cancel_button);
        cancel.setOnClickListener(view -> dismiss());

        iconView = (ImageView) v.findViewById(R.id.fingerprint_icon);
        statusView = (TextView) v.findViewById(R.id.fingerprint_status);

        // Without fingerprint support the dialog dismisses at once, but the view is still inflated
        // and returned.
        if (!FingerprintUtils.isFingerprintAvailable())
        {
            dismiss();
        }

        return v;
    }

    @Override
    public void onPause()
    {
        super.onPause();
        Reprint.cancelAuthentication();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        Reprint.authenticate(this);
    }
}
