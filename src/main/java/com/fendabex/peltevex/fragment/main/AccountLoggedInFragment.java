/*
 * Account page shown while a user is logged in: it displays the stored username, fetches the
 * balance when the server config allows it, and offers logout. Gateway calls run on background
 * threads and post a Message to a Handler. arg1 holds a Statics result code, and obj holds a
 * message string or the XmlResult. The handler callbacks dismiss the progress dialog and refresh
 * the UI. The fragment listens on EventHandler for config changes (registered in newInstance) and
 * page changes (registered in onViewCreated), and removes both listeners in onDestroy. After a
 * logout, or after a failed token refresh, it removes itself and puts a new AccountLoginFragment
 * into the main activity's pager adapter.
 */
package com.fendabex.peltevex.fragment.main;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.peltevex.mobilegateway.connectivity.result.XmlResult;
import com.peltevex.mobilegateway.connectivity.result.XmlResultParseException;
import com.fendabex.peltevex.R;
import com.fendabex.peltevex.Settings;
import com.fendabex.peltevex.activity.CommonActivityKt;
import com.fendabex.peltevex.activity.MainActivity;
import com.fendabex.peltevex.event.EventHandler;
import com.fendabex.peltevex.event.IPageChangeListener;
import com.fendabex.peltevex.event.IServerConfigChangedListener;
import com.fendabex.peltevex.exception.RefreshTokenException;
import com.fendabex.peltevex.util.AlertHelper;
import com.fendabex.peltevex.util.Statics;

