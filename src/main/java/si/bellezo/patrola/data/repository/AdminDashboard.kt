/*
 * Bundles everything an admin view reads into one immutable value: user, checkpoint, schedule,
 * login, floor map, holiday and settings lists, plus a summary of the latest session and several
 * report lookups. Report sessions are held in a list, and their scans, user names and issues sit
 * in separate maps keyed by Long ids.
 */
package si.bellezo.patrola.data.repository

import si.bellezo.patrola.data.local.AppSettingsEntity
import si.bellezo.patrola.data.local.AppUserEntity
import si.bellezo.patrola.data.local.FloorMapEntity
import si.bellezo.patrola.data.local.FloorMapPointEntity
import si.bellezo.patrola.data.local.HolidayCountryEntity
import si.bellezo.patrola.data.local.HolidayDateEntity
import si.bellezo.patrola.data.local.IssueReportEntity
import si.bellezo.patrola.data.local.LoginLogEntity
import si.bellezo.patrola.data.local.NfcScanEntity
import si.bellezo.patrola.data.local.OrderedCheckpointDetails
import si.bellezo.patrola.data.local.PatrolScheduleEntity
import si.bellezo.patrola.data.local.PatrolSessionEntity
import si.bellezo.patrola.data.local.ReportScheduleCheckpointDetails

/**
 * Every field has a default (empty collections, null, zero, or the result of
 * defaultAppSettings()), so AdminDashboard() stands for nothing loaded yet. A caller can fill only
 * what it has, and a screen can read any field without a null check except the two nullable
 * latest-session fields.
 */
data class AdminDashboard(
    val users: List<AppUserEntity> = emptyList(),
    val checkpoints: List<OrderedCheckpointDetails> = emptyList(),
    val schedules: List<PatrolScheduleEntity> = emptyList(),
    val latestSession: PatrolSessionEntity? = null,
    val latestSessionScanCount: Int = 0,
    val latestSessionUserName: String? = null,
    val latestSessionCheckpoints: List<ReportCheckpointStatus> = emptyList(),
    val reportSessions: List<PatrolSessionEntity> = emptyList(),
    val reportScansBySessionId: Map<Long, List<NfcScanEntity>> = emptyMap(),
    val reportCheckpointsByScheduleId: Map<Long, List<ReportScheduleCheckpointDetails>> = emptyMap(),
    val reportUserNamesBySessionId: Map<Long, String> = emptyMap(),
    val reportIssuesBySessionId: Map<Long, List<IssueReportEntity>> = emptyMap(),
    val loginLogs: List<LoginLogEntity> = emptyList(),
    val floorMaps: List<FloorMapEntity> = emptyList(),
    val floorMapPoints: List<FloorMapPointEntity> = emptyList(),
    val holidayCountries: List<HolidayCountryEntity> = emptyList(),
    val holidayDates: List<HolidayDateEntity> = emptyList(),
    val settings: AppSettingsEntity = defaultAppSettings(),
)
