/*
 * Copies the admin dashboard with its latest-session user name replaced, null included.
 */
package si.bellezo.patrola.data.repository

internal fun AdminDashboard.withLatestSessionUserName(
    latestSessionUserName: String?,
) = copy(latestSessionUserName = latestSessionUserName)
