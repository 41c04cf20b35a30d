package si.bellezo.patrola.ui.patrol

/**
 * What a pairing QR names: the Sync API, the provisioning code and an optional phone name.
 */
data class EnterprisePairingPayload(
    val syncApiBaseUrl: String,
    val provisioningCode: String,
    val displayName: String?
)
