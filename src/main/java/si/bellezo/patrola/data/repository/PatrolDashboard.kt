/*
 * Holds one immutable snapshot of patrol state: sync and reminder status, the active guard,
 * schedule and session with checkpoint progress, GPS track samples, floor maps and issue reports,
 * and app settings.
 */
package si.bellezo.patrola.data.repository

import si.bellezo.patrola.data.local.AppSettingsEntity
import si.bellezo.patrola.data.local.FloorMapEntity
import si.bellezo.patrola.data.local.FloorMapPointEntity
import si.bellezo.patrola.data.local.GuardEntity
import si.bellezo.patrola.data.local.IssueReportEntity
import si.bellezo.patrola.data.local.PatrolScheduleEntity
import si.bellezo.patrola.data.local.PatrolSessionEntity
import si.bellezo.patrola.data.local.PatrolSessionStatus

/**
 * Every property has a default, so PatrolDashboard() gives an empty state with zero counts, null
 * entities, empty lists, starting allowed, day type "Weekday" and settings from
 * defaultAppSettings(); as a data class, copy() replaces only the named fields.
 */
data class PatrolDashboard(
    val pendingSyncCount: Int = 0,
    val nextReminderStartAt: Long? = null,
    val activeGuard: GuardEntity? = null,
    val activeSchedule: PatrolScheduleEntity? = null,
    val requiredCheckpoints: List<ScheduleCheckpointProgress> = emptyList(),
    val activeSession: PatrolSessionEntity? = null,
    val latestSession: PatrolSessionEntity? = null,
    val displayLastPatrolStatus: PatrolSessionStatus? = null,
    val displayLastPatrolEarly: Boolean = false,
    val scheduleAllowsStart: Boolean = true,
    val gpsTrackPointCount: Int = 0,
    val gpsTrackPoints: List<GpsLocationSample> = emptyList(),
    val patrolDayType: String = "Weekday",
    val latestGpsSample: GpsLocationSample? = null,
    val floorMaps: List<FloorMapEntity> = emptyList(),
    val floorMapPoints: List<FloorMapPointEntity> = emptyList(),
    val issueReports: List<IssueReportEntity> = emptyList(),
    val settings: AppSettingsEntity = defaultAppSettings(),
)
