package com.fendabex.peltevex.util

/**
 * Receives the printer id that QrCodeScanner.onActivityResult read from a scanned code.
 */
interface QrCodeScannerResult {
    fun onQrCodeScannedSuccess(printerId: String)
}
