/*
 * Snapshot of app mode, whether a token is saved, and NFC sync ability.
 */
package si.bellezo.patrola.data.repository

data class EnterpriseSyncStatus(
    val appMode: String,
    val tokenSaved: Boolean,
    val nfcSyncAble: Boolean,
)
