/*
 * Lists the companies known to CompanyDataManager, lets the user pick one, and keeps the user from
 * leaving until a company is selected. loadCompanies registers the fragment on the
 * CompanyDataManager event bus and either shows the cached companies at once or asks the manager
 * to fetch them; results come back through companiesUpdated, and companyUpdateEnded hides the
 * progress bar. A tap, or the automatic pick when no company is stored and exactly one exists,
 * goes to selectCompany. That method saves the choice in preferences, refreshes DataHolder on a
 * background thread and navigates back. The back and home routes both check the stored company id,
 * where -1 means none.
 */
package de.weldetia.stashcat.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.util.SortedList;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.google.common.eventbus.Subscribe;

import de.weldetia.stashcat.R;
import de.weldetia.stashcat.activities.BaseActivity;
import de.weldetia.stashcat.adapters.SortedAdapter;
import de.weldetia.stashcat.adapters.chats.GeneralListAdapter;
import de.weldetia.stashcat.base.BaseContentFragment;
import de.weldetia.stashcat.chat.CompanyDataManager;
import de.weldetia.stashcat.chat.DataHolder;
import de.weldetia.stashcat.customs.CustomLinearLayoutManager;
import de.weldetia.stashcat.globals.App;
import de.weldetia.stashcat.other.DividerItemDecoration;
import de.heinkingmedia.stashcat.stashlog.StashLog;
import de.weldetia.stashcat.utils.ViewUtils;
import de.weldetia.stashcat_api.model.company.Company;

import java.util.ArrayList;
import java.util.Collection;

public class CompaniesFragment extends BaseContentFragment {

    public static final String TAG = CompaniesFragment.class.getSimpleName();

    private RecyclerView recyclerView;

    @Override
    protected void initArguments(@NonNull Bundle extras) {

    }

    @Override
    protected void setupToolbar(@NonNull AppCompatActivity a) {
        ActionBar ab = a.getSupportActionBar();
        if (ab == null) return;
        ab.setHomeAsUpIndicator(R.drawable.ic_close_white_24px);
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setTitle(a.getString(R.string.organizations));
        ab.setDisplayShowCustomEnabled(false);
    }

