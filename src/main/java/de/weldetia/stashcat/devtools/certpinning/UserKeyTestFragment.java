package de.weldetia.stashcat.devtools.certpinning;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import de.weldetia.stashcat.R;
import de.weldetia.stashcat.activities.TopBarActivity;
import de.weldetia.stashcat.base.BaseFragment;
import de.weldetia.stashcat.globals.App;
import de.heinkingmedia.stashcat.stashlog.StashLog;
import de.weldetia.stashcat_api.request.base.BaseRequest;
import de.weldetia.stashcat_api.utils.CryptoUtils;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Arrays;

/**
 * Developer screen that tests the user's key pair and reports the results only to the log: a new
 * key pair is generated and checked, and the public key stored on the server is checked against
 * the local private key.
 */
public class UserKeyTestFragment extends BaseFragment {

    private static final byte[] TEST_DATA = "user key test".getBytes(StandardCharsets.UTF_8);

    TextView descriptionText;
    Button generateButton;
    Button remoteDecryptButton;
    Button regenerateButton;

    /**
     * Encrypts the test data with the public key and decrypts it with the private key.
     */
    private static boolean isMatchingPair(PublicKey publicKey, PrivateKey privateKey) {
        if (publicKey == null || privateKey == null) {
            return false;
        }
        byte[] encrypted = CryptoUtils.encryptBytesRsa(TEST_DATA, publicKey);
        return encrypted != null && Arrays.equals(TEST_DATA, CryptoUtils.decryptBytesRsa(encrypted, privateKey));
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup
            container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_userkey_generation, container, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                getActivity().onBackPressed();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setHasOptionsMenu(true);

        // Same host as the other developer screens: a TopBarActivity.
        ActionBar actionBar = ((TopBarActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24px);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle("DEV_USER_KEY");
            actionBar.setDisplayShowCustomEnabled(false);

            descriptionText = (TextView) findView(R.id.tv_description);
            descriptionText.setText("test for the user key pair, check log for results");

            generateButton = (Button) findView(R.id.bn_generate);
            generateButton.setOnClickListener(generateClickListener);
            generateButton.setText("generateKeyPair");

            remoteDecryptButton = (Button) findView(R.id.bn_decrypt_remote);
            remoteDecryptButton.setOnClickListener(remoteDecryptClickListener);
            remoteDecryptButton.setText("decryptRemote");

            // Renewing the key pair needs the user's password; that runs through
            // EncryptionKeyDialog, not here.
            regenerateButton = (Button) findView(R.id.bn_regenerate_keypair);
            regenerateButton.setVisibility(View.GONE);
        }
    }

    // Generates a new key pair off the main thread and checks that it encrypts and decrypts
    View.OnClickListener generateClickListener = (v) -> AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
        KeyPair keyPair = CryptoUtils.generateKeyPair(4096);
        if (keyPair == null) {
            StashLog.log(screenTag, "generateKeyPair: no key pair");
        } else {
            StashLog.log(screenTag, "generateKeyPair: pair valid = %b", isMatchingPair(keyPair.getPublic(), keyPair.getPrivate()));
        }
    });

    // Loads the key pair stored on the server and checks its public key against the local private key
    View.OnClickListener remoteDecryptClickListener = (v) -> apiClient.getMessageApi().getPrivateKey(new BaseRequest(),
            (userId, privateKey, salt, publicKey, time, deleted, keyVersion) -> {
                PublicKey remotePublicKey = publicKey.isEmpty() ? null
                        : (PublicKey) CryptoUtils.importKeyFromPem(publicKey, CryptoUtils.KeyType.publicKey);
                StashLog.log(screenTag, "decryptRemote: key version %d, remote key matches local key = %b",
                        keyVersion, isMatchingPair(remotePublicKey, App.getFileCache().getPrivateKey()));
            }, error -> StashLog.log(screenTag, "decryptRemote onError: " + error.getSubtitle()));
}
