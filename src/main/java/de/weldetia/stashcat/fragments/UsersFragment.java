/*
 * Lets the user pick one or more people and opens a conversation with them. setupViews shows the
 * current list, then loadUsers reads UserManager's array and sorts it into place. usersUpdated
 * repeats that whenever a UsersUpdatedSignal arrives on the bus. applySelection takes the selected
 * ids and either opens the existing conversation for them or creates one through ChatCreator, then
 * leaves this screen and starts a TopBarActivity that shows the chat.
 */
package de.weldetia.stashcat.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.common.eventbus.Subscribe;

import de.weldetia.stashcat.R;
import de.weldetia.stashcat.activities.TopBarActivity;
import de.weldetia.stashcat.chat.DataHolder;
import de.weldetia.stashcat.chat.UserManager;
import de.weldetia.stashcat.chat2.ChatFragment;
import de.weldetia.stashcat.other.ChatCreator;
import de.weldetia.stashcat.utils.ComponentUtils;
import de.weldetia.stashcat.utils.ViewUtils;
import de.weldetia.stashcat_api.model.d.ContentInfo;
import de.weldetia.stashcat_api.model.messages.Conversation;
import de.heinkingmedia.stashcat.stashlog.StashLog;

public class UsersFragment extends UserListFragment {
    private void openConversation(Conversation forOpen) {
        // Leaves this screen with a back press before the chat activity starts.
        if (getActivity() != null) {
            getActivity().onBackPressed();
        }

        Intent intent = new Intent(getActivity(), TopBarActivity.class);
        intent.putExtras(ChatFragment.createArguments(forOpen));
        startActivity(intent);
    }

    private void openConversationForUsers(long[] ids) {
        // Reuses the conversation that DataHolder finds for these user ids; a new one is created
        // only when none is found.
        Conversation conversation = DataHolder.INSTANCE.getConversationByUserId(ids);
        if (conversation != null) {
            openConversation(conversation);
        } else {
            createConversation(ids);
        }
    }

    @Override
    protected void initArguments(@NonNull Bundle from) {
        // Multi-select keeps the search results selectable, so several users can be picked for one
        // conversation.
        multiSelect = true;
    }

    @Override
    protected void setupToolbar(@NonNull AppCompatActivity activity) {
        super.setupToolbar(activity, getString(R.string.title_users));
    }

    @Override
    protected void setupViews(@NonNull View view, @NonNull Context context) {
        super.setupViews(view, context);

        // showUsers must run before loadUsers so that the adapter exists when refreshUsers calls
        // setUsers on it.
        showUsers(users, true);
        loadUsers(true);
    }

    protected void createConversation(long[] users) {
        ChatCreator chatCreator = new ChatCreator();

        chatCreator.create(users, new ChatCreator.Callback() {
            @Override
            public void onFailure(ContentInfo error) {
                // Failures are passed to ComponentUtils.handleApiError, and nothing is opened.
                ComponentUtils.handleApiError(error);
            }

            @Override
            public void onSuccess(boolean newCreated, Conversation conversation) {
                // New and existing conversations open the same way, through runSafely with the
                // current activity.
                ViewUtils.runSafely(getActivity(), () -> {
                    openConversation(conversation);
                });
            }
        });
    }

    @Override
    protected void loadUsers(boolean use_cache) {
        users = UserManager.INSTANCE.getUsersArray();
        refreshUsers();
        // After the current array is shown, UserManager is asked to update; UsersUpdatedSignal
        // events on its bus reach usersUpdated.
        UserManager.INSTANCE.updateUsers(true);
    }

    @Override
    protected void applySelection() {
        // The selected ids come from the adapter, and their count is logged.
        long[] selectedUsers = adapter.getSelectedIds();
        StashLog.log(screenTag, "%d users selected", selectedUsers.length);
        openConversationForUsers(selectedUsers);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_users, container, false);
    }

    /**
     * Called through the Guava event bus that UserListFragment registers this fragment on in
     * setupViews.
     */
    @Subscribe
    public void usersUpdated(UserManager.UsersUpdatedSignal usersUpdatedSignal) {
        // Replaces the list with UserManager's current array, then sorts and shows all of it, so
        // any active search filter is not reapplied.
        users = UserManager.INSTANCE.getUsersArray();
        refreshUsers();
    }
}
