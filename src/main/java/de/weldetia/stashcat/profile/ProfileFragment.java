/*
 * Shows the signed-in user's profile screen: name, avatar, status text and a notification icon,
 * all read from App.getFileCache() and UserManager. onViewCreated fills the views from cached
 * values at once and then calls refreshProfile, whose server response rewrites the cache and
 * repaints the status and avatar. The floating button opens a chooser. Its reset option clears the
 * image on the server and refreshes. Gallery and camera results come back through onActivityResult
 * as a file path that opens ProfileImageEditorFragment. Tapping the status row opens
 * StatusFragment.
 */
package de.weldetia.stashcat.profile;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.weldetia.stashcat.R;
import de.weldetia.stashcat.activities.TopBarActivity;
import de.weldetia.stashcat.chat.UserManager;
import de.weldetia.stashcat.customs.RoundedImageView;
import de.weldetia.stashcat.dialogs.ChooserDialog;
import de.weldetia.stashcat.base.BaseFragment;
import de.weldetia.stashcat.globals.App;
import de.weldetia.stashcat.utils.ApiProvider;
import de.weldetia.stashcat.utils.ComponentUtils;
import de.weldetia.stashcat.utils.ImageLoader;
import de.weldetia.stashcat.utils.ViewUtils;
import de.weldetia.stashcat.utils.image.ImageRequest;
import de.weldetia.stashcat_api.endpoints.AccountApi;
import de.weldetia.stashcat_api.endpoints.ApiClient;
import de.weldetia.stashcat_api.model.b.Company;
import de.weldetia.stashcat_api.request.base.BaseRequest;
import de.weldetia.stashcat_api.request.company.UserRequest;
import de.heinkingmedia.stashcat.stashlog.StashLog;

public class ProfileFragment extends BaseFragment {
    private RoundedImageView avatarView;
    private FloatingActionButton profileFab;
    private ImageView notificationIcon;
    private TextView stateView;
    private LinearLayout stateLayout;
    private TextView nameView;

    /**
     * Builds an image request into avatarView with a person placeholder and asks ImageLoader for
     * the current user's picture, looked up in UserManager by the cached user id. The isAdded
     * check skips this when the fragment is detached, since getContext returns null then.
     */
    private void loadAvatar() {
        if (isAdded()) {
            ImageRequest request = new ImageRequest.ImageRequestBuilder(avatarView, getContext()).placeholder(R.drawable.ic_person_144dp).build();
            ImageLoader.loadUserImage(
                request,
                UserManager.INSTANCE.getUser(App.getFileCache().getUserId()),
                false);
        }
    }

    private void updateStatusText() {
        if (isAdded()) {
            // The cached Company is the user's status object stored by refreshProfile. An empty or
            // missing name falls back to the default_state string, so a status reset to "" shows
            // the default text.
            Company company = App.getFileCache().getCompany();
            stateView.setText(company != null && !company.getName().isEmpty() ? App.getFileCache().getCompany().getName() : getString(R.string.default_state));
            // The icon is shown only when a status exists with notifications turned off. With no
            // cached status it stays invisible, and INVISIBLE keeps its layout space.
            notificationIcon.setVisibility(company != null && !company.isNotifications() ? View.VISIBLE
                                                                                         : View.INVISIBLE);
        }
    }

    private void showImageChooser() {
        // Array order defines the option indices handled in the listener below: 0 resets, 1 opens
        // the gallery, 2 opens the camera.
        String[] options = { getString(R.string.bn_reset),
                             getString(R.string.bn_gallery),
                             getString(R.string.bnCamera) };
        ChooserDialog optionDialog = ChooserDialog.newInstance(null, options);
        optionDialog.setListener((view, option) -> {
            switch (option) {
                case 0:
                    resetProfileImage();
                    break;
                case 1:
                    // Gallery and camera are started from the activity; a successful result is
                    // turned into a file path in onActivityResult.
                    ComponentUtils.openGallery(getActivity());
                    break;
                case 2:
                    ComponentUtils.openCamera(getActivity());
                    break;
                default:
                    break;
            }
        });
        optionDialog.show(getFragmentManager(), "Chooser");
    }

