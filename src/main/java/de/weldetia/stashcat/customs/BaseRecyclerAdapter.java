package de.weldetia.stashcat.customs;

import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

/**
 * RecyclerView adapter whose change notifications may be sent from any thread: they are run on
 * the main thread, at once when already there.
 */
public abstract class BaseRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private void runOnUiThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }

    public void notifyDataSetChangedOnUiThread() {
        runOnUiThread(this::notifyDataSetChanged);
    }

    public void notifyItemInsertedOnUiThread(int position) {
        runOnUiThread(() -> notifyItemInserted(position));
    }

    public void notifyItemMovedOnUiThread(int fromPosition, int toPosition) {
        runOnUiThread(() -> notifyItemMoved(fromPosition, toPosition));
    }

    public void notifyItemRemovedOnUiThread(int position) {
        runOnUiThread(() -> notifyItemRemoved(position));
    }
}
