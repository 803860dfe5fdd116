/*
 * Shows the users who can be invited to a channel and sends them an invitation with an optional
 * message. The channel comes from the fragment arguments. loadUsers fetches the candidate list
 * from the server, and pull-to-refresh repeats that fetch. The floating button toggles the message
 * field, and the inputOpen flag it sets also decides whether the scroll listener shows the field
 * again. On apply, an unencrypted channel gets the selected user ids directly, while an encrypted
 * one first has per-user channel keys built by ChatKeyDistributor, which then go out in the same
 * kind of request.
 */
package de.weldetia.stashcat.chat2;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import de.weldetia.stashcat.R;
import de.weldetia.stashcat.callbacks.ApiRequests;
import de.weldetia.stashcat.fragments.UserListFragment;
import de.weldetia.stashcat.base.BaseFragment;
import de.weldetia.stashcat.interfaces.callbacks.BaseCallbacks;
import de.weldetia.stashcat.interfaces.callbacks.ChannelCallbacks;
import de.weldetia.stashcat.other.ChatKeyDistributor;
import de.weldetia.stashcat.utils.ComponentUtils;
import de.weldetia.stashcat.utils.SortUtils;
import de.weldetia.stashcat.utils.ViewUtils;
import de.weldetia.stashcat_api.model.channel.ChannelKey;
import de.weldetia.stashcat_api.model.base.BaseChat;
import de.weldetia.stashcat_api.model.channel.Channel;
import de.weldetia.stashcat_api.model.d.ContentInfo;
import de.weldetia.stashcat_api.model.user.User;
import de.weldetia.stashcat_api.request.channel.ChannelMessageRequest;
import de.weldetia.stashcat_api.request.channel.ChannelSearchRequest;
import de.heinkingmedia.stashcat.stashlog.StashLog;

import java.util.List;

public class InviteUsersFragment extends UserListFragment implements SwipeRefreshLayout.OnRefreshListener {

  private FloatingActionButton fab;
  SwipeRefreshLayout refreshLayout;
  private EditText messageInput;

  /**
   * Read from the "chat" argument. loadUsers and applySelection use it without a null check, so it
   * must be set before either runs.
   */
  private Channel channel;

  /**
   * True while the message field is slid up. The button toggles it and the scroll listener reads
   * it.
   */
  private boolean inputOpen;
  /**
   * Latest text of the message field, replaced on every change. It stays null until the user types
   * and goes unchanged into each invitation request.
   */
  private String messageText;

  /**
   * Puts the chat under "chat" in a nested "params" bundle and stores this class under
   * "targetFragment" beside it.
   */
  public static Bundle createArguments(BaseChat chat) {
    Bundle params = new Bundle();
    params.putParcelable("chat", chat);
    Bundle bundle = new Bundle();
    bundle.putSerializable("targetFragment", InviteUsersFragment.class);
    bundle.putBundle("params", params);
    return bundle;
  }

  /**
   * Only when a channel is found are inputOpen and multiSelect reset to false.
   */
  @Override
  protected void initArguments(@NonNull Bundle bundle) {
    Bundle args = getArguments();
    if (args != null) {
      channel = args.getParcelable("chat");
      if (channel != null) {
        inputOpen = false;
        multiSelect = false;
      }
    }
  }

  @Override
  protected void setupToolbar(@NonNull AppCompatActivity appCompatActivity) {
    setupToolbar(appCompatActivity, (String) getText(R.string.title_invite_new_contacts));
  }

  @Override
  protected void setupViews(@NonNull View rootView, @NonNull Context context) {
    super.setupViews(rootView, context);
    messageInput = (EditText) rootView.findViewById(R.id.et_message);
    fab = (FloatingActionButton) rootView.findViewById(R.id.fab);

    refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh);
    refreshLayout.setColorSchemeResources(R.color.colorPrimary);
    refreshLayout.setOnRefreshListener(this);

    // Each click flips inputOpen and slides the field up or down. The icon becomes an arrow-down
    // while open and the edit pencil when closed, and closing also hides the keyboard.
    fab.setOnClickListener(view -> {
      if (!inputOpen) {
        ViewUtils.slideUp(getActivity(), messageInput);
        inputOpen = true;
        if (getContext() != null) {
          fab.setImageDrawable(
              ContextCompat
                  .getDrawable(getContext(), R.drawable.ic_keyboard_arrow_down_white_24px));
        }
      } else {
        ViewUtils.slideDown(getActivity(), messageInput);
        inputOpen = false;
        if (getContext() != null) {
          fab.setImageDrawable(
              ContextCompat.getDrawable(getContext(), R.drawable.ic_mode_edit_white_24px));
        }
        if (getActivity() != null) {
          ViewUtils.hideKeyboardFor(getActivity(), messageInput);
        }
      }
    });

