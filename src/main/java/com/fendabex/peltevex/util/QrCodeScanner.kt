/*
 * Launches a QR-code scan through the ZXing IntentIntegrator, from a fragment when one is given or
 * else from the activity, and turns the scanned text into a printer id. startScan keeps the
 * activity and fragment in this singleton, so each call replaces them and the install prompt uses
 * the latest ones. When the scan can't be started, a dialog offers to open the scanner's store
 * page. The host must forward its activity results to onActivityResult, which parses the content
 * and hands the id to the delegate or shows an error dialog.
 */
package com.fendabex.peltevex.util

import android.app.Activity
import android.app.Fragment
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import com.google.zxing.integration.android.IntentIntegrator
import com.fendabex.peltevex.R
import org.slf4j.LoggerFactory

object QrCodeScanner {

    private val log = LoggerFactory.getLogger(this::class.java)
    /**
     * Request code shared by the scan launch and the check in onActivityResult; results carrying
     * any other code are left to the caller.
     */
    private const val SCANPRINTER_REQUEST_CODE = 234
    private var fragment: Fragment? = null
    private var activity: Activity? = null

    fun startScan(activity: Activity, fragment: Fragment?) {
        this.activity = activity
        this.fragment = fragment
        startScan()
    }

    private fun startScan() {
        try {
            // Any exception thrown while launching the scan leads to the store prompt below
            // instead of reaching the caller.
            startActivityForResult(SCANPRINTER_REQUEST_CODE)
        } catch (e: Exception) {
            val title = activity?.getString(R.string.misc_information)
            val message = activity?.getString(R.string.alert_scanner_not_installer)
            val ok = activity?.getString(R.string.misc_ok)
            val cancel = activity?.getString(R.string.misc_cancel)

            AlertHelper.newAlertDialog(
                activity,
                title,
                message,
                ok,
                cancel) { dialog, button ->
                log.debug("on click")
                if (button == DialogInterface.BUTTON_POSITIVE) {
                    log.debug("forwarding to google store.")
                    val marketUri = Uri.parse("market://details?id=com.google.zxing.client.android")
                    val marketIntent = Intent(Intent.ACTION_VIEW, marketUri)
                    activity?.startActivity(marketIntent)
                }
            }.show()
        }
    }

    private fun startActivityForResult(requestCode: Int) {
        // A stored fragment takes precedence over the activity.
        if (fragment != null) {
            IntentIntegrator.forFragment(fragment)
                .setRequestCode(requestCode)
                .setDesiredBarcodeFormats("QR_CODE")
                .initiateScan()
        } else {
            val intentIntegrator = IntentIntegrator(activity)
            intentIntegrator.setRequestCode(requestCode)
            intentIntegrator.setDesiredBarcodeFormats("QR_CODE")
            intentIntegrator.initiateScan()
        }
    }

    /**
     * A printerId could be scanned from one of the following formats:
     *
     * Raw id:
     *      "9931eb77-fe30-4724-9762-a76293dcea33"
     * URL:
     *      "https://<server>/api/printer?pid=props:CTN=<insertModelNumberHere>"
     * eop scheme with print server:
     *      "eop://<server>/?pid=34f40129-4bb8-4322-9e4b-11f15efe0b92"
     * eop scheme with print server and query string:
     *      "eop://<server>/?pid=34f40129-4bb8-4322-9e4b-11f15efe0b92&r=newscanner"
     * eop scheme with no print server, only query string:
     *      "eop://?ipid=34f40129-4bb8-4322-9e4b-11f15efe0b92&iu=<server>/api&eu=<server>&cid=<clientId>"
     * eop scheme with org invitiation:
     *      "eop://<server>/?opid=9b6bf39e-9ff6-46fd-a2bf-8cb20bf58667"
     */
    @Throws(Exception::class)
    fun parsePrinterIdFromScan(scannedString: String): String {
        if (!scannedString.startsWith("eop://")) {
            //No eop://, not an eop:// scheme:
            return scannedString
        } else {
            //See if scheme included a printer id:
            val query = scannedString.split("?")[1]

            // Takes the first parameter whose name starts with pid; ipid and opid don't start with
            // it, so they reach the checks below.
            val pidNvp = query.split("&").firstOrNull { it.startsWith("pid") }
            if (pidNvp?.split("=")?.size ?: 0 > 1) {
                // Example: query "pid=X&r=newscanner" gives the pair "pid=X" and returns "X", the
                // text between the first and second "="; a bare "pid" splits into one part and
                // falls through.
                return pidNvp!!.split("=")[1]
            }

            //Otherwise this could be a registerUri scheme, then return the whole
            //scanned string.
            val registerUriHasPrinterId = query.split("&").firstOrNull { it.startsWith("ipid") } != null
            // Register links are returned whole, as the scanned string, not just the id.
            if (registerUriHasPrinterId) {
                return scannedString
            }

            //Otherwise it has to be an org invitation, or there is no printer id:
            val orgInvitationHasPrinterId = query.split("&").firstOrNull { it.startsWith("opid") } != null
            // Invitation links are likewise returned whole; a query with none of pid, ipid or opid
            // throws.
            if (orgInvitationHasPrinterId) {
                return scannedString
            } else {
                throw Exception("No printer id parameter!")
            }
        }

    }

    fun onActivityResult(delegate: QrCodeScannerResult, activity: Activity, requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        log.debug("checking result...")

        // Returning false tells the caller the result did not come from this scanner.
        if (requestCode != SCANPRINTER_REQUEST_CODE) {
            return false
        }

        if (resultCode == Activity.RESULT_OK) {
            // For an OK result, data is required to be non-null; this !! sits outside the try
            // below.
            val scanContent = data!!.getStringExtra("SCAN_RESULT")
            val scanFormat = data.getStringExtra("SCAN_RESULT_FORMAT")
            log.debug(String.format("Scan result: content=%s, format=%s", scanContent, scanFormat))

            try {
                var error: Exception? = null
                var printerId: String? = null

                // A null scan content leaves both printerId and error null, so the method returns
                // true without any dialog.
                if (scanContent != null) {
                    try {
                        printerId = parsePrinterIdFromScan(scanContent)
                    } catch (e: Exception) {
                        log.error(e.message)
                        error = Exception(activity.getString(R.string.alert_error_on_parsing_qrcode))
                    }
                }

                if (error == null) {
                    if (printerId != null) {
                        // An exception from the delegate is reported as an unrecognized QR code,
                        // distinct from the parse error above.
                        try {
                            delegate.onQrCodeScannedSuccess(printerId)
                            return true
                        } catch (e:Exception) {
                            log.error(e.message)
                            error = Exception(activity.getString(R.string.alert_unrecognized_qr_code))
                        }
                    } else {
                        return true
                    }
                }
                if (error != null) {
                    log.error(error.message)
                    AlertHelper.newAlertDialog(
                        activity,
                        activity.getString(R.string.misc_information),
                        error.message,
                        activity.getString(R.string.misc_ok)
                    ).show()
                }
            } catch (any: Throwable) {}
        }

        // Cancelled scans with the matching request code are still reported as handled.
        return true
    }

}
