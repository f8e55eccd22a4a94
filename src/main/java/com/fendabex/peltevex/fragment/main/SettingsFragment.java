/*
 * Drives the gateway settings screen: the user finds a gateway by discovery, by typing it or by
 * quick id lookup, tests it, saves host, port and API key to shared preferences, and reloads the
 * server configuration. Each action shows a progress dialog, does its work on a worker thread or
 * in discovery callbacks, and reports through actionFinishedHandler. The Message's arg2 names the
 * action, arg1 holds Statics.SUCCESS or Statics.ERROR, and obj holds optional text. The handler
 * dismisses the dialog and updates the views. Discovery tries NSD first and then DNS, storing any
 * found host and port in prefs before it posts.
 */
package com.fendabex.peltevex.fragment.main;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.Formatter;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.peltevex.mobilegateway.connectivity.result.XmlResultParseException;
import com.peltevex.mobilegateway.zeroconf.ServiceDiscovery;
import com.peltevex.mobilegateway.zeroconf.ServiceDiscoveryDelegate;
import com.fendabex.peltevex.R;
import com.fendabex.peltevex.Settings;
import com.fendabex.peltevex.activity.CommonActivityKt;
import com.fendabex.peltevex.activity.MainActivity;
import com.fendabex.peltevex.cloudapi.result.XmlCloudApiResult;
import com.fendabex.peltevex.event.EventHandler;
import com.fendabex.peltevex.event.IServerConfigChangedListener;
import com.fendabex.peltevex.factory.CloudApiClientFactory;
import com.fendabex.peltevex.factory.GatewayClientFactory;
import com.fendabex.peltevex.factory.WelneTraFactory;
import com.fendabex.peltevex.factory.ResourceManagerFactory;
import com.fendabex.peltevex.util.AlertHelper;
import com.fendabex.peltevex.util.DnsDiscoverer;
import com.fendabex.peltevex.util.NsdDiscoverer;
import com.fendabex.peltevex.util.ResourceManager;
import com.fendabex.peltevex.util.ServerConfigRetrieverCore;
import com.fendabex.peltevex.util.Statics;

import java.io.IOException;

import kotlin.Unit;

