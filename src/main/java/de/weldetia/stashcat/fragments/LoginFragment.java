/*
 * Signs a user in, either with a QR key that is scanned or typed in, or with e-mail and password,
 * and on success connects the socket and opens the companies screen. Both paths check for a
 * network first: offline, a returning user is let in when the input matches the stored e-mail and
 * password hash; otherwise the push API is called, and its result goes to storeSession or to the
 * error dialogs. onViewCreated must run in order: it creates the handler and configuration, reads
 * a built-in list of remote login services, and then sets up the layout that the later callbacks
 * and the viewfinder animation rely on. Remote login services for installed apps are bound through
 * one shared connection, and each one that connects may offer a sign-in dialog whose choice feeds
 * loginWithQrKey. The animating flag and the viewfinder sizes are shared by the click handler and
 * the reposting animation runnable.
 */
package de.weldetia.stashcat.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.Vibrator;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonSyntaxException;
import com.google.zxing.ResultPoint;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.BarcodeView;
import com.remote.login.service.RemoteLoginService;

import de.weldetia.stashcat.R;
import de.weldetia.stashcat.activities.TopBarActivity;
import de.weldetia.stashcat.customs.KeyboardEditText;
import de.weldetia.stashcat.database.DatabaseHelper;
import de.weldetia.stashcat.dialogs.SignInWithDialog;
import de.weldetia.stashcat.about.AboutFragment;
import de.weldetia.stashcat.about.WebViewFragment;
import de.weldetia.stashcat.base.BaseFragment;
import de.weldetia.stashcat.globals.App;
import de.weldetia.stashcat.chat.DataHolder;
import de.weldetia.stashcat.model.apps.AppInfo;
import de.weldetia.stashcat.model.apps.SignInApp;
import de.weldetia.stashcat.other.SocketManager;
import de.weldetia.stashcat.utils.ReportUtils;
import de.weldetia.stashcat.utils.FileCacheUtils;
import de.weldetia.stashcat.utils.ViewUtils;
import de.weldetia.stashcat.utils.InputValidator;
import de.weldetia.stashcat.utils.ComponentUtils;
import de.weldetia.stashcat.utils.PermissionUtils;
import de.weldetia.stashcat_api.crypto.PasswordEncoder;
import de.weldetia.stashcat_api.model.d.ContentInfo;
import de.weldetia.stashcat_api.request.email.EmailRequest;
import de.weldetia.stashcat_api.request.app.AuthRequest;
import de.weldetia.stashcat_api.request.app.LoginRequest;
import de.weldetia.stashcat_api.model.auth.UserInfo;
import de.heinkingmedia.stashcat.stashlog.StashLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment to log in to the app. Depending on the build, either a layout with the QR-Code log in option
 * or the E-Mail/Password log in option is inflated.
 */
public class LoginFragment extends BaseFragment {

