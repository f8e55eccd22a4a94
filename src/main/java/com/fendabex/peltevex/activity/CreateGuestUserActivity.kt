/*
 * Collects an email, plus a username and password unless the server's login create method is AUTO,
 * then creates a guest account and returns its credentials to the calling activity. Text watchers
 * keep the submit button hidden until the fields the current mode needs are filled. Submit first
 * looks for an existing account, by username when one was typed and by email otherwise. A
 * successful lookup shows an already-exists alert, while an error result goes on to createUser.
 * The activity passes itself to each helper as context and as the source of preferences and
 * gateway clients.
 */
package com.fendabex.peltevex.activity

import android.app.Activity
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Menu
import android.view.View
import android.widget.Button
import android.widget.EditText
import com.peltevex.mobilegateway.connectivity.IGatewayClient
import com.peltevex.mobilegateway.connectivity.result.XmlResult
import com.peltevex.mobilegateway.connectivity.result.XmlResultParseException
import com.peltevex.mobilegateway.connectivity.result.XmlResultServerConfig
import com.fendabex.peltevex.R
import com.fendabex.peltevex.Settings
import com.fendabex.peltevex.factory.GatewayClientFactory
import com.fendabex.peltevex.util.AlertHelper
import com.fendabex.peltevex.util.GuestUserCreator
import com.fendabex.peltevex.util.Statics
import com.fendabex.peltevex.util.UsernameForEmail
import com.fendabex.peltevex.util.ValidateUsername
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import java.io.IOException

class CreateGuestUserActivity @Throws(XmlResultParseException::class) constructor() : Activity(), ICommonUnauthed {

