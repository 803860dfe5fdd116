/*
 * A LinearLayoutManager that turns off predictive item animations. It also catches index errors
 * thrown while laying out children and logs them instead of letting them propagate.
 */
package de.weldetia.stashcat.customs;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import de.heinkingmedia.stashcat.stashlog.StashLog;

public class CustomLinearLayoutManager extends LinearLayoutManager {

    public CustomLinearLayoutManager(Context context) {
        super(context);
    }

    public CustomLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    /**
     * Returning false makes RecyclerView skip the extra pre-layout pass that predictive animations
     * need.
     */
    @Override
    public boolean supportsPredictiveItemAnimations() {
        return false;
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        // If the superclass throws, this layout pass ends early with only the children placed so
        // far.
        try {
            super.onLayoutChildren(recycler, state);
        } catch (IndexOutOfBoundsException e) {
            StashLog.log("probe", "meet a IOOBE in RecyclerView");
        }
    }
}
