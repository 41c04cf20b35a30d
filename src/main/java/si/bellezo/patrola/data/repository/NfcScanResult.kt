/*
 * Closed set of outcomes for one NFC checkpoint scan, so an exhaustive when must handle each case;
 * failures carry only the tag UID or checkpoint name needed to report them.
 */
package si.bellezo.patrola.data.repository

sealed interface NfcScanResult {
    data object NoActivePatrol : NfcScanResult

    data class UnknownTag(
        val tagUid: String
    ) : NfcScanResult

    data class NotOnRoute(
        val checkpointName: String
    ) : NfcScanResult

    data class WrongOrder(
        val expectedName: String
    ) : NfcScanResult

    data class AlreadyScanned(
        val checkpointName: String
    ) : NfcScanResult

    /**
     * Location messages default to null and the warning tone to off, so a plain success needs only
     * the name and order flag.
     */
    data class Success(
        val checkpointName: String,
        val matchedExpectedOrder: Boolean,
        val locationStatusMessage: String? = null,
        val locationWarningMessage: String? = null,
        val requiresWarningTone: Boolean = false
    ) : NfcScanResult
}
