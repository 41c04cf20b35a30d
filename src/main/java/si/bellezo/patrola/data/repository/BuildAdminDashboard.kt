/*
 * Assembles an AdminDashboard from loaded users, checkpoints, schedules and settings, keeping only
 * USER-role accounts.
 */
package si.bellezo.patrola.data.repository

/**
 * AdminDashboard fields not named here take their constructor defaults, which the
 * withFloorMaps-style extensions can fill in.
 */
internal fun buildAdminDashboard(
    users: List<si.bellezo.patrola.data.local.AppUserEntity>,
    checkpoints: List<si.bellezo.patrola.data.local.OrderedCheckpointDetails>,
    schedules: List<si.bellezo.patrola.data.local.PatrolScheduleEntity>,
    settings: si.bellezo.patrola.data.local.AppSettingsEntity,
) = AdminDashboard(
    users = users.filter { it.role == si.bellezo.patrola.data.local.AppUserRole.USER },
    checkpoints = checkpoints,
    schedules = schedules,
    settings = settings,
)
