/*
 * Defines the Room table that holds the app's configuration as one row of columns: an admin
 * password hash, mode and theme strings, company and site details, report delivery settings, GPS
 * and NFC tuning values, issue-report presets and enterprise sync state. Every column except
 * adminPasswordHash and updatedAtEpochMillis has a default, so a row can be built from just those
 * two values and then changed with the data class copy(). Choices such as report frequency and
 * login method are stored as enum names, not ordinals. Renaming one of those enum constants would
 * leave stored rows holding a name that no longer matches it.
 */
package si.bellezo.patrola.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * The primary key defaults to 1, so every row built without an explicit settingsId shares that
 * key. The issue fields are plain text lists. issueReportOptions and issueUrgencyOptions hold one
 * entry per newline. issuePresetUrgencies, issueReportContexts and issueUrgencyActions hold one
 * tab-separated pair per line. For example, "Door unlocked\tHigh" pairs the report option Door
 * unlocked with High, which is one of the entries in issueUrgencyOptions. Most unset text fields
 * default to null, but companyShortName, incidentPolicyJson and incidentConfigRevision default to
 * an empty string instead.
 */
@Entity(tableName = "app_settings")
data class AppSettingsEntity(
    @PrimaryKey val settingsId: Int = 1,
    val adminPasswordHash: String,
    val appMode: String = "Enterprise",
    val appTheme: String = "SILVER",
    val mapMode: String = "AUTOMATIC",
    val companyName: String? = null,
    val companyShortName: String = "",
    val restrictStartToSchedule: Boolean = false,
    val companyEmail: String? = null,
    val companyContact: String? = null,
    val siteName: String? = null,
    val siteAddress: String? = null,
    val siteCity: String? = null,
    val sitePostalCode: String? = null,
    val sitePhone: String? = null,
    val reportEmail: String? = null,
    val reportEmailRelayUrl: String = "https://reports.example/api/v1/reports/email",
    val reportEmailRelayToken: String = "change-me-before-production",
    val emailReportsPerMonth: Int = 10,
    val gpsSampleIntervalSeconds: Int = 30,
    val patrolStartGraceMinutes: Int = 10,
    val noMovementThresholdMeters: Float = 20f,
    val noMovementWindowMinutes: Int = 10,
    val alertsEnabled: Boolean = true,
    val nfcEnabled: Boolean = true,
    val nfcLimit: Int = 100,
    val gpsTrackingEnabled: Boolean = false,
    val schedulerEnabled: Boolean = true,
    val autoFullscreenMap: Boolean = false,
    val alarmEnabled: Boolean = false,
    val alarmBeforeMinutes: Int = 10,
    val alarmBeepEnabled: Boolean = true,
    val nfcRequiredScanOrder: Boolean = true,
    val nfcScanBeepEnabled: Boolean = true,
    val nfcLocationLockEnabled: Boolean = true,
    val nfcLocationRadiusMeters: Int = 10,
    val nfcGpsSecureScanEnabled: Boolean = true,
    val nfcGpsSecureScanMode: String = "ALL",
    val nfcUserTagSharingEnabled: Boolean = false,
    val nfcOutdoorGpsOffsetMeters: Int = 8,
    val nfcIndoorGpsOffsetMeters: Int = 8,
    val nfcMaxGpsOffsetMeters: Int = 100,
    val usersLimit: Int = 50,
    val periodicReportsEnabled: Boolean = false,
    val periodicReportFrequency: String = PeriodicReportFrequency.DAILY.name,
    val periodicReportDay: Int = 1,
    val periodicReportRecipientEmail: String? = null,
    val reportEmailDeliveryMethod: String = "SMTP",
    val gmailAccountEmail: String? = null,
    val smtpHost: String? = null,
    val smtpPort: Int = 587,
    val smtpUsername: String? = null,
    val smtpPassword: String? = null,
    val smtpFromEmail: String? = null,
    val periodicReportsHtml: Boolean = true,
    val countryCode: String = "SI",
    val appLanguageCode: String = "en",
    val userLoginMethod: String = UserLoginMethod.USER_PASSWORD.name,
    val sharedUserLoginNfcTagUid: String? = null,
    val deviceUserMode: String = "SHARED",
    val personalDeviceUserId: Long? = null,
    val issueReportOptions: String = "Door unlocked\nLight not working\nDamage\nWindow open\nCannot access site\nEquipment issue\nBroken NFC",
    val issueUrgencyOptions: String = "Low\nMedium\nHigh",
    val issuePresetUrgencies: String = "Door unlocked\tHigh\nLight not working\tMedium\nDamage\tHigh\nWindow open\tMedium\nCannot access site\tMedium\nEquipment issue\tLow\nBroken NFC\tMedium",
    val issueReportContexts: String = "Door unlocked\tON_PATROL\nLight not working\tON_PATROL\nDamage\tON_PATROL\nWindow open\tON_PATROL\nCannot access site\tOFF_PATROL\nEquipment issue\tOFF_PATROL\nBroken NFC\tON_PATROL",
    val issueUrgencyActions: String = "Low\tLog in diary\nMedium\tCall during working hours\nHigh\tCall immediately",
    val incidentPolicyJson: String = "",
    val incidentConfigRevision: String = "",
    val holidaysUpdatedAtEpochMillis: Long? = null,
    val enterpriseSyncPending: Boolean = false,
    val enterpriseSyncReason: String? = null,
    val enterpriseSyncedAtEpochMillis: Long? = null,
    val enterpriseSyncApiBaseUrl: String? = null,
    val enterpriseSyncToken: String? = null,
    val enterprisePhoneId: String? = null,
    val enterpriseCompanyId: String? = null,
    val enterpriseLocationId: String? = null,
    val enterprisePatrolPersonnelId: String? = null,
    val enterpriseNfcSyncAble: Boolean = false,
    val updatedAtEpochMillis: Long,
)
