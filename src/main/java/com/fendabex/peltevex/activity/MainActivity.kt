package com.fendabex.peltevex.activity

import android.app.Fragment
import android.app.FragmentManager
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.legacy.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.peltevex.mobilegateway.connectivity.IGatewayClient
import com.peltevex.mobilegateway.connectivity.request.PrintOutputOptions
import com.peltevex.mobilegateway.connectivity.result.XmlResultParseException
import com.fendabex.peltevex.R
import com.fendabex.peltevex.Settings
import com.fendabex.peltevex.event.EventHandler
import com.fendabex.peltevex.event.IPageChangeListener
import com.fendabex.peltevex.event.IServerConfigChangedListener
import com.fendabex.peltevex.factory.GatewayClientFactory
import com.fendabex.peltevex.factory.ResourceManagerFactory
import com.fendabex.peltevex.fragment.main.AccountLoggedInFragment
import com.fendabex.peltevex.fragment.main.AccountLoginFragment
import com.fendabex.peltevex.fragment.main.HelpFragment
import com.fendabex.peltevex.fragment.main.MyJobsFragment
import com.fendabex.peltevex.fragment.main.SettingsFragment
import com.fendabex.peltevex.fragment.main.SettingsFragmentHelper
import com.fendabex.peltevex.mdm.Restrictions
import com.fendabex.peltevex.util.AlertHelper
import com.fendabex.peltevex.util.InteractiveOAuthService
import com.fendabex.peltevex.util.OAuthService
import com.fendabex.peltevex.util.OpenInWorkflow
import com.fendabex.peltevex.util.OpenInWorkflowDelegate
import com.fendabex.peltevex.util.ServerConfigRetriever
import com.fendabex.peltevex.util.Statics
import java.io.File
import java.io.IOException
import java.net.URLConnection
import java.util.WeakHashMap

/**
 * The app's start: the My jobs, Account, Settings and Help pages in a pager, the host its
 * fragments reach through requireCommonAuthed, the OAuth login, and the receiver of shared
 * documents (SEND, VIEW) and of files chosen in FileExplore, which it prints through OpenInWorkflow.
 */
class MainActivity : ComponentActivity(), ICommonAuthed, IServerConfigChangedListener, IPageChangeListener {

    lateinit var mSectionsPagerAdapter: SectionsPagerAdapter
    private lateinit var viewPager: ViewPager
    private lateinit var oAuthService: OAuthService
    private lateinit var interactiveOAuthService: InteractiveOAuthService

    private var openInWorkflow: OpenInWorkflow? = null
    /**
     * A shared document waits here until a server config is set, since the workflow reads it.
     */
    private var pendingOpenInIntent: Intent? = null
    /**
     * Chosen in SubmitJobOutputOptionsActivity and sent once the printer is picked.
     */
    private var openInOutputOptions = PrintOutputOptions()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        ResourceManagerFactory.init(this)

        oAuthService = OAuthService.forActivity(this)
        // Made here because it registers its activity-result launchers.
        interactiveOAuthService = InteractiveOAuthService(
            oAuthService, this,
            onLogin = {
                mSectionsPagerAdapter.mSectionAccount = null
                mSectionsPagerAdapter.notifyDataSetChanged()
                EventHandler.get().firePageChange(MyJobsFragment.POSITION)
                // The login of a shared document's print went through OAuth; the print goes on.
                if (Statics.isOpenInContext) openInWorkflow?.startSelectOutputOptionsActivity()
            },
            onCancelledLogin = { showLoginFailure(getString(R.string.alert_login_cancelled)) },
            onFailedLogin = { showLoginFailure(getString(R.string.alert_login_failed) + ": " + (it.errorDescription ?: it.message)) },
            onCriticalError = { showLoginFailure(getString(R.string.alert_login_failed) + ": " + it) }
        )

        mSectionsPagerAdapter = SectionsPagerAdapter(fragmentManager)
        viewPager = findViewById(R.id.pager)
        // All four pages stay alive, so only pages the adapter replaces are ever destroyed.
        viewPager.offscreenPageLimit = PAGE_COUNT - 1
        viewPager.adapter = mSectionsPagerAdapter

