/*
 * Builds the main settings page. It has a header with the user's name, company status, a
 * notification indicator and the profile picture, a list of rows that each open a sub-screen in
 * the container, and a reset button. onViewCreated binds the views and listeners, fills the header
 * from the file cache, and calls fetchUserInfo. fetchUserInfo loads user info from the user API,
 * writes the id, e-mail and company into the file cache, and then refreshes the status and the
 * image. One shared click listener routes each row by view reference. The notifications row is
 * hidden on this page.
 */
package de.weldetia.stashcat.preferences;

import android.content.Intent;
import android.os.Bundle;
import android.os.Debug;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.weldetia.stashcat.R;
import de.weldetia.stashcat.activities.InAppPurchaseActivity;
import de.weldetia.stashcat.activities.TopBarActivity;
import de.weldetia.stashcat.chat.UserManager;
import de.weldetia.stashcat.controller.LogoutHandler;
import de.weldetia.stashcat.base.BaseFragment;
import de.weldetia.stashcat.password.AccountFragment;
import de.weldetia.stashcat.preferences2.ViewPreferenceFragment;
import de.weldetia.stashcat.datausage.DataUsageFragment;
import de.weldetia.stashcat.devtools.certpinning.DeveloperAreaFragment;
import de.weldetia.stashcat.profile.ProfileFragment;
import de.weldetia.stashcat.ui.security.SecuritySettingsFragment;
import de.weldetia.stashcat.settings.NotificationSettingsFragment;
import de.weldetia.stashcat.settings.PrivacyFragment;
import de.weldetia.stashcat.globals.App;
import de.weldetia.stashcat.utils.ImageLoader;
import de.weldetia.stashcat.utils.ViewUtils;
import de.weldetia.stashcat.utils.image.ImageRequest;
import de.weldetia.stashcat_api.model.b.Company;
import de.weldetia.stashcat_api.request.company.UserRequest;

public class MainPreferenceFragment extends BaseFragment {

    private Button resetButton;
    private LinearLayout accountLayout;
    private LinearLayout inAppPurchaseLayout;
    private LinearLayout profileLayout;
    private LinearLayout notificationsLayout;
    private LinearLayout privacyLayout;
    private LinearLayout dataManagementLayout;
    private LinearLayout securityLayout;
    private LinearLayout devLayout;
    private LinearLayout viewLayout;
    private ImageView notificationIcon;
    private TextView statusText;
    private ImageView profileImage;

