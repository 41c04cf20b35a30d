/*
 * Counts of users, checkpoints and schedules imported by a configuration sync.
 */
package si.bellezo.patrola.data.repository

data class EnterpriseMobileConfigSyncResult(
    val usersImported: Int,
    val checkpointsImported: Int,
    val schedulesImported: Int,
    val nfcSyncAble: Boolean
)
