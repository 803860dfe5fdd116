/*
 * Shared base for screens. It holds a static `ApiClient` that the first `onCreate` creates, plus
 * the app settings. It also replaces fragments in a container with fade animations, finds views in
 * the fragment or its activity, and sends the home button to `navigateBack`, which presses Back if
 * `canNavigateBack` allows it.
 */
package de.weldetia.stashcat.base;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

import de.weldetia.stashcat.R;
import de.weldetia.stashcat.globals.App;
import de.weldetia.stashcat.settings2.SettingsManager;
import de.weldetia.stashcat.utils.ApiProvider;
import de.weldetia.stashcat.utils.ViewUtils;
import de.weldetia.stashcat_api.endpoints.ApiClient;

public abstract class BaseFragment extends Fragment {
    /**
     * Always "BaseFragment" for every subclass, because it names `BaseFragment.class` rather than
     * the runtime class.
     */
    public static final String screenTag = BaseFragment.class.getSimpleName();
    /**
     * Static, so every fragment shares one client, created once in the first `onCreate` that finds
     * it null.
     */
    protected static ApiClient apiClient;
    /**
     * Read when the fragment is constructed, so `App.getFileCache()` must already be usable by
     * then.
     */
    protected final SettingsManager preferences = App.getFileCache();
    @Nullable
    protected ProgressBar progressBar;

    public BaseFragment() {
    }

    protected void replaceFragment(BaseFragment fragment, boolean push, int container) {
        FragmentManager fm = getFragmentManager();
        if (fm != null) {
            final FragmentTransaction ft = fm.beginTransaction();
            ft.setCustomAnimations(R.anim.fade_in, R.anim.fade_out, R.anim.fade_in, R.anim.fade_out);
            if (push) {
                // Every pushed entry is named by `screenTag`, so all entries share the name
                // "BaseFragment".
                ft.addToBackStack(screenTag);
            }
            // The fragment is tagged by its screen name, which is the subclass's simple name
            // unless overridden.
            ft.replace(container, fragment, fragment.getScreenName());
            ft.commit();
        }
    }

    protected void setProgressVisible(final boolean visible) {
        if (progressBar != null) {
            // The bar is checked again inside the task because it may have changed before the task
            // runs.
            ViewUtils.runSafely(getActivity(), () -> {
                if (progressBar != null)
                    progressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
            });
        }
    }

    @SuppressWarnings("unchecked")
    protected <T extends View> T findView(int id) {
        T view = null;
        if (getView() != null) {
            view = (T) getView().findViewById(id);
        } else if (getActivity() != null) {
            view = (T) getActivity().findViewById(id);
        }
        return view;
    }

    public String getScreenName() {
        return this.getClass().getSimpleName();
    }

    public boolean canNavigateBack() {
        return true;
    }

    public boolean shouldShowTitle() {
        return false;
    }

    public boolean isNavigationRoot() {
        return false;
    }


    public void navigateBack() {
        final Activity activity = getActivity();
        // Back is pressed only when an activity is attached and `canNavigateBack` returns true.
        if (activity != null && canNavigateBack()) activity.onBackPressed();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //--- Initialize the static api client once

        if (apiClient == null) apiClient = ApiProvider.getApiClient();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        switch (item.getItemId()) {
            // The home/up button is handled here as `navigateBack`, and the event is reported as
            // consumed.
            case android.R.id.home:
                navigateBack();
                result = true;
                break;

            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }
}
