/*
 * Copies the admin dashboard with its latest session replaced; passing null clears it.
 */
package si.bellezo.patrola.data.repository

import si.bellezo.patrola.data.local.PatrolSessionEntity

internal fun AdminDashboard.withLatestSession(
    latestSession: PatrolSessionEntity?,
) = copy(latestSession = latestSession)