        // EventHandler keeps one listener per class: unregistering first drops one left by an
        // earlier MainActivity.
        EventHandler.get().unregisterServerChangedListener(this)
        EventHandler.get().registerServerChangedListener(this)
        EventHandler.get().unregisterPageChangeListener(this)
        EventHandler.get().registerPageChangeListener(this)

        openInIfShared(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        openInIfShared(intent)
    }

    override fun onResume() {
        super.onResume()
        // A return from a sub-activity keeps the loaded config and the pages as they are.
        if (cameFromSubActivity) {
            cameFromSubActivity = false
            return
        }
        // Managed settings are written to prefs once per process. When they apply, they load the
        // config for their own SSO check without firing the change, so the load below still runs.
        if (!Statics.restrictionsApplied) {
            Statics.restrictionsApplied = true
            Restrictions(this, this).apply()
        }
        if (Statics.hasGatewayDetails(prefs)) {
            object : ServerConfigRetriever(this, this) {
                override fun onServerConfigRetrieved() {
                    EventHandler.get().fireServerConfigChanged()
                }

                override fun onError(errMsg: String) {
                    AlertHelper.newAlertDialog(this@MainActivity, "", errMsg, getString(R.string.misc_ok)).show()
                }
            }.retrieve()
        } else {
            SettingsFragmentHelper.showSettingsMissingMessage(this, prefs)
            viewPager.currentItem = SETTINGS_POSITION
        }
    }

    override fun onDestroy() {
        EventHandler.get().unregisterServerChangedListener(this)
        EventHandler.get().unregisterPageChangeListener(this)
        super.onDestroy()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_main, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.action_print_file) {
            startActivityForResult(Intent(this, FileExplore::class.java), FILE_EXPLORE_REQUEST)
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The OAuth launchers' results are dispatched by the super call.
        super.onActivityResult(requestCode, resultCode, data)
        cameFromSubActivity = true
        val workflow = openInWorkflow
        if (requestCode == FILE_EXPLORE_REQUEST) {
            if (resultCode == RESULT_OK) {
                val file = File(data!!.getStringExtra("result")!!)
                openInIfShared(
                    Intent(Intent.ACTION_VIEW)
                        .setDataAndType(Uri.fromFile(file), URLConnection.guessContentTypeFromName(file.name))
                )
            }
        } else if (requestCode == OUTPUT_OPTIONS_REQUEST && workflow != null) {
            if (resultCode == RESULT_OK) {
                openInOutputOptions = data!!.getSerializableExtra("printoutputoptions") as PrintOutputOptions
                workflow.startSelectOutputPrinterActivity()
            } else {
                endOpenIn()
            }
        } else if (requestCode == PRINTER_REQUEST && workflow != null) {
            if (resultCode == RESULT_OK) {
                workflow.sendDocumentForPrinting(data!!.getStringExtra("parameter_printerid")!!, openInOutputOptions)
            } else {
                endOpenIn()
            }
        }
    }

    fun getInteractiveOAuthService(): InteractiveOAuthService = interactiveOAuthService

    override val prefs: SharedPreferences
        get() = Statics.getPrefs(this)

    @Throws(IOException::class, XmlResultParseException::class)
    override fun newUnauthedGatewayClient(): IGatewayClient = GatewayClientFactory.createUnauthedClient(prefs)

    @Throws(IOException::class, XmlResultParseException::class)
    override fun newAuthedGatewayClient(): IGatewayClient = GatewayClientFactory.createAuthedClient(prefs, oAuthService)

    override fun onServerConfigChanged() {
        mSectionsPagerAdapter.rebuildConfigSections()
        startPendingOpenIn()
    }

    override fun onPageChange(position: Int) {
        viewPager.currentItem = position
    }

    private fun openInIfShared(intent: Intent) {
        if (intent.action == Intent.ACTION_SEND || intent.action == Intent.ACTION_VIEW) {
            pendingOpenInIntent = intent
            startPendingOpenIn()
        }
    }

