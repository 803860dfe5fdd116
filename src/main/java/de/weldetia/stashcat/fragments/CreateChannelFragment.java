/*
 * Form for creating a channel in the selected company, with a name, an optional password and a
 * checkbox whose state becomes the encrypted flag. The apply menu item is enabled only while the
 * trimmed name is non-empty, and the text watcher on both fields keeps it in step. Applying builds
 * a CreateChannelRequest, with a freshly generated and public-key-encrypted AES key when
 * encrypted. On success the channel is stored in DataHolder and this fragment is replaced by its
 * chat. Company settings can force the checkbox checked and lock it.
 */
package de.weldetia.stashcat.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

import de.weldetia.stashcat.R;
import de.weldetia.stashcat.base.BaseContentFragment;
import de.weldetia.stashcat.callbacks.ApiRequests;
import de.weldetia.stashcat.chat.DataHolder;
import de.weldetia.stashcat.chat2.ChatFragment;
import de.weldetia.stashcat.globals.App;
import de.weldetia.stashcat.interfaces.callbacks.ChannelCallbacks;
import de.weldetia.stashcat.settings2.CompanySettings;
import de.weldetia.stashcat.utils.ViewUtils;
import de.weldetia.stashcat_api.utils.CryptoUtils;
import de.weldetia.stashcat_api.model.channel.Channel;
import de.weldetia.stashcat_api.request.channel.CreateChannelRequest;

import javax.crypto.SecretKey;

public class CreateChannelFragment extends BaseContentFragment {

    private EditText nameField, passwordField;
    private CheckBox invitationCheckBox;

    private MenuItem applyMenuItem;

    /**
     * Runs after every edit of either field, but only the name decides the state; a name of "   "
     * trims to empty and keeps apply disabled.
     */
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            setApplyEnabled(!nameField.getText().toString().trim().isEmpty());
        }
    };

    @Override
    protected void initArguments(@NonNull Bundle arguments) {
    }

    @Override
    protected void setupToolbar(@NonNull AppCompatActivity a) {
        // Requests the options menu here, so onCreateOptionsMenu, which creates applyMenuItem,
        // runs after the toolbar is set up.
        setHasOptionsMenu(true);
        ActionBar ab = a.getSupportActionBar();
        if (ab == null) return;
        ab.setHomeAsUpIndicator(R.drawable.ic_close_white_24px);
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setTitle(getText(R.string.title_create_channel));
        ab.setDisplayShowCustomEnabled(false);

    }

    @Override
    protected void setupViews(@NonNull View view, @NonNull Context c) {

        nameField = (EditText) findView(R.id.et_name);
        passwordField = (EditText) findView(R.id.et_password);

        invitationCheckBox = (CheckBox) findView(R.id.cb_invitation);


        nameField.addTextChangedListener(textWatcher);
        passwordField.addTextChangedListener(textWatcher);

        updateInvitationCheckBox();
    }

    /**
     * The apply item starts disabled, since the name field is empty when the form opens. Tapping
     * it disables it before sending, and only a later edit of either field enables it again.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_create_chan, menu);
        applyMenuItem = menu.findItem(R.id.action_apply);
        applyMenuItem.setOnMenuItemClickListener(menuItem -> {
            setApplyEnabled(false);
            // The name is trimmed and the password is sent as typed. The allowAll argument is
            // always false, and the checkbox state becomes the encrypted flag.
            createChannel(
                            nameField.getText().toString().trim(),
                            passwordField.getText().toString(),
                            false,
                            invitationCheckBox.isChecked());
            return true;
        });
        setApplyEnabled(false);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Both branches use the company id from App's file cache. Only the key argument and the
     * encrypted flag differ: an encrypted key string for encrypted channels and an empty string
     * otherwise.
     */
    private void createChannel(final String name, final String protectionPassword, boolean allowAll, boolean encrypted) {

        CreateChannelRequest request;

        if (encrypted) {

            //Generate new key
            SecretKey aesKey = CryptoUtils.generateAesKey(256);

            // The raw bytes of the 256-bit key are encrypted with the public key from App's file
            // cache, and the encrypted result is sent with the request.
            String encryptedKey = Channel.encryptKey(App.getFileCache().getPublicKey(), aesKey.getEncoded());


            request = new CreateChannelRequest(
                    App.getFileCache().getSelectedCompanyId(),
                    name,
                    protectionPassword,
                    encryptedKey,
                    encrypted
            );
        } else {
            request = new CreateChannelRequest(
                    App.getFileCache().getSelectedCompanyId(),
                    name,
                    protectionPassword,
                    "",
                    encrypted
            );
        }
        // onEmpty shows an error dialog and leaves the form open. onLoaded stores the channel in
        // DataHolder first, then swaps in its ChatFragment in R.id.container.
        ApiRequests.createChannel(request, new ChannelCallbacks.ChannelCreateListener() {
            @Override
            public void onEmpty() {
                showCreateError();
            }

            @Override
            public void onLoaded(de.weldetia.stashcat_api.model.channel.Channel channel) {
                DataHolder.INSTANCE.insertChannel(channel);

                ChatFragment cf = ChatFragment.newInstance(channel);

                replaceFragment(cf, false, R.id.container);
            }
        });
    }

    /**
     * Does nothing until the menu exists; text edits made before that are caught up by the
     * setApplyEnabled(false) call in onCreateOptionsMenu. The icon alpha follows the state: 0x4C,
     * about 30% of 0xFF, when disabled and fully opaque when enabled.
     */
    private void setApplyEnabled(boolean fieldOk) {
        if (applyMenuItem != null) {
            applyMenuItem.setEnabled(fieldOk);
            Drawable icon = applyMenuItem.getIcon();
            if (!fieldOk) {
                icon.setAlpha(0x4C);
            } else {
                icon.setAlpha(0xFF);
            }
        }
    }

    /**
     * Only applies when the settings carry a company id other than -1. If unencrypted channels are
     * not allowed, the box is checked and locked; if they are allowed, it is unchecked and left
     * for the user to change.
     */
    private void updateInvitationCheckBox() {
        CompanySettings prefs = preferences.getCompanySettings();
        if (prefs.getCompanyId() != -1L) {
            boolean allow = !prefs.getAllowUnencryptedChannels();
            invitationCheckBox.setEnabled(!allow);
            invitationCheckBox.setChecked(allow);
        }
    }

    private void showCreateError() {
        // The leading "" turns the two CharSequence resources into one joined String message.
        ViewUtils.runSafely(getActivity(), () -> new AlertDialog.Builder(getContext())
                .setTitle(getText(R.string.error))
                .setMessage(""+ getText(R.string.error_create_failed) + getText(R.string.error_channel_create_message))
                .setPositiveButton(getString(R.string.ok), null)
                .create().show());
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_create_channel, container, false);
    }
}
