/*
 * Copies the dashboard, replacing only its pending sync count.
 */
package si.bellezo.patrola.data.repository

internal fun PatrolDashboard.withPendingSyncCount(count: Int): PatrolDashboard =
    copy(pendingSyncCount = count)
