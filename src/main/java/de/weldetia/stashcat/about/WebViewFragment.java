/*
 * Shows one web page, given by URL, under a title in the action bar. `newInstance` stores the
 * title and URL in the fragment's arguments, and `BaseContentFragment.onViewCreated` reads them
 * back through `initArguments` before the toolbar and views are set up. `createArguments` instead
 * packs the same pair into a bundle that names this class under "targetFragment" and holds the
 * values under "params".
 */
package de.weldetia.stashcat.about;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import de.weldetia.stashcat.R;
import de.weldetia.stashcat.base.BaseContentFragment;

/**
 * A simple {@link Fragment} subclass.
 */
public class WebViewFragment extends BaseContentFragment {

    private String title;
    private String url;

    /**
     * Sets the fields directly as well as in the arguments. `initArguments` overwrites them from
     * the arguments before they are used, which keeps the values after the system recreates the
     * fragment.
     */
    public static WebViewFragment newInstance(String title, String url) {
        WebViewFragment fragment = new WebViewFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("url", url);
        fragment.setArguments(args);
        fragment.title = title;
        fragment.url = url;
        return fragment;
    }

    /**
     * Returns a wrapper bundle, not the arguments themselves: the class under "targetFragment" and
     * the title/url bundle under "params".
     */
    public static Bundle createArguments(String title, String url) {
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("url", url);


        Bundle result = new Bundle();
        result.putSerializable("targetFragment", WebViewFragment.class);
        result.putBundle("params", args);


        return result;
    }

    @Override
    protected void initArguments(@NonNull Bundle arguments) {
        // A missing key yields null, so the title or URL is then null.
        title = arguments.getString("title");
        url = arguments.getString("url");
    }

    @Override
    protected void setupToolbar(@NonNull AppCompatActivity activity) {
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeAsUpIndicator(R.drawable.ic_close_white_24px);
            actionBar.setDisplayHomeAsUpEnabled(true);
            // The title is applied after `initArguments`, because the base class calls
            // `setupToolbar` only after reading the arguments.
            actionBar.setTitle(title);
            actionBar.setDisplayShowCustomEnabled(false);
        }
    }

    @Override
    protected void setupViews(@NonNull View rootView, @NonNull Context context) {
        WebView wv = rootView.findViewById(R.id.webView);
        // The URL can point to bundled assets, as the about screen does with its asset file URLs.
        wv.loadUrl(url);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets the home button reach the base `onOptionsItemSelected`.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_webview, container, false);
        return rootView;
    }

}
