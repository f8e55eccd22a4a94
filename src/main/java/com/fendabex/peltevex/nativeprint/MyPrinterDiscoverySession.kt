/*
 * Publishes gateway printers to the Android print framework. When discovery starts, it asks
 * AllPrinterRetriever for the printers through the ICommonAuthed clients. It turns each printer
 * into a PrinterInfo whose id is generated by the print service from the printer's id, and adds it
 * with the same fixed capabilities. The other lifecycle callbacks only log.
 */
package com.fendabex.peltevex.nativeprint

import android.print.PrintAttributes
import android.print.PrinterCapabilitiesInfo
import android.print.PrinterId
import android.print.PrinterInfo
import android.printservice.PrintService
import android.printservice.PrinterDiscoverySession
import com.peltevex.mobilegateway.connectivity.result.Printer
import com.fendabex.peltevex.activity.ICommonAuthed
import com.fendabex.peltevex.util.AllPrinterRetriever
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class MyPrinterDiscoverySession(val common: ICommonAuthed, val printService: PrintService) : PrinterDiscoverySession() {

    private val log: Logger = LoggerFactory.getLogger(this::class.java)

    companion object {
        var printers: List<Printer>? = null
    }

    override fun onStartPrinterDiscovery(priorityList: List<PrinterId>) {
        log.debug("onStartPrinterDiscovery: $priorityList")

        // Results arrive through the two callbacks below; on error nothing is added, so the
        // session shows no printers for that discovery run.
        object : AllPrinterRetriever(common, null, true) {

            public override fun onPrintersRetrieved(printers: List<Printer>) {
                log.debug("Adding printers...")

                this@MyPrinterDiscoverySession.addPrinters(printers.map {
                    // The gateway printer id becomes this PrinterId's local id, which
                    // MyPrintService reads back when it prints; every printer is reported idle.
                    val printerId = this@MyPrinterDiscoverySession.printService.generatePrinterId(it.id)
                    PrinterInfo.Builder(printerId, it.name, PrinterInfo.STATUS_IDLE)
                        .setCapabilities(this@MyPrinterDiscoverySession.generatePrinterCapabilities(
                            printerId)).build() })

                log.debug("Adding printers...done")
            }

            public override fun onPrintersRetrievedWithError(errMsg: String) {
                log.error(errMsg)
            }
        }.retrievePrinters()
    }

    private fun generatePrinterCapabilities(printerId: PrinterId): PrinterCapabilitiesInfo {
        // Each printer gets its own capabilities object, but all get the same values, tied to the
        // given printerId.
        return PrinterCapabilitiesInfo.Builder(printerId).run {
            // Fixed capabilities: A4, one resolution, colour or monochrome
            addMediaSize(PrintAttributes.MediaSize.ISO_A4, true)
            addResolution(PrintAttributes.Resolution("Default", "Default", 360, 360), true)
            // Both modes are allowed and colour is the default, so jobs arrive monochrome only
            // when the user picks it.
            setColorModes(PrintAttributes.COLOR_MODE_COLOR or PrintAttributes.COLOR_MODE_MONOCHROME,
                PrintAttributes.COLOR_MODE_COLOR)
            build()
        }
    }

    /**
     * Printer status stays at the idle value set when the printer was added, because this callback
     * only logs.
     */
    override fun onStartPrinterStateTracking(printerId: PrinterId) {
        log.debug("onStartPrinterStateTracking: $printerId")
    }

    override fun onStopPrinterDiscovery() {
        log.debug("onStopPrinterDiscovery")
    }

    override fun onStopPrinterStateTracking(printerId: PrinterId) {
        log.debug("onStopPrinterStateTracking: $printerId")
    }

    override fun onDestroy() {
        log.debug("onDestroy")
    }

    /**
     * No printer is re-checked here, so printers added earlier keep the info they were given.
     */
    override fun onValidatePrinters(printerIds: MutableList<PrinterId>) {
        log.debug("onValidatePrinters: $printerIds")
    }
}
