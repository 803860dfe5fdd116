/*
 * Developer screen that borrows the user-key generation layout to run a certificate-pinning test.
 * onViewCreated sets up the action bar and relabels one button, hiding the other two. Tapping that
 * button fetches the trusted domains on a background executor, logs the result size or the error,
 * and passes any non-empty result to TrustedSslContextFactory. Results show up only in the log,
 * not in the UI.
 */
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
import de.heinkingmedia.stashcat.stashlog.StashLog;
import de.weldetia.stashcat_api.network.TrustedSslContextFactory;

public class CertPinningFragment extends BaseFragment {

    TextView descriptionText;
    Button generateButton;
    Button remoteDecryptButton;
    Button regenerateButton;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup
            container, Bundle savedInstanceState) {
        // The ids looked up in onViewCreated must exist in this borrowed layout.
        return inflater.inflate(R.layout.fragment_userkey_generation, container, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // The up arrow enabled in onViewCreated arrives as this id and is mapped to the
            // activity's back handling.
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
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Without this call the fragment would not receive the home item in onOptionsItemSelected.
        setHasOptionsMenu(true);

        // The cast assumes the host is a TopBarActivity and throws ClassCastException otherwise.
        ActionBar actonBar = ((TopBarActivity) getActivity()).getSupportActionBar();
        // All view setup sits inside this check, so without an action bar the buttons keep their
        // layout defaults and no click listener is attached.
        if (actonBar != null) {
            actonBar.setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24px);
            actonBar.setDisplayHomeAsUpEnabled(true);
            actonBar.setTitle("DEV_CERT_PINNING");
            actonBar.setDisplayShowCustomEnabled(false);

            descriptionText = (TextView) findView(R.id.tv_description);
            descriptionText.setText("test for certificate pinning, check log for results");

            generateButton = (Button) findView(R.id.bn_generate);
            generateButton.setOnClickListener(generateClickListener);
            generateButton.setText("getCerts");

            remoteDecryptButton = (Button) findView(R.id.bn_decrypt_remote);
            remoteDecryptButton.setVisibility(View.GONE);
            remoteDecryptButton.setText("");

            regenerateButton = (Button) findView(R.id.bn_regenerate_keypair);
            regenerateButton.setVisibility(View.GONE);
            regenerateButton.setText("");
            regenerateButton.setOnClickListener((view1) -> {
            });

        }
    }

    // Fetches the server certificates and initialises the trusted SSL context with them
    View.OnClickListener generateClickListener = (v) -> {
        // The network call runs on the shared thread pool rather than the main thread.
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
            apiClient.getPushApi().fetchTrustedDomains(response -> {
                StashLog.log(screenTag, "getCert onResult: size=" + response.size());
                // An empty response makes no call to initTrustedSSLContext.
                if (response.size() > 0) {
                    TrustedSslContextFactory.initTrustedSSLContext(response, true);
                }
            }, error -> {
                StashLog.log(screenTag, "getCert onError: " + error.getSubtitle());
            });
        });
    };
}
