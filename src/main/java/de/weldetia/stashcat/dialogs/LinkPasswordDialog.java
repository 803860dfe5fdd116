/*
 * Asks for a link password in an AlertDialog. Yes is enabled only while the field has text, and it
 * passes that text to the listener before closing. No calls the listener's onCancel. Cancel only
 * closes the dialog. The Yes handler is attached in onShow, so an empty field makes the field
 * shake and keeps the dialog open.
 */
package de.weldetia.stashcat.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;

import de.weldetia.stashcat.R;

public class LinkPasswordDialog extends DialogFragment {


    EditText passwordField;
    LinkPasswordListener listener;
    private Button okButton;


    /**
     * Public no-argument constructor, needed so the framework can recreate the fragment.
     */
    public LinkPasswordDialog () {
        super();
    }

    /**
     * The listener is held only in this field, so a dialog restored after recreation has none.
     */
    public static LinkPasswordDialog newInstance(LinkPasswordListener listener) {
        LinkPasswordDialog dialog = new LinkPasswordDialog();
        dialog.listener = listener;
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restored after recreation without the listener, so yes and no could not reach the
        // sharing view: the dialog is dropped, and the user opens it again.
        if (listener == null) {
            setShowsDialog(false);
            dismissAllowingStateLoss();
        }
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_link_password, null);
        //Get EditField
        passwordField = (EditText) view.findViewById(R.id.et_link_password);

        // Toggles okButton, which onShow assigns, so it assumes text arrives after the dialog is
        // shown.
        passwordField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                if (s.toString().isEmpty()) {
                    okButton.setEnabled(false);
                } else {
                    okButton.setEnabled(true);
                }

            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
// Add the buttons
        builder.setPositiveButton(R.string.yes, null);
        // The AlertDialog closes itself after this button's listener returns.
        builder.setNegativeButton(R.string.no, (dialog, id) -> {
            listener.onCancel();
        });
        // Closes without telling the listener, unlike No.
        builder.setNeutralButton(R.string.cancel, (dialog, id) -> {
            // User cancelled the dialog
            dialog.dismiss();
        });
// Create the AlertDialog object and return it
        AlertDialog alertDialog = builder.create();



        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialog) {

                // getButton returns the button only once the dialog is shown, which is why the
                // handler is wired here.
                okButton = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE);
                okButton.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View v) {
                        // An empty field shakes instead of closing, so the listener never receives
                        // an empty password.
                        if (passwordField.getText().toString().isEmpty()) {
                            Animation shake = AnimationUtils.loadAnimation(getActivity(), R.anim.shake);
                            passwordField.setAnimation(shake);
                            passwordField.startAnimation(shake);
                        } else {
                            listener.onPasswordEntered(passwordField.getText().toString());
                            dialog.dismiss();
                        }
                    }
                });
                // Starts disabled because the field starts empty.
                okButton.setEnabled(false);
            }
        });


        return alertDialog;

    }

    public interface LinkPasswordListener {
        void onPasswordEntered(String pw);
        void onCancel();
    }
}
