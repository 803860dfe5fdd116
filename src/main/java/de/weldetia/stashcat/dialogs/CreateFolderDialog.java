/*
 * Shows a dialog with a single name field that creates a folder through the file API. The caller
 * sets the parent folder, context type, channel and listener through the setters before showing
 * it. Once the dialog is shown, its positive button gets a new click handler, so an empty name
 * shakes the field instead of closing the dialog. createFolder sends the request off the main
 * thread, and both result callbacks post back to the main looper before touching views or the
 * listener. On success the listener receives the new File and the dialog dismisses itself; on
 * error it stays open for another try.
 */
package de.weldetia.stashcat.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.weldetia.stashcat.R;
import de.weldetia.stashcat.utils.ApiProvider;
import de.weldetia.stashcat.utils.ViewUtils;
import de.weldetia.stashcat_api.endpoints.ApiClient;
import de.weldetia.stashcat_api.model.cloud.File;
import de.weldetia.stashcat_api.model.f.ContextType;
import de.weldetia.stashcat_api.d.files.FolderCreateParams;

public class CreateFolderDialog extends DialogFragment
{
    private EditText nameInput;
    private FolderCreateListener listener;
    private TextView titleView;
    private ProgressBar progressBar;
    private long parentFolderId;
    private Button positiveButton;
    /**
     * Fetched once, when the fragment object is constructed.
     */
    private ApiClient apiClient = ApiProvider.getApiClient();
    /**
     * Stays Personal when setFolderType is never called.
     */
    private ContextType folderType = ContextType.Personal;
    /**
     * Passed unchanged into FolderCreateParams; it stays zero if setChannelId is never called.
     */
    private long channelId;

    private void createFolder(String folderName, long channelId)
    {
        // The progress bar and title change on the calling thread before the request starts, so
        // the busy state shows at once.
        progressBar.setVisibility(View.VISIBLE);
        titleView.setText(R.string.title_creating_folder);
        // The request runs on AsyncTask's shared background executor, so every later view or
        // listener call has to be posted to the main looper.
        AsyncTask.execute(() -> {
            FolderCreateParams params = new FolderCreateParams(channelId, folderName, folderType, parentFolderId);

            apiClient.getFileApi().createFolder(params,
                    file -> {
                        // Notifying the listener and dismissing are posted as two separate
                        // messages on the same looper, so the listener runs before the dialog is
                        // dismissed.
                        if (listener != null)
                            new Handler(Looper.getMainLooper()).post(() -> listener.onFolderCreated(file));

                        new Handler(Looper.getMainLooper()).post(() -> {
                            // getActivity returns null if the fragment was detached while the
                            // request was running; in that case the keyboard is left alone, but
                            // dismiss still runs.
                            final FragmentActivity activity = getActivity();
                            progressBar.setVisibility(View.GONE);

                            if (activity != null)
                                ViewUtils.hideKeyboardFor(activity, nameInput);

                            dismiss();
                        });
                    }, error -> new Handler(Looper.getMainLooper()).post(() -> {
                        // On error only the busy state is undone, and the typed name stays in
                        // place, so pressing create again retries with the same name.
                        progressBar.setVisibility(View.GONE);
                        titleView.setText(R.string.title_create_folder);
                    }));
        });
    }

    public void setParentFolderId(long parentFolderId)
    {
        this.parentFolderId = parentFolderId;
    }

    public void setListener(FolderCreateListener listener)
    {
        this.listener = listener;
    }

    public void setFolderType(ContextType folderType)
    {
        this.folderType = folderType;
    }

    public void setChannelId(long channelId)
    {
        this.channelId = channelId;
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        LayoutInflater li = getActivity().getLayoutInflater();
        View view = li.inflate(R.layout.dialog_fragment_create_folder, null);

        // Kept in fields because createFolder and the show listener update these views later.
        titleView = view.findViewById(R.id.tv_title);
        nameInput = view.findViewById(R.id.et_name_folder);
        progressBar = view.findViewById(R.id.pb_folder);

        titleView.setText(getString(R.string.title_create_folder));
        nameInput.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                // Create is enabled only for a non-empty name; a name made only of spaces still
                // counts as non-empty.
                if (s.toString().isEmpty())
                {
                    positiveButton.setEnabled(false);
                }
                else
                {
                    positiveButton.setEnabled(true);
                }
            }
        });

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(view.getContext());

        alertDialogBuilder.setView(view);
        // A null listener registers the button with no action of its own. The text watcher above
        // writes to positiveButton, which is assigned only once the dialog shows.
        alertDialogBuilder.setPositiveButton(R.string.bn_create_folder, null);
        alertDialogBuilder.setNegativeButton(R.string.cancel, (dialog, which) -> {
            ViewUtils.hideKeyboardFor(getActivity(), nameInput);
            CreateFolderDialog.this.dismiss();
        });
        AlertDialog dialog = alertDialogBuilder.create();

        // The positive button's click handler is replaced once shown, so an empty name does not close the dialog
        dialog.setOnShowListener(dialogInterface -> {
            // getButton returns the button only after the dialog is shown, which is why this
            // lookup runs in the show listener.
            positiveButton = ((AlertDialog) dialogInterface).getButton(DialogInterface.BUTTON_POSITIVE);
            positiveButton.setOnClickListener(view1 -> {
                if (nameInput.getText().toString().isEmpty())
                {
                    Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.shake);
                    nameInput.setAnimation(anim);
                    // The field switches to the danger background; nothing in this class switches
                    // it back.
                    nameInput.setBackground(ContextCompat.getDrawable(nameInput.getContext(), R.drawable.edit_text_material_design_danger));
                    nameInput.startAnimation(anim);
                }
                else
                {
                    createFolder(nameInput.getText().toString(), channelId);
                }
            });
            // Starts disabled because the field begins empty, and the text watcher fires only on
            // edits.
            positiveButton.setEnabled(false);
        });

        return dialog;
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Raises the soft keyboard for nameInput every time the fragment starts.
        ViewUtils.showKeyboardFor(getActivity(), nameInput);
    }

    /**
     * Receives the created folder, always on the main thread.
     */
    public interface FolderCreateListener
    {
        void onFolderCreated(File file);
    }

}
