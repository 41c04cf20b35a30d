/*
 * Maps sync and device status to one short label; the first matching condition wins, so sync
 * problems mask NFC or GPS issues.
 */
package si.bellezo.patrola.ui.patrol

fun patrolReadinessLabel(
    syncState: EnterpriseSyncState,
    pendingSyncCount: Int,
    deviceNfcAvailable: Boolean,
    deviceNfcEnabled: Boolean,
    locationPermissionGranted: Boolean,
    locationServiceEnabled: Boolean
): String = when {
    syncState == EnterpriseSyncState.SYNCING -> "SYNCING"
    syncState == EnterpriseSyncState.OFFLINE -> "OFFLINE"
    syncState == EnterpriseSyncState.ERROR -> "SYNC ERROR"
    // Reached only when the state is READY; for example, pendingSyncCount 3 with NFC off still
    // gives SYNC PENDING.
    pendingSyncCount > 0 -> "SYNC PENDING"
    !deviceNfcAvailable || !deviceNfcEnabled -> "CHECK NFC"
    !locationPermissionGranted -> "ALLOW GPS"
    !locationServiceEnabled -> "CHECK GPS"
    else -> "READY"
}
