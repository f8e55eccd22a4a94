/*
 * Shows the account login page, which offers either an OAuth login button or a username/password
 * form, depending on whether OAuth is supported for the current settings and preferences. Every
 * edit to either text field, every server-config change and every page change re-runs updateUI,
 * which decides which controls are visible. A login button click, or credentials returned by the
 * guest-account activity, go through login, where ValidateLogin checks them and calls back onError
 * or onValidateUserSuccess. On success the username is saved to shared preferences, the pager's
 * account section is cleared and the pager is moved to the jobs page. updateUI reads the views and
 * prefs fields, so it only works once onViewCreated has assigned them; the listener registrations
 * made there are undone in onDestroy.
 */
package com.fendabex.peltevex.fragment.main;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.peltevex.mobilegateway.connectivity.result.XmlResult;
import com.peltevex.mobilegateway.connectivity.result.XmlResultParseException;
import com.peltevex.utils.LogSanitizer;
import com.fendabex.peltevex.R;
import com.fendabex.peltevex.Settings;
import com.fendabex.peltevex.activity.CommonActivityKt;
import com.fendabex.peltevex.activity.CreateGuestUserActivity;
import com.fendabex.peltevex.activity.MainActivity;
import com.fendabex.peltevex.event.EventHandler;
import com.fendabex.peltevex.event.IPageChangeListener;
import com.fendabex.peltevex.event.IServerConfigChangedListener;
import com.fendabex.peltevex.util.AlertHelper;
import com.fendabex.peltevex.util.Statics;
import com.fendabex.peltevex.util.ValidateLogin;