import net.openid.appauth.AuthorizationServiceConfiguration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SettingsFragment extends Fragment
        implements IServerConfigChangedListener, ServiceDiscoveryDelegate {

    final Logger log = LoggerFactory.getLogger(getClass());

    private SharedPreferences prefs;

    /**
     * Acquired in setUpMulticastProcessing; released and set back to null by
     * stopMulticastProcessing once discovery finds a gateway or stops.
     */
    WifiManager.MulticastLock lock;
    private ProgressDialog progressDialog;

    private Button discoverBtn;
    private Button testConnBtn;
    private Button saveBtn;
    private Button reloadConfigBtn;

    private EditText hostTextField;

    private EditText apiKeyTextField;

    private Button quickIdBtn;
    /**
     * These codes travel in Message.arg2. ServiceDiscoveryRunnable also writes actionDiscover.
     */
    final int actionDiscover = 10;
    private final int actionTest = 11;
    private final int actionServerConfig = 12;
    private final int actionQuickId = 13;

    /**
     * Reset on each discover click and set by either discovery callback before it posts; the
     * handler uses it to choose between showing the stored gateway and the not-found alert.
     */
    private boolean serviceDiscovered = false;
    /**
     * One discover click can post several discover messages (NSD stop, then the DNS outcome), so
     * this keeps the not-found alert to once per click.
     */
    private boolean discoverAlertDisplayed = false;

    /**
     * Central result dispatcher: worker threads and discovery callbacks post Messages with
     * sendMessage, and this callback runs them on the handler's looper, where touching views is
     * allowed. Returning true marks each message as handled.
     */
    final Handler actionFinishedHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {

            // Every action opens a progress dialog before it starts its work, so each result
            // closes it first, whatever the outcome.
            progressDialog.dismiss();

            boolean success = msg.arg1 == Statics.SUCCESS;
            String resultMsg = (String) msg.obj;
            if (success) {
                if (msg.arg2 == actionDiscover) {
                    if (serviceDiscovered) {
                        log.debug("Updating UI...");
                        // The host and port are read back from the prefs the discovery callback
                        // just wrote, with 9444 when no port is stored; e.g. host gw.local and
                        // port 8443 give "gw.local:8443", which parseGatewayConnect splits again
                        // on test or save.
                        hostTextField.setText(
                                String.format(
                                        "%s:%s",
                                        prefs.getString("PREFS_GATEWAY_HOST", ""),
                                        prefs.getInt(
                                                "PREFS_GATEWAY_PORT",
                                                9444
                                        )
                                )
                        );

                        Toast toast = Toast.makeText(
                                getActivity(),
                                getString(R.string.info_gw_discover_ok),
                                Toast.LENGTH_SHORT
                        );
                        toast.setGravity(
                                Gravity.TOP,
                                toast.getXOffset(),
                                toast.getYOffset()
                        );
                        toast.show();

                        // Refreshes button visibility for the new host text; this also hides Save
                        // until a test passes.
                        updateUI();
                    } else {
                        // Later discover messages from the same click skip the alert once it has
                        // been shown.
                        if(!discoverAlertDisplayed){
                            discoverAlertDisplayed = true;
                            AlertDialog alert = AlertHelper.newAlertDialog(
                                getActivity(),
                                "",
                                    getString(R.string.info_gw_discover_nok),
                                    getString(R.string.misc_ok)
                            );
                            alert.show();
                        }
                    }
                } else if (msg.arg2 == actionTest) {
                        Toast toast = Toast.makeText(getActivity(), getString(R.string.info_gw_test_ok), Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.TOP, toast.getXOffset(), toast.getYOffset());
                        toast.show();

                        // Save appears only after a successful test; any later updateUI call hides
                        // it again.
                        saveBtn.setVisibility(View.VISIBLE);
                } else if (msg.arg2 == actionQuickId) {
                    try {
                        // The quick id worker stored the lookup result in the ResourceManager
                        // before posting success, so host and port are read from there rather than
                        // from msg.obj.
                        ResourceManager resourceManager = ResourceManagerFactory.get();
                        hostTextField.setText(
                                String.format(
                                        "%s:%s",
                                        resourceManager.getGatewayHost(),
                                        resourceManager.getGatewayPort()
                                )
                        );
                    } catch (Exception e) {
                        log.error(e.getMessage(), e);
                        AlertDialog alert = AlertHelper.newAlertDialog(
                                getActivity(),
                                "",
                                e.getMessage(),
                                getString(R.string.misc_ok)
                        );
                        alert.show();
                    }
                } else if (msg.arg2 == actionServerConfig) {
                    // Listeners registered through registerServerChangedListener, as newInstance
                    // does for this fragment, get onServerConfigChanged and so refresh their
                    // views; the pager then moves to the login page.
                    EventHandler.get().fireServerConfigChanged();
                    EventHandler.get().firePageChange(AccountLoginFragment.POSITION);
                }
            } else {
                // Generic failure path for every action, including a discover that failed with an
                // error.
                AlertDialog alert = AlertHelper.newAlertDialog(
                        getActivity(),
                        "",
                        resultMsg,
                        getString(R.string.misc_ok)
                );
                alert.show();
            }
            return true;
        }
    });

    public static SettingsFragment newInstance() {

        SettingsFragment fragment = new SettingsFragment();
        // Registration happens here and not in a lifecycle method, so only fragments made through
        // this factory hear about server config changes.
        EventHandler.get().registerServerChangedListener(fragment);
        return fragment;
    }

    /**
     * @see Fragment#setUserVisibleHint(boolean)
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            log.debug("visible");
        } else {
            log.debug("invisible");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the container adds the returned view itself.
        View view = inflater.inflate(R.layout.fragment_settings, container, false);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);
        log.debug("onViewCreated");

        // Prefs must be loaded before the listeners below or updateUI read them.
        prefs = Statics.getPrefs(getActivity());

        apiKeyTextField = (EditText) view.findViewById(R.id.gatewayApiKeyTextField);
        apiKeyTextField.setText(Statics.getPrefsApiKey(prefs));

        hostTextField = (EditText) view.findViewById(R.id.gatewayHostTextField);
        // The watcher is added before testConnBtn is assigned, and the setText below fires it,
        // hence the null check inside.
        hostTextField.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (testConnBtn != null) {
                    testConnBtn.setVisibility(s.length() == 0 ? View.INVISIBLE : View.VISIBLE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void afterTextChanged(Editable s) {}
        });
        // Prefills the field as host:port only when gateway details were stored earlier.
        if (Statics.hasGatewayDetails(prefs)) {
            hostTextField.setText(
                    String.format(
                            "%s:%s",
                            Statics.getPrefsGatewayHost(prefs),
                            Statics.getPrefsGatewayPort(prefs)
                    )
            );
        }
        discoverBtn = (Button) view.findViewById(R.id.discoverButton);
        discoverBtn.setOnClickListener(new View.OnClickListener() {

            /*
             * (non-Javadoc)
             * 
             * @see android.view.View.OnClickListener#onClick(android.view. View)
             */
            @Override
            public void onClick(View v) {
                log.debug(
                        "discover on click."
                );
                // Clears the flags from any earlier run so that this click's outcome decides what
                // the handler shows.
                serviceDiscovered = false;
                discoverAlertDisplayed = false;
                // Indeterminate and not cancelable (last argument false), so the dialog stays
                // until the handler dismisses it.
                progressDialog = ProgressDialog.show(
                        getActivity(),
                        "",
                        getString(R.string.progress_gw_discover_action),
                        true,
                        false
                );
                // NSD is tried first; both a stop and an error fall through to
                // serviceDiscoveryStopped, which tries DNS next. A hit is routed into the
                // delegate's serviceDiscovered with a null source.
                new NsdDiscoverer(getActivity()) {
                    @Override
                    protected void onServiceDiscoveryStopped() {
                        log.debug("Service discovery stopped!");
                        serviceDiscoveryStopped(null);
                    }

                    @Override
                    protected void onServiceDiscoverError(String errMsg) {
                        log.error(errMsg);
                        serviceDiscoveryStopped(null);
                    }

                    @Override
                    protected void onServiceDiscovered(String serviceName, String hostName, String ipAddress, int port) {
                        log.debug("Service discovered!");
                        serviceDiscovered(null, getSERVICE_TYPE(), serviceName, hostName, ipAddress, port);
                    }
                }.startDiscover();
            }
        });

        quickIdBtn = (Button) view.findViewById(R.id.quickIdButton);
        quickIdBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                log.debug(
                        "quickid on click."
                );

                // The OK handler reads the entered quick id from this buffer, which is handed to
                // the dialog helper.
                final StringBuffer quickIdInput = new StringBuffer();
                final AlertDialog alert = AlertHelper.newTextFieldAlertDialog(
                        getActivity(),
                        getString(R.string.button_quickid_title),
                        getString(R.string.dialog_quickid_title),
                        getString(R.string.misc_ok),
                        getString(R.string.misc_cancel),
                        quickIdInput,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // An empty entry closes the dialog without starting a lookup or
                                // showing progress.
                                if (quickIdInput.length() > 0) {
                                    progressDialog = ProgressDialog.show(
                                            getActivity(),
                                            "",
                                            getString(R.string.progress_quickid_retrieve_action),
                                            true,
                                            false
                                    );

                                    // The cloud lookup runs off the UI thread, and its result
                                    // returns only through actionFinishedHandler.
                                    new Thread(
                                            new Runnable() {
                                                @Override
                                                public void run() {
                                                    Message message = new Message();
                                                    message.arg2 = actionQuickId;
                                                    try {
                                                        XmlCloudApiResult quickIdResult = CloudApiClientFactory.newClient().getQuickId(quickIdInput.toString());
                                                        // On success the result and its image are stored and
                                                        // synced to prefs before the message is posted, so
                                                        // the handler reads the new host and port.
                                                        if (quickIdResult.isSuccess()) {
                                                            message.arg1 = Statics.SUCCESS;
                                                            message.obj = quickIdResult.toString();

                                                            ResourceManager resourceManager = ResourceManagerFactory.get();
                                                            resourceManager.storeQuickIdResult(quickIdResult);
                                                            resourceManager.storeQuickIdImageFromResult(quickIdResult);
                                                            resourceManager.syncWithSharedPrefs();
                                                        } else {
                                                            message.arg1 = Statics.ERROR;
                                                            message.obj = quickIdResult.getErrorMessage();
                                                        }
                                                    } catch (Exception e) {
                                                        log.error(e.getMessage(), e);
                                                        message.arg1 = Statics.ERROR;
                                                        message.obj = e.getMessage();
                                                    } finally {
                                                        // Posting in finally means that even an unexpected
                                                        // exception reaches the handler, which dismisses the
                                                        // progress dialog.
                                                        actionFinishedHandler.sendMessage(message);
                                                    }
                                                }
                                            }
                                    ).start();
                                }
                            }
                        }
                );
                alert.show();
            }

        });

        testConnBtn = (Button) view.findViewById(R.id.testConnectionButton);
        testConnBtn.setOnClickListener(new View.OnClickListener() {

            /*
             * (non-Javadoc)
             *
             * @see android.view.View.OnClickListener#onClick(android.view. View)
             */
            @Override
            public void onClick(View v) {
                log.debug(
                        "test on click."
                );
                // The port falls back to 9444 when it is missing or not a number; see
                // parseGatewayConnect.
                Pair<String, Integer> hostPort = parseGatewayConnect(
                        hostTextField.getText().toString()
                );
                final String gwHost = hostPort.first;
                final int gwPort = hostPort.second.intValue();

                String apiKey = apiKeyTextField.getText().toString();
                // The test uses a fixed default key when the field is empty; saveSettings instead
                // removes the stored key.
                if (apiKey.isEmpty()) {
                    apiKey = "00000000-0000-0000-0000-000000000000";
                }
                progressDialog = ProgressDialog.show(
                        getActivity(),
                        "",
                        getString(R.string.progress_gw_test_action),
                        true,
                        false
                );
                // Copied into a final local so the worker lambda can capture it, since apiKey is
                // reassigned above.
                final String apiKeyOrDefault = apiKey;
                new Thread(
                        new Runnable() {
                            @Override
                            public void run() {
                                Message message = new Message();
                                message.arg2 = actionTest;
                                try {
                                    // Success here means the call returned without throwing; the
                                    // handler then shows the OK toast and reveals Save.
                                    GatewayClientFactory.resolveAndSaveClientVersion(gwHost, gwPort, apiKeyOrDefault, prefs);
                                    message.arg1 = Statics.SUCCESS;
                                } catch (IOException e) {
                                    log.error(e.getMessage(), e);
                                    message.arg1 = Statics.ERROR;
                                    message.obj = getString(R.string.alert_gw_test_parse_error);
                                } catch (Exception e) {
                                    log.error(e.getMessage(), e);
                                    message.arg1 = Statics.ERROR;
                                    message.obj = e.getMessage();
                                } finally {
                                    actionFinishedHandler.sendMessage(message);
                                }
                            }
                        }
                ).start();
            }
        });
        saveBtn = (Button) view.findViewById(R.id.saveButton);
        saveBtn.setOnClickListener(new View.OnClickListener() {

            /*
             * (non-Javadoc)
             *
             * @see android.view.View.OnClickListener#onClick(android.view. View)
             */
            @Override
            public void onClick(View v) {
                log.debug(
                        "save on click."
                );
                boolean isLoggedIn;
                try {
                    // Short-circuits, so the registration and OAuth checks run only for an auth
                    // release config; a parse or state failure in these checks counts as not
                    // logged in.
                    isLoggedIn = Settings.get().isAuthReleaseConfig() &&
                            Statics.hasValidRegistration(prefs) &&
                            Statics.isOAuthSupported(Settings.get(), prefs);
                } catch (XmlResultParseException | IllegalStateException e) {
                    log.debug("Could not load info about authenticated user: " + e.getMessage());
                    isLoggedIn = false;
                }

                // A logged-in user must confirm a logout before saving; on any button other than
                // positive nothing is saved or changed.
                if (isLoggedIn) {
                    AlertDialog alert = AlertHelper.newAlertDialog(
                            getActivity(),
                            null,
                            getString(
                                    R.string.alert_logout_pre_settings_save
                            ),
                            getString(
                                    R.string.button_logout_title
                            ),
                            getString(
                                    R.string.misc_cancel
                            ),
                            (dialog, which) -> {
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    log.debug(
                                            "logout oauth on click"
                                    );

                                    AuthorizationServiceConfiguration authoritzationServiceConfig = Settings
                                            .get()
                                            .getAuthorizationServiceConfiguration();

                                    // Logout needs the OAuth service metadata; without it the
                                    // error is logged and the save still goes ahead.
                                    if (authoritzationServiceConfig != null) {
                                        ((MainActivity) getActivity()).getInteractiveOAuthService().doLogOut(authoritzationServiceConfig);
                                    } else {
                                        log.error("OAuth metadata is not set, this should not happen (https://shorturl.at/EGK49)");
                                    }

                                    saveSettings();
                                }
                            }
                    );

                    alert.show();
                } else {
                    saveSettings();
                }
            }

            // Writes the gateway from the current field text, clears the login state and username,
            // confirms with a toast and then reloads the server config from the new gateway.
            private void saveSettings() {
                Pair<String, Integer> hostPort = parseGatewayConnect(
                        hostTextField.getText().toString()
                );
                String gwHost = hostPort.first;
                int gwPort = hostPort.second.intValue();

                String apiKey = apiKeyTextField.getText().toString();

                // Login state is reset and the stored username is blanked on every save, whether
                // or not the gateway changed.
                Statics.resetLogin(prefs);

                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("PREFS_GATEWAY_HOST", gwHost);
                editor.putInt("PREFS_GATEWAY_PORT", gwPort);
                // An empty key field deletes the stored key rather than storing an empty string.
                if (apiKey.isEmpty()) {
                    editor.remove("PREFS_APIKEY");
                } else {
                    editor.putString("PREFS_APIKEY", apiKey);
                }

                Statics.putPrefsUsername(editor, "");

                // apply updates the in-memory prefs at once and writes to disk in the background,
                // so the reads that follow see the new values.
                editor.apply();

                Toast toast = Toast.makeText(getActivity(), getString(R.string.info_gw_save_ok), Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.TOP, toast.getXOffset(), toast.getYOffset());
                toast.show();

                // Its result comes back to the handler tagged actionServerConfig, which fires the
                // config-changed event and moves to the login page.
                retrieveServerConfig();
            }
        });
        reloadConfigBtn = (Button) view.findViewById(R.id.reloadServerConfigButton);
        reloadConfigBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                log.debug(
                        "reload sc on click."
                );
                retrieveServerConfig();
            }
        });

        // Runs last because it dereferences every button and the host field assigned above.
        updateUI();
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
    }

    final String retrieveDeviceWiFiIpAddress() {
        // The application context is used so the WifiManager lookup does not depend on the
        // activity context.
        WifiManager wifiMgr = (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
        int ip = wifiInfo.getIpAddress();
        String wifiIP = Formatter.formatIpAddress(ip);
        log.debug(
                "Device IP: " + wifiIP
        );
        return wifiIP;
    }

    /**
     * Wi-Fi normally filters multicast packets, and zeroconf discovery needs them, so this lock
     * must be held before discover runs. On any failure an alert explains that discovery is not
     * possible and the discover button is disabled.
     */
    final void setUpMulticastProcessing() {
        try {
            log.debug("switching on multicast package processing...");
            WifiManager wifiMgr = (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            lock = wifiMgr.createMulticastLock(
                    "EOPMobgGWLock"
            );
            // With reference counting, each acquire needs a matching release;
            // stopMulticastProcessing releases once and drops the reference.
            lock.setReferenceCounted(true);
            lock.acquire();

            discoverBtn.setEnabled(true);
        } catch (Throwable t) {
            log.error("Error while enabling multicast packet processing!");
            log.error(t.getMessage());
            AlertDialog alert = AlertHelper.newAlertDialog(getActivity(), "",
                    getString(R.string.info_discovery_not_possible),
                    getString(R.string.misc_ok));
            alert.show();
            discoverBtn.setEnabled(false);
        }
    }

    /**
     * Over all fail-safe.
     */
    private void stopMulticastProcessing() {
        // The null check lets both discovery callbacks call this even when the lock was never
        // acquired or was already released.
        if (lock != null) {
            lock.release();
            lock = null;
        }
    }

    protected String getMobileGatewayServiceName() {
        return WelneTraFactory.get().getBonjourServiceName();
    }

    /**
     * Splits on ":" into host and optional port, e.g. "gw.local:8080" gives (gw.local, 8080),
     * "gw.local" gives (gw.local, 9444), and "gw.local:abc" logs the parse error and keeps 9444.
     * An empty string yields an empty host.
     */
    private Pair<String, Integer> parseGatewayConnect(String endpoint) {

        String host = "";
        int port = 9444;

        // The port is optional
        String[] parts = endpoint.split(":");
        // A lone ":" splits into no parts at all, so the length checks keep the defaults instead
        // of indexing past the array.
        if (parts.length > 0) {
            host = parts[0];
        }
        if (parts.length > 1) {
            try {
                port = Integer.parseInt(parts[1]);
            } catch (NumberFormatException nfe) {
                log.error(
                        nfe.getMessage()
                );
            }
        }

        return Pair.create(host, port);
    }

    private void retrieveServerConfig() {
        log.debug("");

        // Same blocking, non-cancelable progress dialog as the other actions; the handler
        // dismisses it when the result arrives.
        progressDialog = ProgressDialog.show(
                getActivity(),
                "",
                getString(R.string.progress_retrieving_settings),
                true,
                false
        );

        // The Kotlin core fetches and applies the server config on this worker and builds the
        // result message. The callback only tags it with actionServerConfig before posting, and
        // returns Unit.INSTANCE because the Kotlin function type requires a value.
        new Thread(
                () -> ServerConfigRetrieverCore.INSTANCE.retrieveServerConfigAndSetItAndBuildMessage(
                        CommonActivityKt.requireCommonUnauthed(this),
                        (msg) -> {
                            msg.arg2 = actionServerConfig;
                            actionFinishedHandler.sendMessage(msg);
                            return Unit.INSTANCE;
                        }
                )
        ).start();
    }

    private void updateUI() {
        try {
            // Short-circuit keeps getServerConfig from being read when no server config is loaded;
            // all three conditions must hold for the quick id button to show.
            boolean showQuickId = WelneTraFactory.get().isQuickIdEnabled() && Settings.get().hasServerConfig();
            if (showQuickId) {
                showQuickId = Settings.get().getServerConfig().isMobileShowQuickId();
            }
            quickIdBtn.setVisibility(
                    showQuickId ? View.VISIBLE : View.INVISIBLE
            );
            // Test and reload are offered only when the host field has text; the text watcher
            // keeps the test button in step as the user types.
            testConnBtn.setVisibility(
                    hostTextField.getText().length() == 0 ? View.INVISIBLE : View.VISIBLE
            );
            // Hidden on every refresh, so saving always follows a successful connection test.
            saveBtn.setVisibility(
                    View.INVISIBLE
            );
            reloadConfigBtn.setVisibility(
                    hostTextField.getText().length() == 0 ? View.INVISIBLE : View.VISIBLE
            );
        } catch (XmlResultParseException e) {
            // The parse error can only come from the settings reads above, before any visibility
            // is set, so the buttons keep their previous state behind the alert.
            AlertDialog alert = AlertHelper.newAlertDialog(
                    getActivity(),
                    "",
                    getString(R.string.alert_internal_error),
                    getString(R.string.misc_ok),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }
            );
            alert.show();
        }
    }

    @Override
    public void onServerConfigChanged() {

        log.debug("Server config changed!");

        // Reached from the EventHandler, including the config-changed event this fragment fires
        // after a server config reload.
        updateUI();
    }

    /*
     * (non-Javadoc)
     *
     * @see com.peltevex.mobilegateway.zeroconf.ServiceDiscoveryDelegate#
     * serviceDiscovered(com.peltevex.mobilegateway.zeroconf.ServiceDiscovery,
     * java.lang.String, java.lang.String, java.lang.String, java.lang.String, int)
     */
    @Override
    public void serviceDiscovered(
            ServiceDiscovery source, String serviceType, String serviceName, String hostName,
            String ipAddress, int port) {

        log.debug(
                "Service discovered: " + serviceType + ", " + serviceName + ", " + hostName +
                        ", " + ipAddress + ", " + port
        );
        // Set before posting so the handler takes the found branch for this message.
        serviceDiscovered = true;

        // The gateway is found, so multicast reception is no longer needed.
        stopMulticastProcessing();

        log.debug("Storing new gateway details in prefs...");
        SharedPreferences.Editor editor = prefs.edit();
        // The host name is stored, not the IP address; the handler and later tests use whatever is
        // stored here.
        editor.putString("PREFS_GATEWAY_HOST", hostName);
        editor.putInt("PREFS_GATEWAY_PORT", port);
        editor.apply();

        // No obj is set because the success branch for discover reads host and port from prefs.
        Message message = new Message();
        message.arg2 = actionDiscover;
        message.arg1 = Statics.SUCCESS;
        actionFinishedHandler.sendMessage(message);
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.peltevex.mobilegateway.zeroconf.ServiceDiscoveryDelegate#
     * serviceDiscoveryStopped( com.peltevex.mobilegateway.zeroconf.
     * ServiceDiscovery)
     */
    @Override
    public void serviceDiscoveryStopped(ServiceDiscovery source) {

        log.debug(
                "Service discovery stopped"
        );

        // The lock is released before the DNS fallback, which does not need multicast.
        stopMulticastProcessing();

        // DNS fallback after NSD ends; either outcome posts a discover success message, and
        // serviceDiscovered decides what the handler shows.
        new DnsDiscoverer() {

            @Override
            public void serviceDiscovered(String host, int port) {

                log.debug(
                        "Service discovered: " + host + ", " + port
                );
                // Marks the click as successful before posting, so the handler shows the stored
                // gateway instead of the not-found alert.
                serviceDiscovered = true;

                log.debug("Storing new gateway details in prefs...");
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("PREFS_GATEWAY_HOST", host);
                editor.putInt("PREFS_GATEWAY_PORT", port);
                // Overwrites any host and port stored by an earlier discovery or save.
                editor.apply();

                Message message = new Message();
                message.arg2 = actionDiscover;
                message.arg1 = Statics.SUCCESS;
                actionFinishedHandler.sendMessage(message);
            }

            @Override
            public void serviceNotDiscovered() {

                log.debug("Service not discovered!");

                // arg1 0 with serviceDiscovered unset gives the once-per-click not-found alert;
                // after a discovery it shows the found gateway again.
                Message message = new Message();
                message.arg2 = actionDiscover;
                message.arg1 = Statics.SUCCESS;
                actionFinishedHandler.sendMessage(message);
            }
        }.discover();
    }
}
