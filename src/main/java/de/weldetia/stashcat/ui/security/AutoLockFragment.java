/*
 * Shows the auto-lock delay choices as a vertical list and marks the one currently in effect.
 * onViewCreated sets up the action bar and RecyclerView, then populateOptions builds the options
 * from the delay configured in the file cache and hands them to an AutoLockTimerAdapter.
 */
package de.weldetia.stashcat.ui.security;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.weldetia.stashcat.R;
import de.weldetia.stashcat.activities.TopBarActivity;
import de.weldetia.stashcat.adapters.AutoLockTimerAdapter;
import de.weldetia.stashcat.base.BaseFragment;
import de.weldetia.stashcat.customs.CustomLinearLayoutManager;
import de.weldetia.stashcat.globals.App;
import de.weldetia.stashcat.model.LabeledOption;
import de.weldetia.stashcat.other.DividerItemDecoration;

import java.util.ArrayList;
import java.util.List;

public class AutoLockFragment extends BaseFragment {

    /**
     * Bound in onViewCreated only when the action bar exists, and populateOptions is called only
     * from there, right after binding.
     */
    private RecyclerView recyclerView;

    /**
     * Each option is inserted at index 0, so the list ends up shortest delay first. For a
     * configured delay of 120 the steps add 2 min, then 1 min, then 30 s at the front, giving [30
     * s, 1 min, 2 min]. A value of 0 yields all seven entries with "never" last, and a value
     * matching no case leaves the list empty.
     */
    private void populateOptions() {
        List<LabeledOption> items = new ArrayList<>();

        // The loop below compares each option's position value with this delay, in seconds.
        // "Never" carries -1, so it is preselected only when the effective delay is -1.
        int effectiveDelay = App.getFileCache().getEffectivePinDelay();
        // cases fall through: every option up to the configured maximum is listed
        switch (App.getFileCache().getPinDelay()) {
            case 0:
                items.add(0, new LabeledOption(getString(R.string.item_auto_lock_never), false, -1));
            case 300:
                items.add(0, new LabeledOption(getString(R.string.item_auto_lock_minutes, Integer.toString(5)), false, 60 * 5));
            case 240:
                items.add(0, new LabeledOption(getString(R.string.item_auto_lock_minutes, Integer.toString(4)), false, 60 * 4));
            case 180:
                items.add(0, new LabeledOption(getString(R.string.item_auto_lock_minutes, Integer.toString(3)), false, 60 * 3));
            case 120:
                items.add(0, new LabeledOption(getString(R.string.item_auto_lock_minutes, Integer.toString(2)), false, 60 * 2));
            case 60:
                items.add(0, new LabeledOption(getString(R.string.item_auto_lock_minute, Integer.toString(1)), false, 60));
            case 30:
                items.add(0, new LabeledOption(getString(R.string.item_auto_lock_seconds, Integer.toString(30)), false, 30));
                break;
        }

        for (LabeledOption item : items) {
            // Matching is by exact value, so if no listed option equals the effective delay,
            // nothing is selected.
            if (item.getPosition() == effectiveDelay) {
                item.setSelected(true);
            }
        }

        AutoLockTimerAdapter adapter = new AutoLockTimerAdapter(items);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_auto_lock_preference_new, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setHasOptionsMenu(true);
        // The host must be a TopBarActivity, or this cast throws ClassCastException.
        ActionBar ab = ((TopBarActivity) getActivity()).getSupportActionBar();
        if (ab != null) {
            ab.setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24px);
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setTitle(getText(R.string.nav_title_auto_lock));
            ab.setDisplayShowCustomEnabled(false);

            recyclerView = findView(R.id.recycler_view);
            recyclerView.setHasFixedSize(true);

            recyclerView.setLayoutManager(new CustomLinearLayoutManager(getActivity(), CustomLinearLayoutManager.VERTICAL, false));
            recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), true));

            populateOptions();
        }
    }
}