    messageInput.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

      }

      @Override
      public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        messageText = charSequence.toString();
      }

      @Override
      public void afterTextChanged(Editable editable) {

      }
    });

    // hide the input controls once the end of the list is reached
    recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
      @Override
      public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        LinearLayoutManager manager = (LinearLayoutManager) recyclerView.getLayoutManager();
        int pos = manager.findFirstVisibleItemPosition();
        int size = manager.findLastVisibleItemPosition();
        // The end counts as reached only when the last item is visible and the first is not, so a
        // short list that fits the screen keeps its controls. Example: with 20 users and items 12
        // to 19 showing, both views hide; with 5 users and items 0 to 4 showing, they stay.
        // Scrolling back shows the button again, but shows the field only if inputOpen is set.
        if (size == adapter.getItemCount() - 1 && pos != 0) {
          fab.setVisibility(View.GONE);
          messageInput.setVisibility(View.GONE);
        } else {
          fab.setVisibility(View.VISIBLE);
          if (inputOpen) {
            messageInput.setVisibility(View.VISIBLE);
          }
        }
      }
    });
  }

  /**
   * After a restore, the kept users are shown at once, and a fresh server load replaces them when
   * it returns.
   */
  @Override
  protected void restoreState(Bundle savedInstanceState) {
    showUsers(users, false);
    loadUsers(true);
  }

  @Override
  protected void loadUsers(boolean fromDb) {
    ApiRequests.searchUsers(
        new ChannelSearchRequest("", channel.getId(), 0L, 0L),
        new ChannelCallbacks.MemberListListener() {
          @Override
          public void onLoaded(List<User> list) {
            StashLog.info(BaseFragment.screenTag, "Invitable users: %d", list.size());
            // The list is sorted before the UI step, so the adapter only receives it sorted. It
            // then replaces users and the adapter data, and both loading indicators stop.
            SortUtils.sort(list);
            ViewUtils.runSafely(getActivity(), () -> {
              users = list;
              adapter.setUsers(users);
              progressBar4.setVisibility(View.GONE);
              refreshLayout.setRefreshing(false);
            });
          }

          // With no result only the progress bar is hidden, and users and the adapter keep their
          // previous contents.
          @Override
          public void onEmpty() {
            ViewUtils.runSafely(getActivity(),
                () -> progressBar4.setVisibility(View.GONE)
            );
          }
        }
    );
  }

  /**
   * Uses the ids currently selected in the adapter. The send path depends on whether the channel
   * is encrypted.
   */
  @Override
  protected void applySelection() {
    long[] ids = adapter.getSelectedIds();
    if (!channel.isEncrypted()) {
      sendInvitations(new ChannelMessageRequest(channel.getId(), ids, messageText));
    } else {
      inviteUsersByIds(ids);
    }
  }

  /**
   * onStarted shows the success text and goes back one screen, and onFinished shows the failure
   * text. Both run through runSafely with the current activity.
   */
  private void sendInvitations(ChannelMessageRequest invitationsRequest) {
    ApiRequests.inviteUsers(invitationsRequest, new BaseCallbacks.BaseStateListener() {
      @Override
      public void onStarted() {
        ViewUtils.runSafely(getActivity(), () -> {
          Toast.makeText(getActivity(),
              getResources().getString(R.string.info_invite_member_success), Toast.LENGTH_LONG)
              .show();
          if (getActivity() != null) {
            getActivity().onBackPressed();
          }
        });
      }

      @Override
      public void onFinished() {
        ViewUtils.runSafely(getActivity(), () -> {
          Toast.makeText(getActivity(),
              getResources().getString(R.string.info_invite_member_failure), Toast.LENGTH_LONG)
              .show();
        });
      }
    });
  }

  /**
   * Passes the selected ids, the user's key pair from preferences and the channel's encryption key
   * to ChatKeyDistributor. On error the API error is handled, a generic message is shown, and
   * nothing is sent.
   */
  private void inviteUsersByIds(long[] ids) {
    new ChatKeyDistributor(ids, preferences.getPrivateKey(), preferences.getPublicKey(),
        channel.getEncryptionKey(),
        new ChatKeyDistributor.ResultCallback() {
          @Override
          public void onError(ContentInfo error) {
            ComponentUtils.handleApiError(error);
            ViewUtils.runSafely(getActivity(),
                () -> Toast.makeText(getActivity(),
                    getResources().getString(R.string.error_occurred), Toast.LENGTH_LONG).show());
          }

          // This request carries the computed channel keys in place of the raw ids, plus the same
          // message text.
          @Override
          public void onSuccess(ChannelKey[] channelKeys) {
            ChannelMessageRequest request = new ChannelMessageRequest(channel.getId(), channelKeys,
                messageText);
            sendInvitations(request);
          }
        });
  }

  @Override
  public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
      @Nullable Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_invite_users, container, false);
  }

  /**
   * Pull-to-refresh reloads from the server, and onLoaded stops the spinner.
   */
  @Override
  public void onRefresh() {
    loadUsers(false);
  }

  @Override
  public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
  }
}
