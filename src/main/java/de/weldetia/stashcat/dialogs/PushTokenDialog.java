/*
 * Shows a token string in a plain alert dialog with a single OK button. newInstance stores the
 * token in a field and in the arguments Bundle. onCreateDialog reads the token from the arguments,
 * inflates the layout and puts the token into the layout's message view.
 */
package de.weldetia.stashcat.dialogs;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import de.weldetia.stashcat.R;

public class PushTokenDialog extends DialogFragment
{
    /**
     * Set by newInstance and kept in the arguments Bundle, so an instance recreated by the system
     * reads it back in onCreateDialog.
     */
    private String token;

    /**
     * Use this factory instead of the constructor, so that the token reaches onCreateDialog
     * through the arguments.
     */
    public static PushTokenDialog newInstance(String token)
    {
        PushTokenDialog f = new PushTokenDialog();
        f.token = token;
        Bundle args = new Bundle();
        args.putString("token", token);
        f.setArguments(args);
        return f;
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // Overwrites the field with the value from the arguments; on first creation this is the
        // same string.
        token = getArguments().getString("token");
        LayoutInflater li = getActivity().getLayoutInflater();
        View view = li.inflate(R.layout.dialog_gcm_push_token, null);

        TextView tvMessage = (TextView) view.findViewById(R.id.tv_message);
        tvMessage.setText(token);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setView(view);
        alertDialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialogInterface, int i)
            {
                // OK only dismisses the dialog; nothing else is done with the token.
                dialogInterface.dismiss();
            }
        });

        return alertDialogBuilder.create();
    }
}
