/*
 * Sync states; patrolReadinessLabel reports every state except READY directly.
 */
package si.bellezo.patrola.ui.patrol

enum class EnterpriseSyncState {
    READY,
    SYNCING,
    OFFLINE,
    ERROR
}
