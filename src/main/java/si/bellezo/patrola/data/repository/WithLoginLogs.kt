/*
 * Returns copy with loginLogs replaced wholesale by the given list.
 */
package si.bellezo.patrola.data.repository

internal fun AdminDashboard.withLoginLogs(loginLogs: List<si.bellezo.patrola.data.local.LoginLogEntity>): AdminDashboard {
    return copy(loginLogs = loginLogs)
}
