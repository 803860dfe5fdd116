/*
 * Shows the bundled encryption HTML page in a `WebView` and sets the action bar to a close icon
 * and a fixed title. The toolbar and page setup run only when the host's action bar is present.
 */
package de.weldetia.stashcat.about;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import de.weldetia.stashcat.R;
import de.weldetia.stashcat.activities.TopBarActivity;
import de.weldetia.stashcat.base.BaseFragment;

import java.io.IOException;

public class EncryptionInfoFragment extends BaseFragment {
    private final String className = this.getClass().getSimpleName();
    private ActionBar actionBar;
    private WebView webView;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.encryption_info, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        setHasOptionsMenu(true);

        // The host is cast to `TopBarActivity`, so this fragment needs that activity type.
        actionBar = ((TopBarActivity) getActivity()).getSupportActionBar();

        if (actionBar != null) {
            actionBar.setHomeAsUpIndicator(R.drawable.ic_close_white_24px);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowCustomEnabled(false);
            actionBar.setTitle(getString(R.string.encryption_info_fragment_title));

            // The web view is looked up and loaded only inside the action bar check, so without an
            // action bar no page is shown.
            webView = findView(R.id.wv_encryption_info);

            try {
                getActivity().getAssets().open("about/encryption.html");
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Loads the page straight from the APK assets through the asset file URL.
            webView.loadUrl("file:///android_asset/about/encryption.html");
        }
    }
}