    /**
     * Login if needed, then output options, then a printer (onActivityResult), then the send.
     */
    private fun startPendingOpenIn() {
        val intent = pendingOpenInIntent
        if (intent == null || !Settings.get().hasServerConfig()) return
        pendingOpenInIntent = null
        Statics.isOpenInContext = true
        val workflow = OpenInWorkflow(this, this, object : OpenInWorkflowDelegate {
            override fun onError(errorMessage: String) = endOpenIn()
            override fun onOpenInWorkflowFinished() = endOpenIn()
            override fun onOpenInWorkflowCancelled() = endOpenIn()
            override fun onUserLoggedIn() {
                openInWorkflow?.startSelectOutputOptionsActivity()
            }
        }, intent)
        openInWorkflow = workflow
        if (workflow.isLoginRequired) workflow.showLoginDialog() else workflow.startSelectOutputOptionsActivity()
    }

    private fun endOpenIn() {
        Statics.isOpenInContext = false
    }

    private fun showLoginFailure(reason: String) {
        AlertHelper.newAlertDialog(this, "", reason, getString(R.string.misc_ok)).show()
        endOpenIn()
    }

    /**
     * The pages by position. The jobs and account pages stay blank until a server config is set,
     * since their fragments read it when their views are made.
     */
    inner class SectionsPagerAdapter(fragmentManager: FragmentManager) : FragmentPagerAdapter(fragmentManager) {
        /**
         * Set to null, or to a new fragment, and call notifyDataSetChanged to rebuild the account
         * page.
         */
        @JvmField
        var mSectionAccount: Fragment? = null
        private var mSectionMyJobs: Fragment? = null
        private val mSectionSettings: Fragment = SettingsFragment.newInstance()
        private val mSectionHelp: Fragment = HelpFragment.newInstance()
        /**
         * One item id per fragment, so that a replaced page is not found again by its tag.
         */
        private val itemIds = WeakHashMap<Fragment, Long>()
        private var nextItemId = 0L

        private fun section(position: Int): Fragment = when (position) {
            MyJobsFragment.POSITION -> mSectionMyJobs
                ?: (if (Settings.get().hasServerConfig()) MyJobsFragment.newInstance() else Fragment())
                    .also { mSectionMyJobs = it }
            AccountLoginFragment.POSITION -> mSectionAccount
                ?: when {
                    !Settings.get().hasServerConfig() -> Fragment()
                    Statics.hasValidRegistration(prefs) -> AccountLoggedInFragment.newInstance()
                    else -> AccountLoginFragment.newInstance()
                }.also { mSectionAccount = it }
            SETTINGS_POSITION -> mSectionSettings
            else -> mSectionHelp
        }

        /**
         * Blank pages get their fragments, and the account page follows the login, which a config
         * change may have reset.
         */
        fun rebuildConfigSections() {
            if (mSectionMyJobs !is MyJobsFragment) mSectionMyJobs = null
            val registered = Statics.hasValidRegistration(prefs)
            if (!(mSectionAccount is AccountLoggedInFragment && registered || mSectionAccount is AccountLoginFragment && !registered)) {
                mSectionAccount = null
            }
            notifyDataSetChanged()
        }

        override fun getCount(): Int = PAGE_COUNT

        override fun getItem(position: Int): Fragment = section(position)

        override fun getItemId(position: Int): Long = itemIds.getOrPut(section(position)) { nextItemId++ }

        override fun getItemPosition(`object`: Any): Int =
            (0 until PAGE_COUNT).firstOrNull { section(it) === `object` } ?: POSITION_NONE

        /**
         * Only replaced pages get here (all pages stay alive); they are removed, not detached.
         */
        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
            fragmentManager.beginTransaction().remove(`object` as Fragment).commitAllowingStateLoss()
        }

        override fun getPageTitle(position: Int): CharSequence = getString(
            when (position) {
                MyJobsFragment.POSITION -> R.string.title_section_myjobs
                AccountLoginFragment.POSITION -> R.string.title_section_account
                SETTINGS_POSITION -> R.string.title_section_settings
                else -> R.string.title_section_help
            }
        )
    }

    companion object {
        /**
         * Set when a sub-activity's result arrives, so that the next onResume does not reload.
         */
        @JvmField
        var cameFromSubActivity = false
        const val SETTINGS_POSITION = 2
        private const val PAGE_COUNT = 4
        const val PRINTER_REQUEST = 100
        const val OUTPUT_OPTIONS_REQUEST = 200
        private const val FILE_EXPLORE_REQUEST = 400
    }
}
