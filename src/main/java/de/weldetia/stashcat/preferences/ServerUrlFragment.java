package de.weldetia.stashcat.preferences;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.Toast;

import de.weldetia.stashcat.R;
import de.weldetia.stashcat.activities.TopBarActivity;
import de.weldetia.stashcat.controller.LogoutHandler;
import de.weldetia.stashcat.customs.PrefixEditText;
import de.weldetia.stashcat.base.BaseFragment;
import de.weldetia.stashcat.globals.App;
import de.weldetia.stashcat.interfaces.ValueCallback;
import de.weldetia.stashcat.tasks.UrlPingTask;
import de.weldetia.stashcat.utils.ApiProvider;
import de.weldetia.stashcat.utils.ViewUtils;
import de.weldetia.stashcat_api.ApiSettings;
import de.weldetia.stashcat_api.network.ApiRequestTask;
import de.weldetia.stashcat_api.utils.CertificateUtils;
import de.heinkingmedia.stashcat.stashlog.StashLog;

/**
 * Fragment for server url selection.
 */
public class ServerUrlFragment extends BaseFragment {

    final String apiPrefix = "https://api.";
    /**
     * Result of checkApiUrl, delivered on the main thread about 500 ms after the status answer;
     * onSuccess receives the URL that was checked, not an address sent by the server.
     */
    private interface UrlCheckCallback {
        void onSuccess(String baseUrl);

        void onFailure();
    }

    /**
     * Scheme prepended to the advanced API field's text when it is checked; the stored
     * advancedApiUrl keeps the text without it.
     */
    private final String httpsPrefix = "https://";

    /**
     * Created in onViewCreated, so the delayed toggles it posts run on the thread that set up the
     * view.
     */
    private Handler handler;

    /**
     * Set by the host text watcher: true while the host text matches Patterns.WEB_URL, and apply
     * only verifies the simple host when it is true.
     */
    private boolean hostValid;
    /**
     * True only after a successful check of the current advanced API text; any edit of that field
     * resets it, and apply saves the advanced settings only while it is true.
     */
    private boolean apiUrlValid;
    private PrefixEditText hostEditText;

    private LinearLayout advancedSettingsLayout;
    private LinearLayout proxySettingsLayout;
    private Switch advancedSwitch;
    private Switch proxySwitch;
    private EditText advancedApiEdit;
    private EditText advancedPushEdit;

    private EditText proxyHostEdit;
    private EditText proxyPortEdit;
    private EditText proxyUserEdit;
    private EditText proxyPasswordEdit;

    private ImageView apiCheckIcon;
    private ImageView pushCheckIcon;

    private EditText urlEditText;

    private Animation rotationAnimation;

    /**
     * advancedApiUrl holds the checked API text without scheme, or null after a failed check;
     * advancedPushUrl is filled only when saving.
     */
    private String advancedApiUrl, advancedPushUrl;
    /**
     * These listeners and the filter are built lazily by their getters and then reused, so one
     * instance can be attached to several views.
     */
    private CompoundButton.OnCheckedChangeListener onAdvancedCheckedListener;
    private TextWatcher hostTextWatcher;
    private TextWatcher advancedTextWatcher;
    private InputFilter noWhitespaceFilter;
    private View.OnClickListener checkClickListener;

    /**
     * Apply action from the options menu; an icon alpha of 76 out of 255 (about 30 percent) marks
     * the input as not ready, 255 as ready. It is null until onCreateOptionsMenu runs, which is
     * why the text watchers check for null.
     */
    private MenuItem applyMenuItem;