    val log: Logger = LoggerFactory.getLogger(javaClass)
    private var emailField: EditText? = null
    private var usernameField: EditText? = null
    private var passwordField: EditText? = null
    private var submitBtn: Button? = null
    /**
     * Read once when the object is constructed, before onCreate, so the server config must already
     * be loaded; the non-null assertion throws if it holds no create method.
     */
    private val loginCreateMethod:XmlResultServerConfig.LoginCreateMethod = Settings.get().serverConfig.loginCreateMethod!!

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_guest_user)
        emailField = findViewById(R.id.guestAccountEmail)
        usernameField = findViewById(R.id.guestAccountUsername)
        passwordField = findViewById(R.id.guestAccountPassword)
        submitBtn = findViewById(R.id.guestAccountSubmitButton)
        val cancelBtn:Button = findViewById(R.id.guestAccountCancelButton)

        // Each of the three watchers calls updateUI on every edit, so the button's visibility
        // follows the current text.
        emailField?.addTextChangedListener (object:TextWatcher{
            override fun afterTextChanged(s: Editable?) {}
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                this@CreateGuestUserActivity.updateUI()
            }
        })

        usernameField?.addTextChangedListener (object:TextWatcher{
            override fun afterTextChanged(s: Editable?) {}
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                this@CreateGuestUserActivity.updateUI()
            }
        })

        passwordField?.addTextChangedListener (object:TextWatcher{
            override fun afterTextChanged(s: Editable?) {}
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                this@CreateGuestUserActivity.updateUI()
            }
        })

        // INVISIBLE hides the field but keeps its layout space; in AUTO mode these two fields stay
        // empty, which sends submit to the email check.
        usernameField?.visibility = if(loginCreateMethod == XmlResultServerConfig.LoginCreateMethod.AUTO) View.INVISIBLE else View.VISIBLE
        passwordField?.visibility = if(loginCreateMethod == XmlResultServerConfig.LoginCreateMethod.AUTO) View.INVISIBLE else View.VISIBLE

        // Hidden at start; updateUI is not called here, so the button first appears after an edit
        // fills the needed fields.
        submitBtn?.visibility = View.INVISIBLE

        submitBtn?.setOnClickListener {
            log.debug("submit on click")
            if (usernameField!!.text.isNotEmpty()) {
                // check that Username already exists
                val usernameValidator = object : ValidateUsername(this, this) {
                    // A successful username lookup is taken to mean the account exists, so only an
                    // alert is shown and nothing is created.
                    override fun onValidateUsernameSuccess() {
                        AlertHelper.newAlertDialog(
                            activity,
                            "",
                            activity!!.getString(R.string.alert_user_already_exists),
                            activity.getString(R.string.misc_ok)
                        ).show()
                    }

                    // Any error result from the lookup leads to creating the user.
                    override fun onError(result: XmlResult) {
                        createUser()
                    }
                }
                usernameValidator.validate(usernameField!!.text.toString())
            } else {
                // check that Email already exists
                val usernameFetcher = object : UsernameForEmail(this, this) {
                    // Receiving a username for this email means an account already uses it, so
                    // creation stops with the same alert.
                    override fun onUsernameReceived(username: String) {
                        AlertHelper.newAlertDialog(
                            activity,
                            "",
                            activity.getString(R.string.alert_user_already_exists),
                            activity.getString(R.string.misc_ok)
                        ).show()
                    }

                    override fun onError(result: XmlResult) {
                        createUser()
                    }
                }
                usernameFetcher.validate(emailField!!.text.toString())
            }
        }
        // Returns RESULT_CANCELED with no intent, so the caller gets no credentials.
        cancelBtn.setOnClickListener {
            setResult(Activity.RESULT_CANCELED)
            finish()
        }

    }

    /**
     * In AUTO mode the username and password passed on are the hidden, normally empty fields; the
     * credentials to keep come back through onUserCreated, not from these fields.
     */
    fun createUser(){
        val username: String = usernameField?.text.toString()
        val password: String = passwordField?.text.toString()
        val email: String = emailField?.text.toString()
        val guestUserCreator = object : GuestUserCreator(this,this) {
            override fun onUserCreated(userName: String, password: String) {
                log.debug("onUserCreated")
                log.debug("Received user: " + userName)
                // An empty password is only logged; the result is still returned as RESULT_OK.
                if(password.length == 0) {
                    log.error("Received null or empty password!")
                }
                // Create intent
                val i = Intent()
                // The caller reads the credentials from the result intent under these companion
                // keys.
                i.putExtra(PARAMETER_USERNAME, userName)
                i.putExtra(PARAMETER_PASSWORD, password)
                setResult(Activity.RESULT_OK, i)
                finish()
            }
        }

        guestUserCreator.create(username,password, email)

    }

    /**
     * AUTO mode needs only an email, while other modes need all three fields non-empty. Example:
     * in a non-AUTO mode with email and username typed but an empty password, the button stays
     * INVISIBLE.
     */
    private fun updateUI() {
        submitBtn?.visibility =
            if(loginCreateMethod == XmlResultServerConfig.LoginCreateMethod.AUTO) {
                if(emailField?.length() == 0) View.INVISIBLE else View.VISIBLE
            } else {
                if( emailField?.text?.length == 0
                    || usernameField?.text?.length == 0
                    || passwordField?.text?.length == 0
                ) View.INVISIBLE else View.VISIBLE
            }
    }

    /**
     * Extra keys shared with whoever reads this activity's result, plus a request code constant of
     * 300.
     */
    companion object {
        public const val PARAMETER_USERNAME = "parameter_username"
        public const val PARAMETER_PASSWORD = "parameter_password"
        public const val REQUESTCODE = 300
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_create_guest_user, menu)
        return true
    }

    /**
     * Builds a fresh unauthenticated client from the current preferences on each call; I/O or
     * parse failures from the factory propagate to the caller.
     */
    @Throws(XmlResultParseException::class, IOException::class)
    override fun newUnauthedGatewayClient(): IGatewayClient = GatewayClientFactory.createUnauthedClient(prefs)

    /**
     * Fetched through Statics on every access rather than cached in a field.
     */
    override val prefs: SharedPreferences
        get() = Statics.getPrefs(this);

}
