/*
 * Lists the accounts that a provider app offers for signing in, under the provider's logo and
 * name. The listener is handed to SignInAppAdapter, so a selection is handled through the adapter,
 * and the only button just closes the dialog. Provider, accounts and listener come through
 * newInstance fields, not arguments.
 */
package de.weldetia.stashcat.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import de.weldetia.stashcat.R;
import de.weldetia.stashcat.adapters.SignInAppAdapter;
import de.weldetia.stashcat.model.apps.AppInfo;
import de.weldetia.stashcat.model.apps.SignInApp;
import de.weldetia.stashcat.other.DividerItemDecoration;

import java.util.List;

public class SignInWithDialog extends DialogFragment {

    /**
     * Not kept in arguments. The null check in onCreate relies on this.
     */
    private List<SignInApp> accounts;
    private RecyclerView    recyclerView;
    private SignInAppAdapter adapter;
    private SignInListener listener;
    private AppInfo provider;

    public SignInWithDialog() {
        super();
    }

    public static SignInWithDialog newInstance(AppInfo provider,  List<SignInApp> list, SignInListener listener) {
        SignInWithDialog dialog = new SignInWithDialog();
        dialog.accounts = list;
        dialog.listener = listener;
        dialog.provider = provider;
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restored after recreation without provider, accounts and listener. LoginFragment binds
        // the remote service again and shows a new chooser, so this one is dropped.
        if (provider == null) {
            setShowsDialog(false);
            dismissAllowingStateLoss();
        }
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_sign_in_with, null);

        // init views
        ImageView iv = view.findViewById(R.id.iv_logo);
        iv.setImageDrawable(provider.getLogo());
        TextView tv = view.findViewById(R.id.tv_app);
        // The sign_in_with string is formatted with the provider's app name.
        tv.setText(String.format(getString(R.string.sign_in_with), provider.getAppName()));



        recyclerView = (RecyclerView) view.findViewById(R.id.recycler);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(linearLayoutManager);
        // The second argument to DividerItemDecoration is passed as false.
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), false));
        adapter = new SignInAppAdapter(listener);
        recyclerView.setAdapter(adapter);
        adapter.replaceItems(accounts);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        // The positive slot carries the cancel label and only closes the dialog.
        builder.setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // User cancelled the dialog
                dialog.dismiss();
            }
        });
// Create the AlertDialog object and return it
        AlertDialog alertDialog = builder.create();

        return alertDialog;

    }

    public interface SignInListener {
        /**
         * Receives the token id of the chosen account.
         */
        void onSelected(String token_id);
    }
}