    /**
     * Builds the host hint by dropping a leading "api.", which the field already shows as its
     * prefix, and colors the rest; "api.example.org" becomes "example.org", and text without that
     * start is kept whole.
     */
    private Spanned buildHostSpan(String hostName) {
        if (hostName.startsWith("api.")) {
            hostName = hostName.split("api.")[1];
        }
        SpannableString hostSpan = new SpannableString(hostName);
        hostSpan.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.background_link_share)), 0, hostName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return hostSpan;
    }

    /**
     * Checks the status of url and reports on the main thread after 500 ms: a green check mark on
     * success, or a red cross that turns back into a clickable sync icon after 2000 more ms. A
     * null url starts no request and calls neither callback method.
     */
    private void checkApiUrl(final String url,
                             final ImageView icon,
                             UrlCheckCallback callback) {
        if (url != null) {
            // Shared failure path, used both for request errors and for a status that is not ok,
            // so the icon and callback behave the same in both cases.
            ApiRequestTask.ApiResultCallback onError = error -> {
                final Handler h = new Handler(Looper.getMainLooper());
                h.postDelayed(() -> {
                    // The user may have left the screen while the check ran.
                    if (!isAdded()) return;
                    Toast.makeText(getContext(), getString(R.string.toast_url_not_detected), Toast.LENGTH_SHORT).show();
                    icon.setImageDrawable(VectorDrawableCompat.create(getResources(), R.drawable.ic_close_white_24px, null));
                    icon.setColorFilter(ContextCompat.getColor(getContext(), R.color.state_danger));
                    icon.setVisibility(View.VISIBLE);
                    callback.onFailure();
                    // Clicks stay blocked while the cross is shown and are allowed again when the
                    // sync icon returns.
                    icon.setClickable(false);

                    // Reuses the same main-thread handler, so the reset comes 2500 ms in total
                    // after the failure arrives.
                    h.postDelayed(() -> {
                        if (!isAdded()) return;
                        icon.setImageDrawable(VectorDrawableCompat.create(getResources(), R.drawable.ic_sync_white_24px, null));
                        icon.setColorFilter(ContextCompat.getColor(getContext(), R.color.background_link_share));
                        icon.setClickable(true);
                    }, 2000);
                }, 500);
            };
            // checkStatus hands back a boolean for whether the status is ok; the lambda parameter
            // carries that flag, not a URL.
            apiClient.checkStatus(url, baseUrl -> {
                // A status other than ok is shown as the failure it is.
                if (!baseUrl) {
                    onError.onResult(null);
                    return;
                }
                // Success waits the same 500 ms as failure before the icon changes.
                Handler h = new Handler(Looper.getMainLooper());
                h.postDelayed(() -> {
                    if (!isAdded()) return;
                    icon.setImageDrawable(VectorDrawableCompat.create(getResources(), R.drawable.ic_done_white_24px, null));
                    icon.setColorFilter(ContextCompat.getColor(getContext(), R.color.state_ok));
                    icon.setVisibility(View.VISIBLE);
                    // Passes back the full checked URL, scheme included.
                    callback.onSuccess(url);
                }, 500);
            }, onError);
        }
    }

    /**
     * Checks url and, when its status is ok, stores the host field's text as the endpoint, adds it
     * to the trusted domains, takes a fresh client from ApiProvider and logs the user out.
     */
    private void verifyServerUrl(final String url) {
        StashLog.debug(screenTag, "checking URL " + url);
        // uh is true when the server reports an ok status; the toast and the storing run through
        // ViewUtils.runSafely with the activity, while the client swap and logout below run
        // directly in this callback.
        apiClient.checkStatus(url, uh -> {
            // Any other status is reported as not detected, and nothing is stored.
            ViewUtils.runSafely(getActivity(), () -> {
                Toast.makeText(getContext(), getString(uh ? R.string.toast_url_detected : R.string.toast_url_not_detected), Toast.LENGTH_SHORT).show();
                if (!uh) return;
                final String newUrl = hostEditText.getText().toString();
                StashLog.debug(screenTag, "Setting endpoint URL: " + newUrl);
                App.getFileCache().setEndpointUrl(newUrl);
                CertificateUtils.applyTrustedDomains(CertificateUtils.getTrustedDomains(), newUrl);
            });
            if (uh) {
                apiClient = ApiProvider.getApiClient();
                LogoutHandler lh = new LogoutHandler(getActivity());
                lh.logout();
                StashLog.info("UrlCheck", "Bestanden");
            } else {
                StashLog.info("UrlCheck", "fail!");
            }
        }, error -> {
            ViewUtils.runSafely(getActivity(), () -> {
                Toast.makeText(getContext(), getString(R.string.toast_url_not_detected), Toast.LENGTH_SHORT).show();
            });
        });


    }

    /**
     * Sets up the ping tool: the URL field starts with a fixed address, the socket field shows the
     * current push host from ApiSettings, and the check button pings whatever the URL field holds
     * at the moment of the click.
     */
    private void initUrlFields(View targetView) {
        urlEditText = targetView.findViewById(R.id.et_url);
        urlEditText.setText("https://www.google.de");

        Button check_url = targetView.findViewById(R.id.button_check);
        EditText et_socket = targetView.findViewById(R.id.et_socket);
        et_socket.setText(ApiSettings.getPushHost());
        Button btn_socket_connect = targetView.findViewById(R.id.btn_socket_connect);
        Button btn_socket_disconnect = targetView.findViewById(R.id.btn_socket_disconnect);

        check_url.setOnClickListener(v -> {
            String url = urlEditText.getText().toString();
            testConnection(url);
        });
    }

    /**
     * Pings url on AsyncTask's shared thread pool, off the UI thread; the callback shows the url
     * and the response it received in a long toast.
     */
    private void testConnection(String url) {
        UrlPingTask pingTask = new UrlPingTask(url, new ValueCallback() {
            @Override
            public void accept(Object response) {
                Toast.makeText(getContext(), "Response for " + url + "\n\nCode: " + response, Toast.LENGTH_LONG).show();
            }
        });
        pingTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Shows or hides the advanced block after 250 ms and persists the choice at once, so apply
     * takes the advanced path; the simple host field is disabled while advanced mode is on.
     */
    private void toggleAdvancedSettings(final boolean motion) {
        Runnable runnable;
        if (motion) {
            runnable = () -> advancedSettingsLayout.setVisibility(View.VISIBLE);
        } else {
            runnable = () -> advancedSettingsLayout.setVisibility(View.GONE);
        }
        handler.postDelayed(runnable, 250);

        App.getFileCache().setAdvancedEnabled(motion);
        hostEditText.setEnabled(!motion);
    }

    /**
     * Opens or closes the proxy block after the same 250 ms delay; unlike the advanced toggle it
     * persists nothing.
     */
    private void toggleProxySettings(boolean motion) {
        Runnable runnable;
        if (motion) {
            runnable = () -> ViewUtils.expandLayout(getActivity(), proxySettingsLayout);
        } else {
            runnable = () -> ViewUtils.collapseLayout(getActivity(), proxySettingsLayout);
        }
        handler.postDelayed(runnable, 250);
    }

    /**
     * One listener serves both switches and tells them apart by identity; any other button is
     * ignored.
     */
    private CompoundButton.OnCheckedChangeListener getAdvancedCheckedListener() {
        if (onAdvancedCheckedListener == null) {
            onAdvancedCheckedListener = (compoundButton, b) -> {
                if (compoundButton == advancedSwitch) {
                    toggleAdvancedSettings(b);
                } else if (compoundButton == proxySwitch) {
                    toggleProxySettings(b);
                }
            };
        }

        return onAdvancedCheckedListener;
    }

    /**
     * Runs a check only for the API icon, and only when its field is not empty and not already
     * verified, so a second tap after a success does nothing.
     */
    private View.OnClickListener getCheckClickListener() {
        if (checkClickListener == null) {
            checkClickListener = view -> {
                if (view == apiCheckIcon && advancedApiEdit.getText().toString().length() > 0 && !apiUrlValid) {
                    apiCheckIcon.startAnimation(rotationAnimation);
                    checkApiUrl(httpsPrefix + advancedApiEdit.getText().toString(), apiCheckIcon, new UrlCheckCallback() {
                        @Override
                        public void onSuccess(String baseUrl) {
                            // Keeps the field text without scheme; saveAdvancedSettings stores
                            // this value.
                            advancedApiUrl = advancedApiEdit.getText().toString();
                            apiUrlValid = true;
                            applyMenuItem.getIcon().setAlpha(255);
                            apiCheckIcon.clearAnimation();
                        }

                        @Override
                        public void onFailure() {
                            applyMenuItem.getIcon().setAlpha(76);
                            // Clearing advancedApiUrl and setting apiUrlValid to false keeps apply
                            // from saving an address that failed.
                            advancedApiUrl = null;
                            apiUrlValid = false;
                            apiCheckIcon.clearAnimation();
                        }
                    });
                }
            };
        }

        return checkClickListener;
    }

    /**
     * Validates the host after every edit with Patterns.WEB_URL and flips hostValid and the apply
     * icon's alpha together; an empty field, for example, does not match and dims apply.
     */
    private TextWatcher getHostTextWatcher() {
        if (hostTextWatcher == null) {
            hostTextWatcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void afterTextChanged(Editable editable) {
                    String newHost = editable.toString();
                    if (Patterns.WEB_URL.matcher(newHost).matches()) {
                        if (applyMenuItem != null) applyMenuItem.getIcon().setAlpha(255);
                        hostValid = true;
                    } else {
                        if (applyMenuItem != null) applyMenuItem.getIcon().setAlpha(76);
                        hostValid = false;
                    }
                }
            };
        }

        return hostTextWatcher;
    }

    /**
     * Any edit in the advanced API field returns the icon to its sync state, drops the earlier
     * check and dims apply, so a changed address must be checked again; the icon stays hidden
     * while the field is empty.
     */
    private TextWatcher getAdvancedTextWatcher() {
        if (advancedTextWatcher == null) {
            advancedTextWatcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    if (apiCheckIcon.getDrawable() != VectorDrawableCompat.create(getResources(), R.drawable.ic_sync_white_24px, null)) {
                        apiCheckIcon.setImageDrawable(VectorDrawableCompat.create(getResources(), R.drawable.ic_sync_white_24px, null));
                        apiCheckIcon.setColorFilter(ContextCompat.getColor(getContext(), R.color.background_link_share));
                        if (applyMenuItem != null) applyMenuItem.getIcon().setAlpha(76);
                        apiUrlValid = false;
                        if (charSequence.length() > 0) {
                            apiCheckIcon.setVisibility(View.VISIBLE);
                        } else {
                            apiCheckIcon.setVisibility(View.INVISIBLE);
                        }
                    }
                }

                @Override
                public void afterTextChanged(Editable editable) {
                }
            };
        }

        return advancedTextWatcher;
    }

    /**
     * Rejects an insertion as a whole if it contains any whitespace: returning "" drops the new
     * text, returning null keeps it unchanged. Pasting "a b" inserts nothing, while "ab" passes.
     */
    private InputFilter getWhitespaceFilter() {
        if (noWhitespaceFilter == null) {
            noWhitespaceFilter = (charSequence, start, end, spanned, dstart, dend) -> {
                for (int i = start; i < end; i++) {
                    if (Character.isWhitespace(charSequence.charAt(i))) {
                        return "";
                    }
                }
                return null;
            };
        }

        return noWhitespaceFilter;
    }

    /**
     * Stores the checked API address, then the push address: a non-empty push field is saved,
     * while an empty one leaves the stored value in place and reuses it. Both addresses join the
     * trusted domains before a new client is taken and the user is logged out.
     */
    private void saveAdvancedSettings() {
        App.getFileCache().setAdvancedApiIp(advancedApiUrl);

        if (advancedPushEdit.getText().toString().length() > 0) {
            advancedPushUrl = advancedPushEdit.getText().toString();
            App.getFileCache().setAdvancedPushIp(advancedPushUrl);
        } else {
            advancedPushUrl = App.getFileCache().getAdvancedPushIp();
        }

        StashLog.debug(screenTag, "advanced API IP set to " + advancedApiUrl);
        StashLog.debug(screenTag, "advanced Push IP set to " + advancedPushUrl);
        CertificateUtils.applyTrustedDomains(CertificateUtils.getTrustedDomains(), advancedApiUrl);
        CertificateUtils.applyTrustedDomains(CertificateUtils.getTrustedDomains(), advancedPushUrl);
        apiClient = ApiProvider.getApiClient();
        LogoutHandler lh = new LogoutHandler(getActivity());
        lh.logout();
    }

    /**
     * Clears any items already in the menu, then starts apply dimmed until a watcher or a check
     * brightens it.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        inflater.inflate(R.menu.menu_create_chan, menu);
        applyMenuItem = menu.findItem(R.id.action_apply);
        applyMenuItem.getIcon().setAlpha(76);
        applyMenuItem.setOnMenuItemClickListener(menuItem -> {
            // The persisted advanced flag, which the switch sets, decides which input is applied;
            // invalid input makes the tap do nothing.
            if (!App.getFileCache().isAdvancedEnabled()) {
                if (hostValid) {
                    verifyServerUrl(apiPrefix + hostEditText.getText().toString());
                }
            } else {
                if (apiUrlValid) {
                    saveAdvancedSettings();
                }
            }
            // Returning true consumes the click whether or not anything was applied.
            return true;
        });

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_config_server_url, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Any exception during setup is only logged, which can leave the screen partly set up.
        try {
            setHasOptionsMenu(true);


            // Every view field below is bound only when the activity has an action bar; without
            // one they stay null and no listener is attached.
            ActionBar actionBar = ((TopBarActivity)getActivity()).getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setTitle(getText(R.string.server_url));
                actionBar.setDisplayShowCustomEnabled(false);

                handler = new Handler();
                hostEditText = view.findViewById(R.id.host);
                advancedSwitch = view.findViewById(R.id.switch_advanced_url_settings);
                advancedSettingsLayout = view.findViewById(R.id.ll_advanced_settings);
                advancedApiEdit = view.findViewById(R.id.editText_advanced_api);
                advancedPushEdit = view.findViewById(R.id.editText_advanced_push);
                apiCheckIcon = view.findViewById(R.id.iv_api_ip_check);
                pushCheckIcon = view.findViewById(R.id.iv_push_ip_check);
                proxySwitch = view.findViewById(R.id.switch_proxy_settings);
                proxySettingsLayout = view.findViewById(R.id.ll_proxy_settings);
                proxyHostEdit = view.findViewById(R.id.et_proxy_host);
                proxyPortEdit = view.findViewById(R.id.et_proxy_port);
                proxyUserEdit = view.findViewById(R.id.et_proxy_user);
                proxyPasswordEdit = view.findViewById(R.id.et_proxy_password);

                // set up the simple tab
                hostEditText.setPrefix(apiPrefix);
                hostEditText.setPrefixTextColor(ContextCompat.getColor(getContext(), R.color.lightGray));
                // The hint shows the stored endpoint without its "api." start, in link color.
                hostEditText.setHint(buildHostSpan(App.getFileCache().getEndpointUrl()));
                hostEditText.setFilters(new InputFilter[]{getWhitespaceFilter()});
                hostEditText.addTextChangedListener(getHostTextWatcher());

                // set up the advanced tab
                advancedSettingsLayout.setVisibility(View.GONE);
                // The listener is attached before the saved state is applied, so a stored advanced
                // mode that differs from the layout's default runs toggleAdvancedSettings at once;
                // this relies on hostEditText being bound above.
                advancedSwitch.setOnCheckedChangeListener(getAdvancedCheckedListener());
                advancedSwitch.setChecked(App.getFileCache().isAdvancedEnabled());
                advancedApiEdit.setHint(App.getFileCache().getAdvancedApiIp());
                advancedApiEdit.addTextChangedListener(getAdvancedTextWatcher());
                advancedApiEdit.setFilters(new InputFilter[]{getWhitespaceFilter()});
                advancedPushEdit.setHint(App.getFileCache().getAdvancedPushIp());
                advancedPushEdit.setFilters(new InputFilter[]{getWhitespaceFilter()});

                rotationAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.rotation);
                apiCheckIcon.setOnClickListener(getCheckClickListener());
                // Both check icons stay hidden until their field has text.
                apiCheckIcon.setVisibility(View.INVISIBLE);
                pushCheckIcon.setOnClickListener(getCheckClickListener());
                pushCheckIcon.setVisibility(View.INVISIBLE);

                initUrlFields(view);

            }
        } catch (Exception e) {
            StashLog.error(screenTag, "API URL fragment onViewCreated crash");
        }
    }
}
