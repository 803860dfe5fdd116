/*
 * Lists sign-in apps in a RecyclerView, kept sorted by school in a SortedList whose callback
 * reports inserts, moves and removals to this adapter. replaceItems swaps the whole content in one
 * batch, and clicking a row hands that app's id to the SignInListener given at construction.
 */
package de.weldetia.stashcat.adapters;

import android.support.v7.util.SortedList;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.util.SortedListAdapterCallback;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.weldetia.stashcat.R;
import de.weldetia.stashcat.dialogs.SignInWithDialog;
import de.weldetia.stashcat.model.apps.SignInApp;

import java.util.List;

public class SignInAppAdapter extends RecyclerView.Adapter {
    private SortedList<SignInApp> items;
    private SignInWithDialog.SignInListener listener;

    public SignInAppAdapter(SignInWithDialog.SignInListener listener) {
        this.listener = listener;

        // SortedListAdapterCallback forwards each SortedList change to this adapter's notify
        // methods, so no manual notifications are needed.
        this.items = new SortedList<>(SignInApp.class, new SortedListAdapterCallback<SignInApp>(this) {
            @Override
            public int compare(SignInApp o1, SignInApp o2) {
                return compareItems(o1, o2);
            }

            // Order is String.compareTo on the school name, which is case-sensitive, so "Zeta"
            // sorts before "alpha".
            public int compareItems(SignInApp a, SignInApp b) {
                return a.getSchool().compareTo(b.getSchool());
            }

            @Override
            public boolean areItemsTheSame(SignInApp oldItem, SignInApp newItem) {
                return sameId(oldItem, newItem);
            }

            public boolean sameId(SignInApp a, SignInApp b) {
                return a.getId().equals(b.getId());
            }

            @Override
            public boolean areContentsTheSame(SignInApp oldItem, SignInApp newItem) {
                return sameContent(oldItem, newItem);
            }

            // Contents count as equal whenever the ids match, so an entry re-added with the same
            // id but changed fields is not reported as changed.
            public boolean sameContent(SignInApp a, SignInApp b) {
                return a.getId().equals(b.getId());
            }
        });
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    public SignInAppViewHolder createHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_sign_in_app, parent, false);

        return new SignInAppViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((SignInAppViewHolder) holder, position);
    }

    public void bindHolder(SignInAppViewHolder holder, final int position) {
        final SignInApp app = items.get(position);

        holder.displayNameText.setText(app.getDisplayName());
        holder.schoolText.setText(app.getSchool());
        holder.usernameText.setText(app.getUsername());

        // The listener captures the bound app itself, not its position, so it reports that app's
        // id until the row is bound again.
        holder.rowLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onSelected(app.getId());
            }
        });
    }

    public void replaceItems(List<SignInApp> list) {
        // Clearing and adding inside one batch lets SortedList merge the events and dispatch them
        // at endBatchedUpdates. The order of the given list does not matter, because entries are
        // sorted as they are inserted.
        items.beginBatchedUpdates();
        items.clear();
        items.addAll(list);
        items.endBatchedUpdates();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return createHolder(viewGroup, i);
    }

    class SignInAppViewHolder extends RecyclerView.ViewHolder {
        private ImageView logoView;
        private LinearLayout rowLayout;
        private TextView schoolText;
        private TextView usernameText;
        private TextView displayNameText;

        SignInAppViewHolder(View v) {
            super(v);

            rowLayout = v.findViewById(R.id.ll_row);
            logoView = v.findViewById(R.id.iv_logo);
            schoolText = v.findViewById(R.id.tv_school);
            usernameText = v.findViewById(R.id.tv_username);
            displayNameText = v.findViewById(R.id.tv_user_display);


        }

    }
}