    /**
     * Used to handle click on the buttons on the main page of the settings
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Reset asks for confirmation through LogoutHandler, and in-app purchase opens a
            // separate activity. Every other row puts a new fragment instance into the container,
            // one per click.
            if (view == resetButton) {
                LogoutHandler logoutHandler = new LogoutHandler(getActivity());
                logoutHandler.confirmReset();
            } else if (view == inAppPurchaseLayout) {
                startActivity(new Intent(getActivity(), InAppPurchaseActivity.class));
            } else if (view == accountLayout) {
                replaceFragment(new AccountFragment(), true, R.id.container);
            } else if (view == profileLayout) {
                replaceFragment(new ProfileFragment(), true, R.id.container);
            } else if (view == notificationsLayout) {
                replaceFragment(new NotificationSettingsFragment(), true, R.id.container);
            } else if (view == privacyLayout) {
                replaceFragment(new PrivacyFragment(), true, R.id.container);
            } else if (view == dataManagementLayout) {
                replaceFragment(new DataUsageFragment(), true, R.id.container);
            } else if (view == securityLayout) {
                replaceFragment(new SecuritySettingsFragment(), true, R.id.container);
            } else if (view == devLayout) {
                replaceFragment(new DeveloperAreaFragment(), true, R.id.container);
            } else if (view == viewLayout) {
                replaceFragment(new ViewPreferenceFragment(), true, R.id.container);
            }
        }
    };

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_main_preference, container, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {

            case android.R.id.home:
                // The up arrow, shown as a close icon here, leaves the settings through
                // navigateBack.
                navigateBack();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Debug.stopMethodTracing();
        setHasOptionsMenu(true);
        TextView name;
        // The host must be a TopBarActivity; any other host throws ClassCastException on this
        // cast.
        ActionBar actionBar = ((TopBarActivity) getActivity()).getSupportActionBar();

        // All view binding, listeners and loading sit inside this check, so they need a support
        // action bar to run.
        if (actionBar != null) {
            actionBar.setHomeAsUpIndicator(R.drawable.ic_close_white_24px);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(getText(R.string.title_preference));
            actionBar.setDisplayShowCustomEnabled(false);

            name = (TextView) view.findViewById(R.id.tv_name);
            notificationIcon = (ImageView) view.findViewById(R.id.ic_noti);
            statusText = (TextView) view.findViewById(R.id.tv_status);
            profileImage = (ImageView) view.findViewById(R.id.iv_profile);
            resetButton = (Button) view.findViewById(R.id.bnReset);
            accountLayout = (LinearLayout) view.findViewById(R.id.ll_account);
            inAppPurchaseLayout = (LinearLayout) view.findViewById(R.id.ll_in_app_purchase);
            profileLayout = (LinearLayout) view.findViewById(R.id.ll_profile);
            notificationsLayout = (LinearLayout) view.findViewById(R.id.ll_notifications);
            privacyLayout = (LinearLayout) view.findViewById(R.id.ll_privacy);
            dataManagementLayout = (LinearLayout) view.findViewById(R.id.ll_datamanagement);
            securityLayout = (LinearLayout) view.findViewById(R.id.ll_security);
            viewLayout = (LinearLayout) view.findViewById(R.id.ll_view);
            devLayout = (LinearLayout) view.findViewById(R.id.ll_dev);

            // First and last name from the cache are joined by a single space.
            name.setText(String.format("%s %s", App.getFileCache().getFirstName(), App.getFileCache().getLastName()));
            // Uses the cached company when it has a name; otherwise it starts a fetch.
            refreshHeader();
            loadProfileImage();
            resetButton.setOnClickListener(clickListener);
            accountLayout.setOnClickListener(clickListener);
            inAppPurchaseLayout.setOnClickListener(clickListener);
            profileLayout.setOnClickListener(clickListener);
            viewLayout.setOnClickListener(clickListener);
            securityLayout.setOnClickListener(clickListener);
            dataManagementLayout.setOnClickListener(clickListener);
            privacyLayout.setOnClickListener(clickListener);
            notificationsLayout.setOnClickListener(clickListener);
            devLayout.setOnClickListener(clickListener);

            // Runs on each view creation whatever the cache holds, so status and picture are
            // refreshed from the server.
            fetchUserInfo();

            //The notifications item is not shown on the main screen
            notificationsLayout.setVisibility(View.GONE);

            if ("wu_drive".equals("wu_drive")) {
                viewLayout.setVisibility(View.GONE);
                privacyLayout.setVisibility(View.GONE);
            }

            App.getFileCache().refresh();
        }
    }

    /**
     * Update the user's profile status
     */
    private void updateProfileStatus(@Nullable Company company) {
        // Falls back to the default status text when company is null or its name is empty.
        statusText.setText(company == null || company.getName().isEmpty() ? getString(R.string.default_state) :
                App.getFileCache().getCompany().getName());

        // The icon is visible only when a company is known and its notifications flag is false. A
        // null company or a true flag gives INVISIBLE, which keeps the icon's space in the layout.
        boolean areNotificationsDisabled = company != null && !company.isNotifications();
        notificationIcon.setVisibility(areNotificationsDisabled ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Load and update the user's profile image
     */
    private void loadProfileImage() {
        // Skipped when the fragment is not attached, since the request needs the fragment's
        // context.
        if (getActivity() != null && isAdded()) {

            ImageRequest request =
                    new ImageRequest.ImageRequestBuilder(profileImage, getContext())
                            .placeholder(R.drawable.ic_person_144dp)
                            .build();
            UserManager dataManager = UserManager.INSTANCE;
            // The user is looked up in UserManager by the cached user id.
            ImageLoader.loadUserImage(request, dataManager.getUser(App.getFileCache().getUserId()), false);
        }
    }

    /**
     * Refresh the status of the user's profile. If the company information is not loaded, use this method to load it
     */
    private void refreshHeader() {
        Company company = App.getFileCache().getCompany();
        // With a cached company that has a name, no request is made here.
        if (company != null && !company.getName().isEmpty()) {
            updateProfileStatus(company);
        } else {
            fetchUserInfo();
        }
    }

    /**
     * Fetch user information, store it and update the UI (status and profile image)
     */
    public void fetchUserInfo() {
        // The request uses the cached user id, and the reply then overwrites the cached id, e-mail
        // and company.
        UserRequest request = new UserRequest(App.getFileCache().getUserId());
        apiClient.getUserApi().getUserInfo(request,
                userInfo -> {
                    // Replies that arrive after the fragment was removed are discarded entirely,
                    // and the cache is not updated either.
                    if (isAdded()) {
                        App.getFileCache().setUserId(userInfo.getId());
                        App.getFileCache().setEmail(userInfo.getEmail());
                        // Stored before the UI update because updateProfileStatus reads the
                        // displayed name from the cached company.
                        App.getFileCache().setCompany(userInfo.getUserStatus());

                        ViewUtils.runSafely(getActivity(), () -> {

                            // update profile image and status
                            loadProfileImage();

                            updateProfileStatus(userInfo.getUserStatus());
                        });
                    }
                }, error -> {
                    // errors are ignored
                });
    }

}