    private void resetProfileImage() {
        ApiClient apiClient = ApiProvider.getApiClient();
        BaseRequest request = new BaseRequest();
        // On success the avatar bitmap is cleared on the UI through runSafely and the profile is
        // reloaded, so the image the server now reports replaces the blank. Failures go to
        // ComponentUtils.handleApiError.
        apiClient.getAccountApi().resetProfileImage(
                request,
                (AccountApi.OnProfileImageResetListener) success ->
                {
                    if (success) {
                        ViewUtils.runSafely(getActivity(), () -> avatarView.setImageBitmap(null));
                        refreshProfile();
                    }
                },
                ComponentUtils::handleApiError);
    }

    /**
     * Updates UserManager and the file cache before touching views, because updateStatusText
     * and loadAvatar read those cached values.
     */
    public void refreshProfile() {
        ApiClient apiClient = ApiProvider.getApiClient();
        UserRequest request = new UserRequest(App.getFileCache().getUserId());
        apiClient.getUserApi().getUserInfo(
                request,
                newUser -> {
                    UserManager.INSTANCE.updateUser(newUser);
                    // setCompany receives the user's status object, which updateStatusText reads
                    // back through getCompany.
                    App.getFileCache().setImage(newUser.getImage());
                    App.getFileCache().setEmail(newUser.getEmail());
                    App.getFileCache().setCompany(newUser.getUserStatus());
                    ViewUtils.runSafely(getActivity(), () -> updateStatusText());
                    // loadAvatar is called directly, not through runSafely; its own isAdded check
                    // is what guards it.
                    loadAvatar();
                },
                ComponentUtils::handleApiError);
    }

    @Override
    public boolean shouldShowTitle() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent i) {
        super.onActivityResult(requestCode, resultCode, i);
        StashLog.log(screenTag, "onActivityResult");
        // Cancelled or failed picks are ignored. Only a non-null, non-empty path opens the editor,
        // which receives it as its profilePath argument.
        if (resultCode == Activity.RESULT_OK) {
            StashLog.log(screenTag, "onActivityResult - RESULT_OK");
            String mPath = ComponentUtils.getPathFromResult(getActivity(), requestCode, resultCode, i);
            if (mPath != null && !mPath.isEmpty()) {
                replaceFragment(ProfileImageEditorFragment.newInstance(mPath), true, R.id.container);
            }
        }
    }

    View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // One listener serves both clickable views, told apart by identity against the fields
            // assigned in onViewCreated.
            if (v == profileFab) {
                showImageChooser();
            } else if (v == stateLayout) {
                replaceFragment(new StatusFragment(), true, R.id.container);
            }
        }


    };

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Enables this fragment's options menu callbacks before the view is inflated.
        setHasOptionsMenu(true);
        return inflater.inflate(R.layout.fragment_profil_view, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Assumes the host activity is a TopBarActivity, otherwise the cast throws. The action bar
        // is configured only when one exists.
        ActionBar actionBar = ((TopBarActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24px);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(getString(R.string.title_profile));
            actionBar.setDisplayShowCustomEnabled(false);
        }

        nameView = (TextView) findView(R.id.tv_name);
        // The name comes straight from the cache; refreshProfile does not update nameView
        // afterwards.
        nameView.setText(String.format("%s %s", App.getFileCache().getFirstName(), App.getFileCache().getLastName()));
        stateView = (TextView) findView(R.id.tv_state);
        notificationIcon = (ImageView) findView(R.id.ic_noti);
        // stateView and notificationIcon must be assigned before this call, and avatarView before
        // loadAvatar, since both methods read those fields.
        updateStatusText();

        avatarView = (RoundedImageView) findView(R.id.iv_profile);
        loadAvatar();

        profileFab = (FloatingActionButton) findView(R.id.fb_profile);
        profileFab.setOnClickListener(clickListener);
        stateLayout = (LinearLayout) findView(R.id.ll_state);
        stateLayout.setOnClickListener(clickListener);

        // Runs last, so the cached values shown above are replaced once the server answers.
        refreshProfile();
    }
}
