/*
 * Decides whether an NFC scan result should trigger warning feedback.
 */
package si.bellezo.patrola.data.repository

/**
 * True for any non-Success result, or for a Success whose requiresWarningTone is set.
 */
fun NfcScanResult.needsWarningFeedback(): Boolean =
    this !is NfcScanResult.Success || requiresWarningTone