    /**
     * The adapter is created empty and loadCompanies fills it. Only plain clicks do anything: the
     * clicked position is turned back into its Company through the adapter's sorted items, and
     * long clicks and item actions are ignored.
     */
    @Override
    protected void setupViews(@NonNull View view, @NonNull Context c) {
        progressBar = (ProgressBar) findView(R.id.progressBar);
        recyclerView = (RecyclerView) findView(R.id.recyclerView);
        recyclerView.setLayoutManager(new CustomLinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), true));
        GeneralListAdapter adapter = new GeneralListAdapter(new SortedAdapter.ItemActionListener() {
            @Override
            public void onItemClick(View view, int type, int position) {
                selectCompany(getCompanyAdapter().getItemAt(position));
            }

            @Override
            public void onItemLongClick(View view, int type, int position) {
                return;
            }

            @Override
            public void onItemAction(View view, int type, int position) {
                return;
            }
        });
        recyclerView.setAdapter(adapter);
        loadCompanies();
    }

    /**
     * The company is saved to preferences before anything else, so the canNavigateBack check
     * reached through navigateBack sees a valid id and lets the user leave.
     */
    private void selectCompany(Company company) {
        preferences.setCompany(company);
        // The DataHolder clear-then-update runs on AsyncTask's shared pool, and navigation below
        // does not wait for it to finish.
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
            final DataHolder dataHolder = DataHolder.INSTANCE;
            dataHolder.clearCompanyChange();
            dataHolder.updateCompanyChange();
        });
        // Each ViewUtils.runSafely call is handed the current activity before navigateBack runs.
        finishCompanyAction(() -> ViewUtils.runSafely(getActivity(), () -> {
            ViewUtils.runSafely(getActivity(), this::navigateBack);
        }), company);
    }

    /**
     * Reads the selected company's settings and then runs the given action right away on the
     * calling thread.
     */
    private void finishCompanyAction(@NonNull Action runAfterCompanySetup, Company selectedCompany) {
        selectedCompany.getSettings();

        runAfterCompanySetup.run();

    }

    /**
     * An empty collection is only logged and leaves the adapter as it is. Otherwise the adapter
     * merges the companies into its sorted list, and the check below runs on that merged list.
     */
    private void updateCompanyList(Collection<Company> companies) {
        if (companies.size() < 1) {
            StashLog.d(TAG, "nothing changed");
        } else {
            getCompanyAdapter().updateItems(companies);
            SortedList<Company> comps = getCompanyAdapter().getItems();
            // Auto-selection happens only when preferences hold no company (-1) and the merged
            // list has exactly one entry. With one company it is picked and the screen closes;
            // with two, the user must choose.
            if (preferences.getSelectedCompanyId() == -1L && comps.size() == 1) {
                selectCompany(comps.get(0));
            }
        }
    }

    /**
     * Guava EventBus calls this when CompanyDataManager posts a CompaniesUpdatedEvent, which only
     * happens while the fragment is registered. The list update is passed through
     * ViewUtils.runSafely with the host activity.
     */
    @Subscribe
    public void companiesUpdated(CompanyDataManager.CompaniesUpdatedEvent event) {
        ViewUtils.runSafely(getActivity(), () -> {
            StashLog.a(TAG, "companiesUpdated");
            updateCompanyList(event.getCompanies());
        });

    }

    /**
     * Called when the manager signals that its company update has ended, whatever it produced, so
     * the spinner shown by loadCompanies is hidden.
     */
    @Subscribe
    public void companyUpdateEnded(CompanyDataManager.CompanyUpdateEndedSignal event) {
        setProgressVisible(false);
    }

    private void showNeedJoinDialog() {
        Context context = getContext();
        if (context == null) return;
        new AlertDialog.Builder(context).setTitle(getText(R.string.attention)).setMessage(getString(R.string.company_error_need_join)).setPositiveButton(
                getString(R.string.ok),
                null).create().show();
    }

    private void showReloadDialog() {
        Context context = getContext();
        if (context == null) return;
        new AlertDialog.Builder(context)
                .setTitle(getText(R.string.attention))
                .setMessage(getString(R.string.company_error_need_join_reload))
                .setPositiveButton(getString(R.string.yes), (dialog, which) -> loadCompanies())
                .setNegativeButton(getString(R.string.no), null)
                .create()
                .show();
    }

    /**
     * Also used as the reload dialog's "yes" action. A non-empty cache is shown at once and the
     * spinner is hidden here; an empty cache starts CompanyDataManager.updateCompanies, and the
     * spinner stays until companyUpdateEnded arrives.
     */
    private void loadCompanies() {
        StashLog.d(TAG, "loadCompanies");
        setProgressVisible(true);
        // Registration comes before the fetch, so events posted by updateCompanies can reach this
        // fragment.
        CompanyDataManager.getEventBus().register(this);
        final ArrayList<Company> companies = CompanyDataManager.INSTANCE.getCompaniesArray();
        if (companies.size() > 0) {
            updateCompanyList(companies);
            setProgressVisible(false);
        } else {
            CompanyDataManager.INSTANCE.updateCompanies();
        }
    }

    /**
     * The home button goes through the same company check as canNavigateBack. It is always
     * consumed, so the activity never handles home itself while this fragment is shown.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            if (preferences.getSelectedCompanyId() == -1L) {
                if (getCompanyAdapter().getItemCount() == 0) {
                    showReloadDialog();
                } else {
                    showNeedJoinDialog();
                }
            } else {
                navigateBack();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The cast relies on setupViews having installed a GeneralListAdapter, so it must not be
     * called before the views are set up.
     */
    protected GeneralListAdapter getCompanyAdapter() {
        return (GeneralListAdapter) recyclerView.getAdapter();
    }

    /**
     * With no company stored (-1), leaving is refused and a dialog explains why. An empty list
     * offers to reload, for example when the fetch returned nothing; a list with entries, say
     * three, tells the user to pick or join one.
     */
    public boolean canNavigateBack() { // allow navigating back only if we have a valid company
        if (preferences.getSelectedCompanyId() == -1L) {
            if (getCompanyAdapter().getItemCount() == 0) {
                showReloadDialog();
            } else {
                showNeedJoinDialog();
            }
            return false;
        }
        return true;
    }

    /**
     * If MainActivity is already open, a back press returns to it. Otherwise MainActivity is
     * started through the BaseActivity helper, so the host activity must be a BaseActivity.
     */
    @Override
    public void navigateBack() {
        Activity activity = getActivity();
        if (activity != null && canNavigateBack()) {
            if (App.isActivityOpen(de.weldetia.stashcat.activities.MainActivity.class)) {
                activity.onBackPressed();
            } else {
                ((BaseActivity) activity).startActivityWithFlags(de.weldetia.stashcat.activities.MainActivity.class, true);
            }
        }
    }


    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        return inflater.inflate(R.layout.fragment_company, container, false);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[], @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Each resume resets the adapter to CompanyDataManager's current cached array, including
     * changes made while the fragment was paused.
     */
    @Override
    public void onResume() {
        super.onResume();
        final ArrayList<Company> companies = CompanyDataManager.INSTANCE.getCompaniesArray();
        getCompanyAdapter().replaceData(companies);
    }

    @Override
    public void onDestroyView() {
        // Matches the registration in loadCompanies, so bus events stop reaching a fragment whose
        // views are gone.
        super.onDestroyView();
        CompanyDataManager.getEventBus().unregister(this);
    }

    /**
     * Callback run by finishCompanyAction after a company has been chosen.
     */
    private interface Action {
        void run();
    }
}