import net.openid.appauth.AuthorizationServiceConfiguration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AccountLoginFragment extends Fragment implements IServerConfigChangedListener, IPageChangeListener {
    private final Logger log = LoggerFactory.getLogger(this.getClass());
    public static int POSITION = 1;

    private SharedPreferences prefs;

    private EditText usernameTextField;
    private EditText passwordTextField;
    private Button createGuestAccountBtn;
    private View legacyLoginForm;
    private Button loginBtn;
    private Button loginOAuth;
    private boolean viewLoaded = false;

    public static AccountLoginFragment newInstance() {
        AccountLoginFragment fragment = new AccountLoginFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_account_login, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        log.debug("onViewCreated");
        // These two registrations are paired with the unregistrations in onDestroy, so that
        // server-config and page events stop reaching this fragment once it is gone.
        EventHandler.get().registerServerChangedListener(this);
        EventHandler.get().registerPageChangeListener(this);

        // prefs has to be set before the updateUI call below, which passes it to isOAuthSupported,
        // and before a successful login writes the username into it.
        this.prefs = Statics.getPrefs(this.getActivity());

        this.createGuestAccountBtn = (Button) view.findViewById(R.id.createUserAccountButton);
        this.loginOAuth = (Button) view.findViewById(R.id.loginOAuth);
        this.createGuestAccountBtn.setOnClickListener(v -> {
            log.debug("create guest account on click");
            Intent intent = new Intent(AccountLoginFragment.this.getActivity(), CreateGuestUserActivity.class);
            // The result comes back in onActivityResult, which logs in at once with the
            // credentials the guest activity returns on RESULT_OK.
            startActivityForResult(intent, CreateGuestUserActivity.REQUESTCODE);
        });

        this.usernameTextField = (EditText) view.findViewById(R.id.usernameTextField);
        this.usernameTextField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Visibility is re-checked on every keystroke: typing "a" as the username while
                // the password is still empty keeps the login button hidden.
                updateUI();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        this.passwordTextField = (EditText) view.findViewById(R.id.passwordTextField);
        this.passwordTextField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateUI();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        this.loginBtn = (Button) view.findViewById(R.id.loginButton);
        this.loginBtn.setOnClickListener(v -> {
            log.debug("login on click");
            // The fields are read when the button is clicked, so the values passed are whatever
            // the user sees at that moment.
            login(AccountLoginFragment.this.usernameTextField.getText().toString(), AccountLoginFragment.this.passwordTextField.getText().toString());
        });
        this.loginOAuth.setOnClickListener(v -> {
            log.debug("login oauth on click");
            AuthorizationServiceConfiguration authorizationServiceConfiguration = Settings.get().getAuthorizationServiceConfiguration();
            // With no authorization configuration, the click starts no OAuth flow and only logs an
            // error.
            if (authorizationServiceConfiguration != null) {
                ((MainActivity) getActivity()).getInteractiveOAuthService().doOAuthLogin(authorizationServiceConfiguration);
            }
            else {
                log.error("OAuth metadata is not set, this should not happen (https://shorturl.at/EGK49)");
            }
        });

        this.legacyLoginForm = view.findViewById(R.id.legacyLoginForm);

        // This first pass sets the initial visibility, and it can only run here because every view
        // field it reads has been looked up above.
        updateUI();
        this.viewLoaded = true;
    }

    private void login(String username, String password) {
        // The password is replaced by a fixed placeholder, so only the username reaches the log.
        log.debug(new LogSanitizer().sanitize(String.format("Have: %s, %s", username, "xxx")));
        // validate starts the check, and its outcome arrives through one of the two overridden
        // callbacks below.
        new ValidateLogin(CommonActivityKt.requireCommonUnauthed(this), getActivity()) {
            @Override
            public void onError(XmlResult result) {
                AccountLoginFragment.this.log.debug("Registration failure");
                // Reading the error message can itself fail to parse. In that case the parse error
                // is logged and the user is told only that the login failed.
                try {
                    AlertHelper.newAlertDialog(getActivity(), "", result.getErrorMessage(), AccountLoginFragment.this.getString(R.string.misc_ok)).show();
                } catch (XmlResultParseException e) {
                    AccountLoginFragment.this.log.error(e.getMessage());
                    AlertHelper.newAlertDialog(getActivity(), "", AccountLoginFragment.this.getString(R.string.alert_login_failed), AccountLoginFragment.this.getString(R.string.misc_ok)).show();
                }
            }

            @Override
            public void onValidateUserSuccess() {
                AccountLoginFragment.this.log.debug("Login success.");
                SharedPreferences.Editor e = AccountLoginFragment.this.prefs.edit();
                // The username is read from the text field when the callback runs, not taken from
                // the login argument.
                Statics.putPrefsUsername(e, AccountLoginFragment.this.usernameTextField.getText().toString());
                e.apply();

                // The callback can arrive after the fragment has been detached; getString and the
                // cast to MainActivity both need an attached fragment, so the UI work is skipped
                // in that case while the username is still saved.
                if (getActivity() != null && AccountLoginFragment.this.isAdded()) {
                    Toast toast = Toast.makeText(getActivity(), AccountLoginFragment.this.getString(R.string.info_registration_successful), Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.TOP, toast.getXOffset(), toast.getYOffset());
                    toast.show();

                    ((MainActivity) getActivity()).mSectionsPagerAdapter.mSectionAccount = null;
                    ((MainActivity) getActivity()).mSectionsPagerAdapter.notifyDataSetChanged();

                    // Once the adapter's account section has been cleared and the adapter
                    // notified, this event switches the pager to the jobs page.
                    EventHandler.get().firePageChange(MyJobsFragment.POSITION);

                }
            }
        }.validate(username, password);
    }

    private void updateUI() {
        // Both fields must be non-empty. INVISIBLE, unlike GONE, keeps the hidden button's space
        // in the layout.
        boolean buttonEnabled = this.usernameTextField.getText().length() > 0 && this.passwordTextField.getText().length() > 0;

        this.loginBtn.setVisibility(buttonEnabled ? View.VISIBLE : View.INVISIBLE);
        // If the server config fails to parse, the guest button keeps its current visibility and
        // the OAuth checks below still run.
        try {
            this.createGuestAccountBtn.setVisibility(Settings.get().getServerConfig().isLoginCreateEnabled() ? View.VISIBLE : View.INVISIBLE);
        } catch (XmlResultParseException e) {
            log.error(e.getMessage());
        }

        boolean oAuthSupported = Statics.isOAuthSupported(Settings.get(), prefs);
        // The OAuth button and the legacy form always get opposite visibility, so exactly one of
        // the two login paths is shown.
        this.loginOAuth.setVisibility(oAuthSupported ? View.VISIBLE : View.GONE);
        this.legacyLoginForm.setVisibility(oAuthSupported ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Other request codes and non-OK results are ignored, and the fields stay as they were;
        // data is read only on RESULT_OK.
        if (requestCode == CreateGuestUserActivity.REQUESTCODE) {
            if (resultCode == Activity.RESULT_OK) {
                String username = data.getStringExtra("parameter_username");
                String password = data.getStringExtra("parameter_password");
                this.usernameTextField.setText(username);
                this.passwordTextField.setText(password);
                // The returned credentials are used right away, so the user does not have to press
                // the login button.
                login(username, password);
            }
        }
    }

    @Override
    public void onServerConfigChanged() {
        log.debug("Server config changed!");
        updateUI();
    }

    @Override
    public void onDestroy() {
        // Both listeners are unregistered before super.onDestroy, so no event reaches this
        // fragment during or after its teardown.
        EventHandler.get().unregisterServerChangedListener(this);
        EventHandler.get().unregisterPageChangeListener(this);

        super.onDestroy();
    }

    @Override
    public void onPageChange(int newPage) {
        // The page number is ignored, and any page change refreshes visibility.
        updateUI();
    }
}