import net.openid.appauth.AuthorizationServiceConfiguration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AccountLoggedInFragment extends Fragment implements IServerConfigChangedListener, IPageChangeListener {

    private TextView usernameLabel;
    private TextView balanceLabel;
    private TextView balanceValueLabel;
    /**
     * Holds whichever dialog was shown last; both handlers dismiss this reference.
     */
    private ProgressDialog progressDialog;
    private SharedPreferences prefs;
    private Logger log = LoggerFactory.getLogger(getClass());

    public AccountLoggedInFragment() {
    }

    public static AccountLoggedInFragment newInstance() {
        AccountLoggedInFragment fragment = new AccountLoggedInFragment();
        // Registered at creation rather than in onViewCreated, so config changes reach the
        // fragment until onDestroy.
        EventHandler.get().registerServerChangedListener(fragment);

        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_account_loggedin, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        log.debug("onViewCreated");

        // Registered again each time the view is created; EventHandler ignores a repeat
        // registration of the same class.
        EventHandler.get().registerPageChangeListener(this);

        // Set here before any background thread or handler that reads it can start.
        prefs = Statics.getPrefs(getActivity());

        usernameLabel = view.findViewById(R.id.usernameLabel);
        usernameLabel.setText(Statics.getPrefsUsername(prefs));

        balanceLabel = view.findViewById(R.id.balanceLabel);
        // Both balance labels start hidden; updateUI shows them when the server config enables the
        // balance.
        balanceLabel.setVisibility(View.INVISIBLE);

        balanceValueLabel = view.findViewById(R.id.balanceValueLabel);
        balanceValueLabel.setVisibility(View.INVISIBLE);

        Button logoutButton = view.findViewById(R.id.logoutButton);
        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Indeterminate and not cancelable, so the user waits until logoutFinishedHandler
                // dismisses it.
                progressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.progress_logout_action), true, false);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Starts as ERROR, so only a gateway result without an error turns it into
                        // SUCCESS.
                        int returnCode = Statics.ERROR;
                        String returnMessage = "";
                        try {
                            // The gateway logout uses an unauthenticated client. The OAuth logout
                            // below runs whether or not the gateway reported an error, and the
                            // return code reflects only the gateway result.
                            XmlResult result = CommonActivityKt.requireCommonUnauthed(AccountLoggedInFragment.this).newUnauthedGatewayClient()
                                    .logoutMobileAuth(Statics.getPrefsUsername(prefs));

                            if (Statics.isOAuthSupported(Settings.get(), prefs)) {
                                log.debug("logout oauth on click");
                                AuthorizationServiceConfiguration authConfig = Settings.get().getAuthorizationServiceConfiguration();
                                if (authConfig != null) {
                                    MainActivity mainActivity = (MainActivity) getActivity();
                                    mainActivity.getInteractiveOAuthService()
                                            .doLogOut(authConfig);
                                } else {
                                    log.error("OAuth metadata is not set, this should not happen logging out anyways");
                                }
                            }

                            if (result.isError()) {
                                returnMessage = String.format("Error: %s, Code: %d", result.getErrorMessage(), result.getErrorCode());
                                log.error(returnMessage);
                                returnCode = Statics.ERROR;
                            } else {
                                returnCode = Statics.SUCCESS;
                            }
                        } catch (RefreshTokenException e) {
                            getFragmentManager().beginTransaction().remove(AccountLoggedInFragment.this).commit();

                            MainActivity mainActivity = (MainActivity) getActivity();
                            mainActivity.mSectionsPagerAdapter.mSectionAccount = AccountLoginFragment.newInstance();
                            mainActivity.mSectionsPagerAdapter.notifyDataSetChanged();
                            returnCode = Statics.SUCCESS;
                        } catch (Exception e) {
                            log.error(e.getMessage(), e);
                            // Joins the localized prefix and the exception text; the handler shows
                            // this string in an alert.
                            returnMessage = getString(R.string.alert_logout_error) + ": " + e.getMessage();
                            returnCode = Statics.ERROR;
                        }
                        Message msg = new Message();
                        msg.arg1 = returnCode;
                        msg.obj = returnMessage;
                        // Sent after the try, so the handler runs after success and after both
                        // kinds of caught failure.
                        logoutFinishedHandler.sendMessage(msg);
                    }
                }).start();
            }
        });

        try {
            // The balance is fetched only when the server config enables it; a parse error skips
            // the fetch, but updateUI still runs.
            if (Settings.get().getServerConfig().isMobileShowBalance()) {
                retrieveBalance();
            }
        } catch (XmlResultParseException e) {
            log.error(e.getMessage(), e);
        }
        updateUI();
    }

    private void retrieveBalance() {
        progressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.progress_retrieve_balance_action), true, false);
        new Thread(new Runnable() {
            @Override
            public void run() {
                Message msg = new Message();
                try {
                    // Building the authed client may first refresh a legacy token, which is where
                    // a RefreshTokenException can come from.
                    XmlResult result = CommonActivityKt.requireCommonAuthed(AccountLoggedInFragment.this).newAuthedGatewayClient()
                            .balanceForUser(Statics.getPrefsUsername(prefs));
                    if (result.isError()) {
                        log.error("");
                        msg.arg1 = Statics.ERROR;
                        msg.obj = String.format("Error: %s, Code: %d", result.getErrorMessage(), result.getErrorCode());
                    } else {
                        msg.arg1 = Statics.SUCCESS;
                        // obj holds the XmlResult on success and a String on failure; the handler
                        // casts it according to arg1.
                        msg.obj = result;
                    }
                } catch (RefreshTokenException e) {
                    msg.arg1 = Statics.ERROR;
                    msg.obj = getString(R.string.alert_retrieve_balance_error) + ": " + e.getMessage();
                    // The page is swapped for the login page on the UI thread, before the handler runs.
                    final MainActivity mainActivity = (MainActivity) getActivity();
                    mainActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            getFragmentManager().beginTransaction().remove(AccountLoggedInFragment.this).commit();

                            mainActivity.mSectionsPagerAdapter.mSectionAccount = AccountLoginFragment.newInstance();
                            mainActivity.mSectionsPagerAdapter.notifyDataSetChanged();
                        }
                    });
                } catch (Exception e) {
                    log.error(e.getMessage(), e);

                    msg.arg1 = Statics.ERROR;
                    msg.obj = getString(R.string.alert_retrieve_balance_error) + ": " + e.getMessage();
                } finally {
                    // The finally block posts the message whatever happened above, so the handler
                    // dismisses the progress dialog even after a failed refresh.
                    balanceRetrievedHandler.sendMessage(msg);
                }
            }
        }).start();
    }

    private void updateUI() {
        // Stays false when the server config cannot be parsed, which keeps the balance labels
        // hidden.
        boolean showBalance = false;
        try {
            showBalance = Settings.get().getServerConfig().isMobileShowBalance();
        } catch (XmlResultParseException e) {
            log.error(e.getMessage(), e);
        }

        balanceLabel.setVisibility(showBalance ? View.VISIBLE : View.INVISIBLE);
        balanceValueLabel.setVisibility(showBalance ? View.VISIBLE : View.INVISIBLE);
        usernameLabel.setText(Statics.getPrefsUsername(prefs));

        // Without a valid registration the account section is set to null and the pager adapter is
        // told to rebuild.
        if (!Statics.hasValidRegistration(prefs)) {
            MainActivity mainActivity = (MainActivity) getActivity();
            mainActivity.mSectionsPagerAdapter.mSectionAccount = null;
            mainActivity.mSectionsPagerAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onServerConfigChanged() {
        log.debug("Server config changed!");
        try {
            if (Settings.get().getServerConfig().isMobileShowBalance()) {
                retrieveBalance();
            }
        } catch (XmlResultParseException e) {
            log.error(e.getMessage(), e);
        }
        updateUI();
    }

    @Override
    public void onDestroy() {
        log.debug("onDestroy");

        // Both removals go by class name in EventHandler.
        EventHandler.get().unregisterServerChangedListener(this);
        EventHandler.get().unregisterPageChangeListener(this);

        super.onDestroy();
    }

    @Override
    public void onPageChange(int position) {
        // Refreshes on any page change; the position is not used.
        updateUI();
    }

    /**
     * Built with no Looper argument, so it is bound to the looper of the thread that constructs
     * the fragment, and handleMessage runs on that thread.
     */
    private Handler logoutFinishedHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            progressDialog.dismiss();
            int result = msg.arg1;
            String message = (String) msg.obj;
            if (result == Statics.SUCCESS) {
                log.debug("Logout success.");
                // On success the stored login is cleared first, so the login page that replaces
                // this fragment starts without stored credentials.
                Statics.resetLogin(prefs);
                Toast toast = Toast.makeText(getActivity(), getString(R.string.info_logout_successful), Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.TOP, toast.getXOffset(), toast.getYOffset());
                toast.show();

                getFragmentManager().beginTransaction().remove(AccountLoggedInFragment.this).commit();

                MainActivity mainActivity = (MainActivity) getActivity();
                mainActivity.mSectionsPagerAdapter.mSectionAccount = AccountLoginFragment.newInstance();
                mainActivity.mSectionsPagerAdapter.notifyDataSetChanged();

            } else {
                log.debug("Logout failure");
                AlertHelper.newAlertDialog(getActivity(), "", message, getString(R.string.misc_ok)).show();
            }
            return true;
        }
    });

    private Handler balanceRetrievedHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // The dialog is dismissed before the isAdded check, so it closes even when the page
            // has already been replaced.
            progressDialog.dismiss();
            // A page replaced meanwhile (the login was reset) has no activity to show the answer.
            if (!isAdded()) {
                return true;
            }
            if (msg.arg1 == Statics.SUCCESS) {
                log.debug("balance retrieved");
                XmlResult result = (XmlResult) msg.obj;
                try {
                    // If the result cannot be parsed, the error is logged and the label keeps its
                    // previous text.
                    balanceValueLabel.setText(result.getResultString());
                } catch (XmlResultParseException e) {
                    log.error(e.getMessage(), e);
                }
            } else {
                log.debug("balance retrieve failure");
                String message = (String) msg.obj;
                AlertHelper.newAlertDialog(getActivity(), "", message, getString(R.string.misc_ok)).show();
            }
            // Runs after both outcomes, so label visibility follows the current server config.
            updateUI();
            return true;
        }
    });
}
