package de.weldetia.stashcat.settings;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.weldetia.stashcat.R;
import de.weldetia.stashcat.actionmode.DndActionMode;
import de.weldetia.stashcat.activities.TopBarActivity;
import de.weldetia.stashcat.adapters.DoNotDisturbAdapter;
import de.weldetia.stashcat.base.BaseFragment;
import de.weldetia.stashcat.model.DoNotDisturb;
import de.weldetia.stashcat.model.DoNotDisturbStore;
import de.weldetia.stashcat.other.DividerItemDecoration;

/**
 * Lists the stored do-not-disturb entries; a DndActionMode shows the per-item menu and reports
 * edits, toggles and removals back to the adapter.
 */
public class DoNotDisturbFragment extends BaseFragment {
    private DoNotDisturbAdapter dndAdapter;
    private DoNotDisturbStore dndSettings;
    private DndActionMode dndController;

    private void setupFab() {
        // The floating button belongs to the activity layout, not this fragment's view, so it is
        // looked up on the activity.
        FloatingActionButton addTimeSlot = (FloatingActionButton) getActivity().findViewById(R.id.floatingButton);
        addTimeSlot.setImageResource(R.drawable.ic_add_white_24px);
        // Alpha 0x80 makes the ripple white at about 50% opacity.
        addTimeSlot.setRippleColor(Color.parseColor("#80FFFFFF"));
        addTimeSlot.setOnClickListener(v -> {
            // Closes any open item menu before leaving for the editor.
            dndController.finishActionMode();
            // -1 opens the editor for a new entry
            replaceFragment(DoNotDisturbFragment2.newInstance(-1), true, R.id.container);
        });
    }

    private void setupRecyclerView() {
        RecyclerView recyclerView = (RecyclerView) findView(R.id.recyclerView);

        LinearLayoutManager llm = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(llm);

        DividerItemDecoration itemDecoration = new DividerItemDecoration(getActivity(), true);
        recyclerView.addItemDecoration(itemDecoration);

        // The adapter starts with the store's entries, so dndSettings must be created first.
        dndAdapter = new DoNotDisturbAdapter(getContext(), dndSettings.getAll(), new DoNotDisturbAdapter.OnDoNotDisturbActionListener() {
            @Override
            public void onItemClicked(int position, DoNotDisturb dnd) {
                dndController.showDndMenu(position);
            }

            @Override
            public void onItemLongClicked(int position, DoNotDisturb dnd) {

            }

            @Override
            public void onItemChecked(int position, boolean isChecked) {
                dndController.setDnd(position, isChecked);
            }
        });

        // Any touch on the list closes the item menu; returning false lets the list still scroll
        // and handle clicks.
        recyclerView.setOnTouchListener((view, motionEvent) -> {
            dndController.finishActionMode();
            return false;
        });

        recyclerView.setAdapter(dndAdapter);

    }

    private void setupController() {
        // Its callbacks act on dndAdapter, which setupRecyclerView has already created.
        dndController = new DndActionMode(getContext(), new DndActionMode.DndActionListener() {

            @Override
            public void onEdit(int position) {
                // Existing entries open the editor with their position instead of -1.
                replaceFragment(DoNotDisturbFragment2.newInstance(position), true, R.id.container);
            }

            @Override
            public void onDndChanged(int position, boolean activatedPermanently) {
                dndAdapter.setActive(position, activatedPermanently);
            }

            @Override
            public void onSelectionCleared(int previousIndex) {
                dndAdapter.setSelectedPosition(previousIndex);
            }

            @Override
            public void onRemove(int position) {
                dndAdapter.removeItem(position);
            }
        });
    }

    /**
     * Called to have the fragment instantiate its user interface view.
     *
     * @param inflater           The LayoutInflater object that can be used to inflate
     *                           any views in the fragment,
     * @param container          If non-null, this is the parent view that the fragment's
     *                           UI should be attached to.  The fragment should not add the view itself,
     *                           but this can be used to generate the LayoutParams of the view.
     * @param savedInstanceState If non-null, this fragment is being re-constructed
     *                           from a previous saved state as given here.
     * @return Return the View for the fragment's UI, or null.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_dnd, container, false);
    }

    /**
     * Called immediately after {@link #onCreateView(LayoutInflater, ViewGroup, Bundle)}
     * has returned, but before any saved state has been restored in to the view.
     * This gives subclasses a chance to initialize themselves once
     * they know their view hierarchy has been completely created.  The fragment's
     * view hierarchy is not however attached to its parent at this point.
     *
     * @param view               The View returned by {@link #onCreateView(LayoutInflater, ViewGroup, Bundle)}.
     * @param savedInstanceState If non-null, this fragment is being re-constructed
     *                           from a previous saved state as given here.
     */
    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setHasOptionsMenu(true);

        ActionBar actionBar = ((TopBarActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24px);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(getText(R.string.do_not_disturb));
            actionBar.setDisplayShowCustomEnabled(false);

            // Order matters: the store feeds the adapter, and the controller must exist before the
            // first click or touch reaches the listeners that call it.
            dndSettings = new DoNotDisturbStore(getContext());
            setupFab();
            setupRecyclerView();
            setupController();
        }
    }
}
