package com.fendabex.peltevex.activity

import android.app.Activity
import android.app.Fragment
import android.app.FragmentManager
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.legacy.app.FragmentPagerAdapter
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.peltevex.mobilegateway.connectivity.IGatewayClient
import com.peltevex.mobilegateway.connectivity.request.PrintContext
import com.peltevex.mobilegateway.connectivity.result.Printer
import com.peltevex.mobilegateway.connectivity.result.XmlResultParseException
import com.fendabex.peltevex.R
import com.fendabex.peltevex.factory.GatewayClientFactory
import com.fendabex.peltevex.fragment.printermanager.DefaultPrinterListViewFragment
import com.fendabex.peltevex.fragment.printermanager.FavoritesFragment
import com.fendabex.peltevex.fragment.printermanager.GroupPrintersFragment
import com.fendabex.peltevex.fragment.printermanager.PrinterGroupsFragment
import com.fendabex.peltevex.util.AllPrinterRetriever
import com.fendabex.peltevex.util.OAuthService
import com.fendabex.peltevex.util.PrinterRetriever
import com.fendabex.peltevex.util.QrCodeScanner
import com.fendabex.peltevex.util.QrCodeScannerResult
import com.fendabex.peltevex.util.Statics
import java.io.IOException

/**
 * Picks a printer from the favourites or the printer groups, or by scanning its QR code when
 * "parameter_qr_enabled" is set. The pick returns RESULT_OK with the id under
 * "parameter_printerid". "parameter_context" is true when a document is submitted (printers for
 * mobile, checked for Submit) and false when held jobs are released (all printers, checked for
 * Release).
 */
class PrinterManagerActivity : ComponentActivity(), ICommonAuthed, QrCodeScannerResult {

    private val oAuthService = OAuthService.forActivity(this)
    private var printers: List<Printer> = emptyList()
    private lateinit var viewPager: ViewPager

    private val isSubmitContext: Boolean
        get() = intent.getBooleanExtra("parameter_context", false)

    /**
     * Enabled while the groups page shows one group's printers; Back then brings the groups back.
     */
    private val backToGroups = object : OnBackPressedCallback(false) {
        override fun handleOnBackPressed() {
            val groups = PrinterGroupsFragment.newInstance()
            mSectionsPagerAdapter.setPrinterGroupsFragment(groups)
            // The pager adds the new page at once, so the fragment is attached before it gets the
            // printers it groups.
            mSectionsPagerAdapter.notifyDataSetChanged()
            groups.updateWithPrinters(printers)
            viewPager.currentItem = 1
        }
    }

    @Suppress("DEPRECATION")
    val mSectionsPagerAdapter = SectionsPagerAdapter(fragmentManager)

    override fun onCreate(savedInstanceState: Bundle?) {
        // No pages are restored from a saved state: the adapter makes them anew and the printers
        // are loaded again.
        super.onCreate(null)
        setContentView(R.layout.activity_printer_manager)
        viewPager = findViewById(R.id.printerManagerPager)
        viewPager.adapter = mSectionsPagerAdapter
        onBackPressedDispatcher.addCallback(this, backToGroups)

        object : AllPrinterRetriever(this, this, isSubmitContext) {
            override fun onPrintersRetrieved(printers: List<Printer>) {
                this@PrinterManagerActivity.printers = printers
                mSectionsPagerAdapter.updateWithPrinters(printers)
            }

            // AllPrinterRetriever has already shown the error.
            override fun onPrintersRetrievedWithError(errMsg: String) {}
        }.retrievePrinters()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        if (intent.getBooleanExtra("parameter_qr_enabled", false)) {
            menuInflater.inflate(R.menu.menu_printer_manager, menu)
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId != R.id.action_scan_printer) {
            return super.onOptionsItemSelected(item)
        }
        QrCodeScanner.startScan(this, null)
        return true
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        QrCodeScanner.onActivityResult(this, this, requestCode, resultCode, data)
    }

    /**
     * The scanned printer is returned only once the gateway knows it in this context.
     */
    override fun onQrCodeScannedSuccess(printerId: String) {
        object : PrinterRetriever(this, this) {
            override fun printerRetrieved(printer: Printer) {
                setResult(Activity.RESULT_OK, Intent().putExtra("parameter_printerid", printer.id))
                finish()
            }
        }.retrievePrinter(printerId, if (isSubmitContext) PrintContext.Submit else PrintContext.Release)
    }

    override val prefs: SharedPreferences
        get() = Statics.getPrefs(this)

    @Throws(XmlResultParseException::class, IOException::class)
    override fun newUnauthedGatewayClient(): IGatewayClient = GatewayClientFactory.createUnauthedClient(prefs)

    @Throws(XmlResultParseException::class, IOException::class)
    override fun newAuthedGatewayClient(): IGatewayClient = GatewayClientFactory.createAuthedClient(prefs, oAuthService)

    /**
     * Page 0 is the favourites, page 1 the groups page. Each fragment put on the groups page gets
     * a new item id, and the replaced one answers POSITION_NONE, so the pager swaps it.
     */
    inner class SectionsPagerAdapter(fragmentManager: FragmentManager) : FragmentPagerAdapter(fragmentManager) {
        private val favoritesFragment = FavoritesFragment.newInstance()
        private var printerGroupsFragment: DefaultPrinterListViewFragment<*> = PrinterGroupsFragment.newInstance()
        private var printerGroupsItemId = 1L

        fun setPrinterGroupsFragment(fragment: DefaultPrinterListViewFragment<*>) {
            printerGroupsFragment = fragment
            printerGroupsItemId++
            backToGroups.isEnabled = fragment is GroupPrintersFragment
        }

        fun updateWithPrinters(printers: List<Printer>) {
            favoritesFragment.updateWithPrinters(printers)
            printerGroupsFragment.updateWithPrinters(printers)
        }

        override fun getItem(position: Int): Fragment = if (position == 0) favoritesFragment else printerGroupsFragment

        override fun getCount(): Int = 2

        override fun getItemId(position: Int): Long = if (position == 0) 0 else printerGroupsItemId

        override fun getItemPosition(item: Any): Int =
            if (item === favoritesFragment || item === printerGroupsFragment) PagerAdapter.POSITION_UNCHANGED else PagerAdapter.POSITION_NONE

        override fun getPageTitle(position: Int): CharSequence =
            getString(if (position == 0) R.string.printer_manager_favorites else R.string.misc_printer_groups)
    }
}
