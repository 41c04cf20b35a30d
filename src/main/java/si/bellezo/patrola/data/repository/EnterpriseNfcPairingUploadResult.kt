/*
 * Holds the reply to an NFC pairing upload, including its raw payload text.
 */
package si.bellezo.patrola.data.repository

data class EnterpriseNfcPairingUploadResult(
    val scanId: String,
    val status: String,
    val receivedAt: String?,
    val rawPayload: String
)