    /**
     * Set when a bound login service connects and cleared when it disconnects;
     * signInWithRemoteServices reads it, and a call made without a connection ends in the caught
     * NullPointerException.
     */
    RemoteLoginService remoteService;
    /**
     * Info for the installed apps whose packages are in remotePackages; the sign-in dialog is
     * built for its first entry only.
     */
    List<AppInfo> companies;
    /**
     * Read only in onConfigurationChanged, where it decides whether landscape fades the logos out.
     */
    private boolean keyboardOpen = false;
    /**
     * Maps an app package to the intent action of its login service; it is filled from the JSON
     * list in onViewCreated, and each entry is bound in bindRemoteServices.
     */
    private HashMap<String, String> remoteServices = new HashMap<>();
    /**
     * Holds the keys of remoteServices as an array for ReportUtils.getInstalledAppInfos; it stays
     * empty if parsing the JSON list fails.
     */
    private String[] remotePackages = new String[0];
    // main view elements
    private Configuration configuration;
    /**
     * Set only by initQrLogin, so every use checks it for null and the code still works with the
     * e-mail layout.
     */
    private BarcodeView barcodeView;
    private LinearLayout viewfinderFull, viewfinderCenter;
    /**
     * viewfinderHeight and viewfinderWidth hold the current animated size of the center
     * viewfinder; fullHeight and fullWidth keep its first measured size, which is the target when
     * it grows back.
     */
    private int viewfinderHeight, viewfinderWidth, fullHeight, fullWidth;
    // toggle view elements
    private Handler handler;
    /**
     * Direction of the viewfinder animation: true shrinks it toward manual key entry, false grows
     * it back to scanning.
     */
    private boolean animating;
    /**
     * Created once by getViewfinderAnimation and reposted through handler for every step of the
     * animation.
     */
    private Runnable animator;
    private TextView qrKeyOption, scanHint;
    // qr key layout elements
    private LinearLayout qrKeyLayout;
    private KeyboardEditText qrKeyField;
    private Button qrKeyButton;
    private ProgressBar qrLoginProgress, qrScannerProgress;
    // email & password layout elements
    private KeyboardEditText emailField, passwordField;
    private ProgressBar progressBar;
    // other
    private BarcodeCallback scanCallback;
    private View.OnClickListener clickListener;
    // logo and icon view elements
    private ImageView helpIcon, logoView, aboutIcon;
    /**
     * E-Mail-Button -> On Click get user data from E-Mail and password field and trigger loginWithEmail
     */
    private Button loginButton, registerButton;
    /**
     * Keeps the login button enabled only while both fields hold at least one character.
     */
    TextWatcher emailPasswordWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Setting the stored e-mail in initEmailLogin fires this watcher before passwordField
            // and loginButton are assigned, and this check keeps that call from failing.
            if (emailField == null || passwordField == null) return;
            boolean enable = emailField.length() > 0 && passwordField.length() > 0;
            loginButton.setEnabled(enable);
        }

        @Override
        public void afterTextChanged(Editable s) {}
    };
    KeyboardEditText.KeyboardListener keyListener = new KeyboardInputHandler(this);
    /**
     * Shows a dialog box if the user tried to sign in with an email/password combination
     * that has not been validated yet. Offers to send a new verification email to the account.
     */
    private void showEmailNotValidatedDialog() {
        // Both buttons lead back to input: OK refocuses the e-mail field or restarts a scan, which
        // is needed because decodeSingle stops after one result.
        new AlertDialog.Builder(getContext())
                .setTitle(getText(R.string.note))
                .setMessage(getText(R.string.error_email_not_validated))
                .setNeutralButton(getText(R.string.request_email), (dialog, which) -> requestEmailValidation())
                .setPositiveButton(getString(R.string.ok), (dialog, which) -> {
                    if (emailField != null) emailField.requestFocus();
                    if (barcodeView != null && PermissionUtils.hasCameraPermission(getActivity())) {
                        barcodeView.decodeSingle(getScanCallback());
                    }
                })
                .create().show();
    }

    /**
     * Send email for verification to given email.
     */
    private void requestEmailValidation() {
        // the QR layout has no e-mail field: the stored address is the one the field would show
        EmailRequest emailRequest = new EmailRequest(emailField != null ? emailField.getText().toString() : App.getSettings().getEmail());
        // The success response is ignored; only errors reach ComponentUtils.handleApiError.
        apiClient.getMeetingApi().resendValidationEmail(emailRequest,
                response -> {
                },
                ComponentUtils::handleApiError
        );
    }

    /**
     * Starts About Fragment.
     */
    private void openAbout() {
        // TopBarActivity learns which fragment to show from the "targetFragment" extra, which
        // holds the class.
        Intent intent = new Intent(getActivity(), TopBarActivity.class);
        intent.putExtra("targetFragment", AboutFragment.class);
        startActivity(intent);
    }

    /**
     * Starts WebView Fragment with help file from assets.
     */
    private void openHelp() {
        // The help page is a local asset, passed as a URL in the WebViewFragment arguments.
        Bundle bundle = WebViewFragment.createArguments(getString(R.string.help), "file:///android_asset/about/WUInfo.html");
        Intent intent = new Intent(getActivity(), TopBarActivity.class);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * Inverse to {@link #showLogos()}. Displays logo and about icon.
     */
    private void hideLogos() {
        // Fades the logo and the about icon in.
        ViewUtils.fadeIn(logoView);
        ViewUtils.fadeIn(aboutIcon);
    }

    /**
     * Fades out logo and register button and, on small screens, the about icon.
     */
    private void showLogos() {
        // The about icon is faded out too only when the screen diagonal reported by
        // ViewUtils.getScreenDiagonal is below 7.0.
        ViewUtils.fadeOut(logoView);
        ViewUtils.fadeOut(registerButton);
        if (ViewUtils.getScreenDiagonal(getActivity()) < 7.0) {
            ViewUtils.fadeOut(aboutIcon);
        }
    }

    private void bindRemoteServices() {
        // Every entry is bound with the same serviceConnection, so each service that connects
        // makes its own call to signInWithRemoteServices; BIND_AUTO_CREATE starts a service that
        // is not already running.
        for (Map.Entry<String, String> entry : remoteServices.entrySet()) {
            Intent i = new Intent();
            i.setAction(entry.getValue());
            i.setPackage(entry.getKey());
            getActivity().bindService(i, serviceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    private void unbindRemoteService() {
        // unbindService throws IllegalArgumentException for a connection that was never bound, and
        // the catch then returns before the field is cleared and the success message is logged.
        try {
            getActivity().unbindService(serviceConnection);
        } catch (IllegalArgumentException e) {
            // no remote service has been bound
            return;
        }
        serviceConnection = null;
        StashLog.debug("Login", "Service unbound: success");
    }

    /**
     * Starts listening to keyboard visibility. Hides logo when keyboard is open and shows logo if needed.
     *
     * @param id is the id of the container which height is possibly resized if keyboard opens.
     */
    private void attachKeyboardListener(int id) {
        // The container is looked up in the activity; it resizes with the keyboard because
        // onViewCreated sets SOFT_INPUT_ADJUST_RESIZE.
        ViewGroup rootView = (ViewGroup) getActivity().findViewById(id);
        rootView.getViewTreeObserver()
                .addOnGlobalLayoutListener(() -> {
                    //r will be populated with the coordinates of your view that area still visible.
                    Rect r = new Rect();
                    rootView.getWindowVisibleDisplayFrame(r);

                    int screenHeight = rootView.getRootView().getHeight();
                    //r.bottom is the position above soft keypad or device bottom.
                    //this will be reasonable the current visible area height.

                    //yes, keypad is shown, no, keypad is hidden.
                    int heightDiff = screenHeight - (r.bottom);
                    // More than 15% of the root height hidden counts as an open keyboard. For
                    // example, with a 2000 px root view and r.bottom at 1200, the 800 px
                    // difference exceeds 300, so the logo hides; with r.bottom at 1900 the 100 px
                    // difference shows it again in portrait.
                    if (heightDiff > screenHeight * 0.15) {
                        hideLogo();
                    } else {
                        showLogoIfPortrait();
                    }
                });
    }

    /**
     * Vibrates phone when QR-Code is scanned successfully. Triggers login with QR-Code.
     *
     * @param result consists of the scan result
     */
    private void onBarcodeScanned(BarcodeResult result) {
        // A valid key makes the phone vibrate for 500 ms and starts the login; an invalid one
        // shows a dialog whose OK button restarts scanning.
        if (InputValidator.isValidKey(result.getText())) {
            Vibrator v = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
            v.vibrate(500L);
            loginWithQrKey(result.getText());
        } else {
            showInvalidQrDialog();
        }
        StashLog.debug(screenTag, "Scanned QR code");
    }

    /**
     * Stores login information to shared preferences.
     *
     * @param email         is the email to store.
     * @param userInfo is the UserInfo object to store.
     * @param authToken     is the authToken to store
     */
    private void storeSession(String email, UserInfo userInfo, String authToken) {
        // The previous user id must be read before saveLogin overwrites it, because it decides
        // below whether the stored app data belongs to another account.
        long currentId = App.getSettings().getUserId();
        if (userInfo != null) {
            // On the online path, the user info from the server replaces the stored id, token,
            // names, image and socket id.
            App.getSettings().saveLogin(email, userInfo.getId(), authToken, userInfo.getFirstName(), userInfo.getLastName(),
                    userInfo.getImage(), userInfo.getSocketId());
        } else {
            // Offline there is no new user info: the stored session, names and socket id stay.
            App.getSettings().saveLogin(email, currentId, App.getSettings().getSession(), App.getSettings().getFirstName(),
                    App.getSettings().getLastName(), "", App.getSettings().getSocketId());
        }

        App.loginPerformed = true;

        // A user id of -1 means there was no earlier login, so the data is reset only when an
        // account other than the stored one signs in.
        if (userInfo != null && currentId != -1L && currentId != userInfo.getId()) {
            resetAppData();
        }
    }

    private boolean isLandscape(Configuration configuration) {
        return configuration.orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    private boolean isPortrait(Configuration configuration) {
        return configuration.orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    private void setLoadingState(boolean loading) {
        if (loginButton == null) return; // the QR layout has no e-mail login button
        // The button is hidden while a request is pending, and the progress bar takes its place.
        loginButton.setVisibility(loading ? View.GONE : View.VISIBLE);
        progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
    }

    private void handleLoginError(ContentInfo error) {
        // The server reports an unverified address through the error title, which is compared
        // ignoring case; every other error shows the generic dialog.
        if (error.getTitle() != null && error.getTitle().equalsIgnoreCase("email_not_validated")) {
            showEmailNotValidatedDialog();
        } else {
            showLoginError(error);
        }
    }

    /**
     * Inits email and password layout elements.
     *
     * @param view is the View that contains the email and password layout elements.
     */
    private void initEmailLogin(View view) {
        logoView = (ImageView) view.findViewById(R.id.iv_logo);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        // Stays hidden until a login starts.
        progressBar.setVisibility(View.GONE);
        // Tapping outside the fields closes the keyboard.
        view.setOnClickListener(v -> ViewUtils.hideKeyboard(getActivity()));
        emailField = (KeyboardEditText) view.findViewById(R.id.et_login_email);
        // An alpha of 60 out of 255 makes the field backgrounds translucent.
        emailField.getBackground().setAlpha(60);
        emailField.addTextChangedListener(emailPasswordWatcher);
        emailField.setOnKeyboardListener(keyListener);
        if (App.getSettings().getEmail() != null && !App.getSettings().getEmail().isEmpty()) {
            emailField.setText(App.getSettings().getEmail());
        }
        passwordField = (KeyboardEditText) view.findViewById(R.id.et_login_password);
        passwordField.getBackground().setAlpha(60);
        passwordField.addTextChangedListener(emailPasswordWatcher);
        // Make "DONE" on keyboard start the login request
        passwordField.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                loginWithEmail(emailField.getText().toString().trim(), passwordField.getText().toString().trim());
            }
            // Returning false lets the framework go on handling the editor action as well.
            return false;
        });
        passwordField.setOnKeyboardListener(keyListener);
        loginButton = (Button) view.findViewById(R.id.bn_login);
        loginButton.setOnClickListener(v -> loginWithEmail(emailField.getText().toString().trim(), passwordField.getText().toString().trim()));
        // Starts disabled; emailPasswordWatcher enables it once both fields have text.
        loginButton.setEnabled(false);
        registerButton = (Button) view.findViewById(R.id.bn_register);
        if ("wu_drive".equals("nimes")) {
            aboutIcon.setColorFilter(ContextCompat.getColor(aboutIcon.getContext(), R.color.splash_background));
        }
    }

    /**
     * Shows simple dialog with error title and error message.
     *
     * @param error object that contains information about the error.
     */
    private void showLoginError(ContentInfo error) {
        // The localized prefix and the server's subtitle are joined with no separator.
        new AlertDialog.Builder(getContext())
                .setTitle(getText(R.string.error))
                .setMessage(getText(R.string.error_login_failed) + error.getSubtitle())
                .setPositiveButton(getString(R.string.ok), (dialog, which) -> {
                    if (emailField != null) emailField.requestFocus();
                    if (barcodeView != null && PermissionUtils.hasCameraPermission(getActivity())) {
                        barcodeView.decodeSingle(getScanCallback());
                    }
                })
                .create().show();
    }

    /**
     * Inits QR-Code layout elements.
     *
     * @param view is the View that contains the QR-Code layout elements.
     */
    private void initQrLogin(@NonNull View view) {
        logoView = (ImageView) findView(R.id.iv_logo);
        barcodeView = (BarcodeView) view.findViewById(R.id.barcodeView);
        // Scanning starts at once only if camera permission is already granted; otherwise
        // onRequestPermissionsResult starts it after the grant.
        if (PermissionUtils.hasCameraPermission(getActivity())) {
            barcodeView.decodeSingle(getScanCallback());
        }
        qrKeyOption = (TextView) view.findViewById(R.id.tv_qr_key_option);
        scanHint = (TextView) view.findViewById(R.id.tv_scan_qr_hint);
        // Making touch and click work for qrKeyOption and changing the color of qrKeyOption when clicked
        qrKeyOption.setOnTouchListener((v, event) -> {
            // Down and up events are consumed so the text color can show the press; because the
            // touch is consumed, the click listener runs only through the explicit performClick on
            // up.
            boolean b = true;
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    qrKeyOption.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorPrimary));
                    break;
                case MotionEvent.ACTION_UP:
                    qrKeyOption.setTextColor(ContextCompat.getColor(getActivity(), R.color.white));
                    qrKeyOption.performClick();
                    break;
                default:
                    b = false;
            }
            return b;
        });
        // configuration is set in onViewCreated before this method runs.
        if (isLandscape(configuration)) scanHint.setVisibility(View.GONE);

        // Get height and width of the viewfinder center and set them to variables to change them on toggle.
        viewfinderCenter = (LinearLayout) view.findViewById(R.id.ll_scanner_viewfinder_center);
        viewfinderFull = (LinearLayout) view.findViewById(R.id.ll_scanner_viewfinder_full);
        // The sizes are read in a posted runnable, after layout has measured the view; the same
        // values become the full size that the grow animation returns to.
        viewfinderCenter.post(() -> {
            viewfinderHeight = viewfinderCenter.getHeight();
            viewfinderWidth = viewfinderCenter.getWidth();
            fullHeight = viewfinderHeight;
            fullWidth = viewfinderWidth;
        });

        // The option text and the key button share one listener, which picks its action by
        // comparing the view with each field.
        qrKeyOption.setOnClickListener(getClickListener());

        qrLoginProgress = (ProgressBar) view.findViewById(R.id.pb_qr_login);
        qrScannerProgress = (ProgressBar) view.findViewById(R.id.pb_qr_scanner);
        qrLoginProgress.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(getActivity(), R.color.colorPrimary), PorterDuff.Mode.SRC_IN);
        qrScannerProgress.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(getActivity(), R.color.colorPrimary), PorterDuff.Mode.SRC_IN);

        qrKeyLayout = (LinearLayout) view.findViewById(R.id.ll_login_qr_key);
        qrKeyField = (KeyboardEditText) view.findViewById(R.id.et_login_qr_key);

        qrKeyButton = (Button) view.findViewById(R.id.bn_login_qr_key);
        qrKeyButton.setOnClickListener(getClickListener());

        // The key button starts disabled and grey until text is entered.
        qrKeyButton.post(() -> {
            qrKeyButton.setEnabled(false);
            qrKeyButton.setTextColor(ContextCompat.getColor(getActivity(), R.color.darkGray));
        });
        qrKeyField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Empty text greys out and disables the button; it is re-enabled and recolored
                // only on the change from disabled, so typing more characters repeats no work.
                if (s.toString().isEmpty()) {
                    qrKeyButton.setEnabled(false);
                    qrKeyButton.setTextColor(ContextCompat.getColor(getActivity(), R.color.darkGray));
                } else if (!qrKeyButton.isEnabled()) {
                    qrKeyButton.setEnabled(true);
                    qrKeyButton.setTextColor(ContextCompat.getColor(getActivity(), R.color.white));
                }
            }
        });

        helpIcon = (ImageView) view.findViewById(R.id.ib_help);

        helpIcon.setOnClickListener(v -> openHelp());
        // The remote services are bound only when at least one listed package is installed.
        companies = ReportUtils.getInstalledAppInfos(getActivity(), remotePackages);
        if (companies.size() > 0) {
            bindRemoteServices();
        }
    }

    /**
     * Shows company if the settings request it.
     */
    private void showCompanyIfNeeded() {
        if (App.getSettings().shouldShowCompany()) {
            openCompany();
        }
    }

    /**
     * Button on right upper corner starts about page.
     */
    private void setupAboutButton() {
        aboutIcon = (ImageView) findView(R.id.ib_about);
        aboutIcon.setOnClickListener(v -> openAbout());
    }

    private void signInWithRemoteServices() {
        try {
            // Calls the bound service in another process, which can throw RemoteException.
            List<String> results = remoteService.getLoginData();
            List<SignInApp> signInApps = new ArrayList<>();
            // Each returned string is one JSON object, which becomes one SignInApp.
            if (results != null && results.size() > 0) {
                StashLog.debug(screenTag, results.toString());
                try {
                    for (String result : results) {
                        JSONObject returnedJson = new JSONObject(result);
                        SignInApp app = new SignInApp(returnedJson);
                        signInApps.add(app);
                    }
                    // The dialog is built for the first installed app and passes the chosen key to
                    // loginWithQrKey; a parse error in any entry drops the whole list, and no
                    // dialog appears.
                    SignInWithDialog.newInstance(companies.get(0), signInApps, this::loginWithQrKey)
                            .show(getFragmentManager(), "SignInWithDialog");
                } catch (IllegalStateException | JsonSyntaxException | JSONException ex) {
                    ex.printStackTrace();
                }
            } else {
                StashLog.warn(screenTag, "null json");
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }


    /**
     * Changes size of the viewfinder-center to little rectangle if enter_qr_key_option was clicked or
     * to viewfinder-full which is a horizontal bar if scan_qr_code_option was clicked using a handler.
     *
     * @return the cached runnable, created on first use; it reposts itself until the animation is done.
     */
    private Runnable getViewfinderAnimation() {
        if (animator == null) {
            animator = new Runnable() {
                @Override
                public void run() {
                    if (animating) {
                        // Shrink example: from a measured 300x300 the steps give 260, 220, 180,
                        // 140, 100, 60 and then 20; at 20 the check fails and the key entry layout
                        // appears, after seven steps posted 5 ms apart.
                        if (viewfinderWidth > 40 && viewfinderHeight > 40) {
                            ViewGroup.LayoutParams temp = viewfinderCenter.getLayoutParams();
                            temp.height = viewfinderHeight - 40;
                            temp.width = viewfinderWidth - 40;
                            viewfinderCenter.setLayoutParams(temp);
                            viewfinderHeight = temp.height;
                            viewfinderWidth = temp.width;
                            handler.postDelayed(this, 5);
                        } else {
                            // Clearing the flag leaves the animator in its grow direction;
                            // onQrOptionClicked sets the flag again before each post.
                            animating = false;
                            viewfinderFull.setVisibility(View.GONE);
                            qrKeyOption.setVisibility(View.VISIBLE);
                            qrKeyOption.setText(R.string.scan_qr_code_option);
                            qrKeyLayout.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // Growth goes on only while both sides are below the full size; from 20
                        // with a full size of 300, seven steps of 40 end exactly at 300.
                        if (viewfinderWidth < fullWidth && viewfinderHeight < fullHeight) {
                            ViewGroup.LayoutParams temp = viewfinderCenter.getLayoutParams();
                            temp.height = viewfinderHeight + 40;
                            temp.width = viewfinderWidth + 40;
                            viewfinderCenter.setLayoutParams(temp);
                            viewfinderHeight = temp.height;
                            viewfinderWidth = temp.width;
                            handler.postDelayed(this, 5);
                        } else {
                            qrKeyOption.setVisibility(View.VISIBLE);
                            qrKeyOption.setText(getString(R.string.enter_qr_key_option));
                            if (isPortrait(configuration)) scanHint.setVisibility(View.VISIBLE);
                            // Back in scan mode, a missing camera permission is requested;
                            // otherwise a single scan starts again.
                            if (!PermissionUtils.hasCameraPermission(getActivity())) {
                                PermissionUtils.requestCamera(getActivity());
                            } else {
                                barcodeView.decodeSingle(getScanCallback());
                            }

                        }
                    }
                }
            };
        }
        return animator;
    }

    /**
     * @return clickListener with functions for certain views.
     */
    private View.OnClickListener getClickListener() {
        // Built once, so setOnClickListener gets the same instance for both views.
        if (clickListener == null) {
            clickListener = v -> {
                if (v == qrKeyOption) onQrOptionClicked();
                else if (v == qrKeyButton) onQrKeySubmit();
            };
        }
        return clickListener;
    }

    /**
     * toggle viewfinderBar on clickListener of qrKeyOption.
     */
    private void onQrOptionClicked() {
        // The option's current text tells the mode. The enter-key text means scanning is active,
        // so decoding stops and the viewfinder shrinks; the scan text means the key layout is
        // showing, so it is hidden and the viewfinder grows back.
        if (qrKeyOption.getText().equals(getString(R.string.enter_qr_key_option))) {
            animating = true;
            barcodeView.stopDecoding();
            qrKeyOption.setVisibility(View.GONE);
            scanHint.setVisibility(View.GONE);
            handler.post(getViewfinderAnimation());
        } else if (qrKeyOption.getText().equals(getString(R.string.scan_qr_code_option))) {
            animating = false;
            qrKeyLayout.setVisibility(View.GONE);
            viewfinderFull.setVisibility(View.VISIBLE);
            qrKeyOption.setVisibility(View.GONE);
            handler.post(getViewfinderAnimation());
        }
    }

    /**
     * on qrKeyButton clickListener the entered key is validated and triggers the loginWithQrKey.
     */
    private void onQrKeySubmit() {
        // The progress bar replaces the button at once; for a valid key it stays until the login
        // callback hides it.
        qrLoginProgress.setVisibility(View.VISIBLE);
        qrKeyButton.setVisibility(View.GONE);
        if (InputValidator.isValidKey(qrKeyField.getText().toString())) {
            loginWithQrKey(qrKeyField.getText().toString());
        } else {
            // An invalid key keeps the progress bar visible for half a second before the button
            // returns and the dialog opens.
            handler.postDelayed(() -> {
                qrLoginProgress.setVisibility(View.GONE);
                qrKeyButton.setVisibility(View.VISIBLE);
                showInvalidQrDialog();
            }, 500);
        }
    }

    private void showInvalidQrDialog() {
        // OK restarts one scan if the camera is allowed.
        new AlertDialog.Builder(getActivity())
                .setMessage(getString(R.string.qr_code_invalid))
                .setPositiveButton(R.string.ok, (dialog, which) -> {
                    if (PermissionUtils.hasCameraPermission(getActivity())) {
                        barcodeView.decodeSingle(getScanCallback());
                    }
                })
                .create().show();
    }

    /**
     * Callback that gets a {@link BarcodeResult} each time the {@link #barcodeView} recognizes a QR-Code.
     *
     * @return the cached version if it exists.
     */
    private BarcodeCallback getScanCallback() {
        // Created once, so every decodeSingle call reuses the same callback.
        if (scanCallback == null) {
            scanCallback = new BarcodeCallback() {
                @Override
                public void barcodeResult(BarcodeResult result) {
                    onBarcodeScanned(result);
                }

                @Override
                public void possibleResultPoints(List<ResultPoint> resultPoints) {
                }
            };
        }
        return scanCallback;
    }

    private void onLoginSuccess() {
        // The socket connects before the companies screen opens; setLoadingState then restores the
        // e-mail button, and it does nothing in the QR layout.
        SocketManager.connect();
        openCompany();
        setLoadingState(false);
    }

    private void openCompany() {
        showCompany();
    }

    /**
     * performs login via qr key
     */
    public void loginWithQrKey(String qrKey) {
        qrScannerProgress.setVisibility(View.VISIBLE);
        AuthRequest authRequest = new AuthRequest(qrKey, 1, false, false);
        // Offline, with an earlier login, the key is checked against the stored hash and the
        // stored session is reused without any request; in every other case the server is asked,
        // and its error reaches handleLoginError.
        if (!isNetworkConnected() && App.getSettings().getUserId() != -1L && isStoredLogin("", qrKey)) {
            storeSession("", null, "");
            onLoginSuccess();
        } else {
            apiClient.getPushApi().loginThirdParty(authRequest,
                    (userInfo, authToken) -> {
                        // On success the session is marked not expired and stored before the
                        // encoded key is saved and the sticky managers are updated.
                        App.getSettings().getSessionSettings().setExpired(false);
                        storeSession("", userInfo, authToken);
                        App.getSettings().setEncodedPassword(PasswordEncoder.encode(qrKey));
                        DataHolder.INSTANCE.updateStickyManagers();
                        // The views are updated through ViewUtils.runSafely with the activity, and
                        // the progress bars are hidden only after onLoginSuccess.
                        ViewUtils.runSafely(getActivity(), () -> {
                            onLoginSuccess();
                            qrLoginProgress.setVisibility(View.GONE);
                            qrScannerProgress.setVisibility(View.GONE);
                        });
                    }, error -> ViewUtils.runSafely(getActivity(), () -> {
                        handleLoginError(error);
                        qrLoginProgress.setVisibility(View.GONE);
                        qrScannerProgress.setVisibility(View.GONE);
                        qrKeyButton.setVisibility(View.VISIBLE);
                    })
            );
        }
    }

    /**
     * performs login via email and password
     */
    public void loginWithEmail(String email, String password) {
        // The keyboard is hidden and the button is swapped for the progress bar before the request
        // goes out.
        ViewUtils.hideKeyboard(getActivity());
        setLoadingState(true);
        LoginRequest loginRequest = new LoginRequest(email, password, false);
        if (!isNetworkConnected() && App.getSettings().getUserId() != -1L && isStoredLogin(email, password)) {
            storeSession(email, null, "");
            onLoginSuccess();
        } else {
            apiClient.getPushApi().login(loginRequest,
                    (userInfo, authToken) -> {
                        App.getSettings().getSessionSettings().setExpired(false);
                        storeSession(email, userInfo, authToken);
                        DataHolder.INSTANCE.updateStickyManagers();
                        // The password is stored only in its form encoded by PasswordEncoder.
                        String password64 = PasswordEncoder.encode(password);
                        App.getSettings().setEncodedPassword(password64);
                        ViewUtils.runSafely(getActivity(), this::onLoginSuccess);
                    }, error -> ViewUtils.runSafely(getActivity(), () -> {
                        setLoadingState(false);
                        handleLoginError(error);
                    })
            );
        }
    }

    /**
     * Offline no server can check a login, so only the e-mail and the password or key of the
     * last login that the server accepted open the app.
     */
    private boolean isStoredLogin(String email, String secret) {
        // Both the e-mail and the encoded secret must equal the stored values; String.equals
        // returns false when the stored e-mail is null.
        return email.equals(App.getSettings().getEmail())
                && PasswordEncoder.encode(secret).equals(App.getSettings().getUserSettings().getPasswordHash());
    }

    public boolean isNetworkConnected() {
        ConnectivityManager connMgr = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network gives null, which counts as offline.
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    @Override
    public boolean shouldShowTitle() {
        return true;
    }

    @Override
    public boolean isNavigationRoot() {
        return true;
    }

    public void resetAppData() {
        new DatabaseHelper(getContext());

        // Cached data in DataHolder is cleared and the files directory is deleted, so nothing from
        // the previous account stays on the device.
        DataHolder.INSTANCE.clearAll();

        FileCacheUtils.deleteFileSafely(getActivity().getFilesDir());
    }

    /**
     * Starts {@link CompaniesFragment} for current user.
     */
    public void showCompany() {
        StashLog.info(screenTag, "Show Company");
        Intent intent = new Intent(getActivity(), TopBarActivity.class);
        intent.putExtra("targetFragment", CompaniesFragment.class);
        startActivity(intent);
    }

    /**
     * Makes {@link #logoView} invisible.
     */
    protected void hideLogo() {
        // The null check is needed because the keyboard listener can fire when no logo has been
        // found.
        if (logoView != null) logoView.setVisibility(View.GONE);
    }

    /**
     * Shows the logo in portrait and hides it in landscape orientation.
     */
    protected void showLogoIfPortrait() {
        if (logoView != null) {
            // Uses the stored configuration, which onConfigurationChanged keeps up to date.
            if (!isLandscape(configuration)) {
                logoView.setVisibility(View.VISIBLE);
            } else {
                logoView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        StashLog.debug("Login", "onActivityResult called");
        // parseActivityResult returns null for results that are not a scanner result; those go on
        // to super.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (result != null) {
            // Null contents means the scan was cancelled.
            if (result.getContents() == null) {
                Toast.makeText(getActivity(), "Cancelled", Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(getActivity(), "Scanned: " + result.getContents(), Toast.LENGTH_LONG).show();
                StashLog.debug("Login", "scanned: %s", result.getContents());
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Stored so that later orientation checks in the animator and the logo code see the new
        // orientation.
        this.configuration = newConfig;
        // On screens with a diagonal below 9.0, portrait fades the logos in, and landscape with an
        // open keyboard fades them out.
        if (ViewUtils.getScreenDiagonal(getActivity()) < 9.0) {
            if (isPortrait(newConfig)) hideLogos();
            else if (keyboardOpen && isLandscape(newConfig)) {
                showLogos();
            }
        }
        if ("wu_drive".equals("wu_drive")) {
            // Hide scanHint on landscape and show again on portrait.

            if (isLandscape(newConfig)) {
                // scanHint is hidden in landscape and shown in portrait.
                scanHint.setVisibility(View.GONE);
            } else if (isPortrait(newConfig)) {
                scanHint.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Activity activity = getActivity();
        if (activity != null) {
            if ("wu_drive".equals("wu_drive")) {
                // The window background is set in onCreate, before the view is inflated.
                activity.getWindow().setBackgroundDrawable(ContextCompat.getDrawable(activity, R.drawable.splash_screen_neutral));
            } else {
                activity.getWindow().setBackgroundDrawable(ContextCompat.getDrawable(activity, R.drawable.background_general));
            }
        }
    }

    /**
     * Depending on the activated login method the prepared layout will be used.
     *
     * @param inflater           from app
     * @param container          that contains relative layout elements.
     * @param savedInstanceState saves a snapshot of the fragment state.
     * @return a view that is prepared for log in depending on log in method.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The two literals are equal, so the QR layout is inflated.
        return "QR-CODE".equals("QR-CODE") ? inflater.inflate(R.layout.fragment_login_qr, container, false) : inflater.inflate(R.layout.fragment_login_email_password, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // unbind the service
        if ("wu_drive".equals("wu_drive")) {
            // This works even when nothing was bound, because unbindRemoteService catches the
            // exception that case throws.
            unbindRemoteService();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The camera preview is paused only when the permission is held; onResume mirrors this.
        if (barcodeView != null && PermissionUtils.hasCameraPermission(getActivity())) {
            barcodeView.pause();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 248: {
                // If request is cancelled, the result arrays are empty.
                boolean success = grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED;

                // On success a scan starts; otherwise a click on qrKeyOption is simulated, which,
                // while it shows the enter-key text, shrinks the viewfinder into manual key entry.
                if (success && barcodeView != null) {
                    barcodeView.decodeSingle(getScanCallback());
                } else if (qrKeyOption != null) {
                    qrKeyOption.performClick();
                }
                return;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (barcodeView != null && PermissionUtils.hasCameraPermission(getActivity())) {
            barcodeView.resume();
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Activity activity = getActivity();
        if (activity != null) {
            // ADJUST_RESIZE makes the window shrink for the keyboard, which the global layout
            // listener then measures.
            activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }

        // handler and configuration must exist before initQrLogin and the animation use them.
        handler = new Handler();
        if (configuration == null) configuration = getResources().getConfiguration();

        // aboutIcon must be set before initEmailLogin can use it.
        setupAboutButton();

        try {
            // A fixed JSON array of package and service-action pairs; any parse error is logged
            // and leaves remotePackages empty, so no service is bound.
            JSONArray appsJsonArray = new JSONArray("[    {        \"app_package\" : \"com.grupet.web.app\",        \"remote_service\" : \"com.untis.mobile.remoteservice.UntisMobileRemoteService\"    }    ]");
            for (int i = 0; i < appsJsonArray.length(); i++) {
                JSONObject appJsonObject = appsJsonArray.getJSONObject(i);
                String appPackage = appJsonObject.getString("app_package");
                String remoteService = appJsonObject.getString("remote_service");
                remoteServices.put(appPackage, remoteService);
            }
            // toArray fills the presized array with the map keys.
            remotePackages = new String[remoteServices.size()];
            remotePackages = remoteServices.keySet().toArray(remotePackages);
        } catch (Exception ex) {
            StashLog.error(getScreenName(), "onViewCreated", ex);
        }

        // The same constant comparison selects the QR setup; on Android M and later, the runtime
        // camera permission is requested right after it.
        if ("QR-CODE".equals("QR-CODE")) {
            initQrLogin(view);
            // request camera permission for mobile devices with M or higher
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if ("QR-CODE".equals("QR-CODE"))
                    PermissionUtils.requestCamera(getActivity());
            }
        } else {
            initEmailLogin(view);
        }

        // May open the companies screen at once when the settings ask for it.
        showCompanyIfNeeded();

        // Attached last, to the activity's container view.
        attachKeyboardListener(R.id.container);
    }

    ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder becomes a RemoteLoginService proxy, and login data is requested right
            // away.
            remoteService = RemoteLoginService.Stub.asInterface(service);
            StashLog.debug("Login", "onServiceConnected");
            signInWithRemoteServices();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Cleared so that later calls see no connection.
            remoteService = null;
            StashLog.debug("Login", "onServiceDisconnected");
        }
    };
}
