/*
 * Groups phone provisioning output: identifiers, sync token, NFC flag and raw payload.
 */
package si.bellezo.patrola.data.repository

data class EnterprisePhoneProvisionResult(
    val phoneId: String,
    val companyId: String,
    val locationId: String?,
    val patrolPersonnelId: String?,
    val syncToken: String,
    val isNfcSyncAble: Boolean,
    val rawPayload: String,
)
