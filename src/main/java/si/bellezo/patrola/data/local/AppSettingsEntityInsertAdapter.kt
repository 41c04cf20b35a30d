/*
 * Writes an AppSettingsEntity into the app_settings table as one INSERT OR REPLACE statement.
 * createQuery supplies the SQL with one positional placeholder per column, and bind fills those
 * placeholders from the entity's fields in the same order, so the column list and the bind indices
 * must change together. Booleans are stored as 1 or 0 and numbers as SQLite integers or reals.
 * Each nullable field is checked, so a null becomes SQL NULL instead of a bound value. Room calls
 * createQuery to prepare the statement and then bind for each entity it inserts.
 */
package si.bellezo.patrola.data.local

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

/**
 * Under INSERT OR REPLACE, SQLite first deletes any existing row that would break a uniqueness
 * constraint with the new one, so saving settings overwrites that row rather than failing.
 */
class AppSettingsEntityInsertAdapter : EntityInsertAdapter<AppSettingsEntity>() {
  /**
   * Column order sets the parameter numbers: the first name is parameter 1 and the last,
   * updatedAtEpochMillis, is parameter 80, the highest index bound below. Adding a column means
   * adding a name, a ?, and a bind call at the matching position.
   */
  protected override fun createQuery(): String =
      "INSERT OR REPLACE INTO `app_settings` (`settingsId`,`adminPasswordHash`,`appMode`,`appTheme`,`mapMode`,`companyName`,`companyShortName`,`restrictStartToSchedule`,`companyEmail`,`companyContact`,`siteName`,`siteAddress`,`siteCity`,`sitePostalCode`,`sitePhone`,`reportEmail`,`reportEmailRelayUrl`,`reportEmailRelayToken`,`emailReportsPerMonth`,`gpsSampleIntervalSeconds`,`patrolStartGraceMinutes`,`noMovementThresholdMeters`,`noMovementWindowMinutes`,`alertsEnabled`,`nfcEnabled`,`nfcLimit`,`gpsTrackingEnabled`,`schedulerEnabled`,`autoFullscreenMap`,`alarmEnabled`,`alarmBeforeMinutes`,`alarmBeepEnabled`,`nfcRequiredScanOrder`,`nfcScanBeepEnabled`,`nfcLocationLockEnabled`,`nfcLocationRadiusMeters`,`nfcGpsSecureScanEnabled`,`nfcGpsSecureScanMode`,`nfcUserTagSharingEnabled`,`nfcOutdoorGpsOffsetMeters`,`nfcIndoorGpsOffsetMeters`,`nfcMaxGpsOffsetMeters`,`usersLimit`,`periodicReportsEnabled`,`periodicReportFrequency`,`periodicReportDay`,`periodicReportRecipientEmail`,`reportEmailDeliveryMethod`,`gmailAccountEmail`,`smtpHost`,`smtpPort`,`smtpUsername`,`smtpPassword`,`smtpFromEmail`,`periodicReportsHtml`,`countryCode`,`appLanguageCode`,`userLoginMethod`,`sharedUserLoginNfcTagUid`,`deviceUserMode`,`personalDeviceUserId`,`issueReportOptions`,`issueUrgencyOptions`,`issuePresetUrgencies`,`issueReportContexts`,`issueUrgencyActions`,`incidentPolicyJson`,`incidentConfigRevision`,`holidaysUpdatedAtEpochMillis`,`enterpriseSyncPending`,`enterpriseSyncReason`,`enterpriseSyncedAtEpochMillis`,`enterpriseSyncApiBaseUrl`,`enterpriseSyncToken`,`enterprisePhoneId`,`enterpriseCompanyId`,`enterpriseLocationId`,`enterprisePatrolPersonnelId`,`enterpriseNfcSyncAble`,`updatedAtEpochMillis`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

  /**
   * Indices are 1-based, and every index from 1 to 80 is bound exactly once per call, either to a
   * value or to NULL.
   */
  protected override fun bind(statement: SQLiteStatement, entity: AppSettingsEntity) {
    // Int fields are widened with toLong because integers are bound through bindLong, and widening
    // cannot overflow; for example, settingsId 0 binds as 0L.
    statement.bindLong(index = 1, value = entity.settingsId.toLong())
    // Non-null String fields such as this one go straight to bindText without a null check.
    statement.bindText(index = 2, value = entity.adminPasswordHash)
    statement.bindText(index = 3, value = entity.appMode)
    statement.bindText(index = 4, value = entity.appTheme)
    statement.bindText(index = 5, value = entity.mapMode)
    // Each nullable field is first copied to a local, so the null test and the bind read the same
    // value and the smart cast to String holds. A null leaves column 6 as SQL NULL.
    val _tmpCompanyName: String? = entity.companyName
    if (_tmpCompanyName == null) {
      statement.bindNull(index = 6)
    } else {
      statement.bindText(index = 6, value = _tmpCompanyName)
    }
    statement.bindText(index = 7, value = entity.companyShortName)
    // Booleans become integers: true binds 1L and false binds 0L, so restrictStartToSchedule set
    // to true is stored as 1.
    statement.bindLong(index = 8, value = if (entity.restrictStartToSchedule) 1L else 0L)
    val _tmpCompanyEmail: String? = entity.companyEmail
    if (_tmpCompanyEmail == null) {
      statement.bindNull(index = 9)
    } else {
      statement.bindText(index = 9, value = _tmpCompanyEmail)
    }
    val _tmpCompanyContact: String? = entity.companyContact
    if (_tmpCompanyContact == null) {
      statement.bindNull(index = 10)
    } else {
      statement.bindText(index = 10, value = _tmpCompanyContact)
    }
    val _tmpSiteName: String? = entity.siteName
    if (_tmpSiteName == null) {
      statement.bindNull(index = 11)
    } else {
      statement.bindText(index = 11, value = _tmpSiteName)
    }
    val _tmpSiteAddress: String? = entity.siteAddress
    if (_tmpSiteAddress == null) {
      statement.bindNull(index = 12)
    } else {
      statement.bindText(index = 12, value = _tmpSiteAddress)
    }
    val _tmpSiteCity: String? = entity.siteCity
    if (_tmpSiteCity == null) {
      statement.bindNull(index = 13)
    } else {
      statement.bindText(index = 13, value = _tmpSiteCity)
    }
    val _tmpSitePostalCode: String? = entity.sitePostalCode
    if (_tmpSitePostalCode == null) {
      statement.bindNull(index = 14)
    } else {
      statement.bindText(index = 14, value = _tmpSitePostalCode)
    }
    val _tmpSitePhone: String? = entity.sitePhone
    if (_tmpSitePhone == null) {
      statement.bindNull(index = 15)
    } else {
      statement.bindText(index = 15, value = _tmpSitePhone)
    }
    val _tmpReportEmail: String? = entity.reportEmail
    if (_tmpReportEmail == null) {
      statement.bindNull(index = 16)
    } else {
      statement.bindText(index = 16, value = _tmpReportEmail)
    }
    statement.bindText(index = 17, value = entity.reportEmailRelayUrl)
    statement.bindText(index = 18, value = entity.reportEmailRelayToken)
    // The fields from emailReportsPerMonth through noMovementWindowMinutes are non-null numbers
    // bound directly: the threshold at index 22 as a REAL and the rest as integers.
    statement.bindLong(index = 19, value = entity.emailReportsPerMonth.toLong())
    statement.bindLong(index = 20, value = entity.gpsSampleIntervalSeconds.toLong())
    statement.bindLong(index = 21, value = entity.patrolStartGraceMinutes.toLong())
    statement.bindDouble(index = 22, value = entity.noMovementThresholdMeters.toDouble())
    statement.bindLong(index = 23, value = entity.noMovementWindowMinutes.toLong())
    statement.bindLong(index = 24, value = if (entity.alertsEnabled) 1L else 0L)
    statement.bindLong(index = 25, value = if (entity.nfcEnabled) 1L else 0L)
    statement.bindLong(index = 26, value = entity.nfcLimit.toLong())
    statement.bindLong(index = 27, value = if (entity.gpsTrackingEnabled) 1L else 0L)
    statement.bindLong(index = 28, value = if (entity.schedulerEnabled) 1L else 0L)
    statement.bindLong(index = 29, value = if (entity.autoFullscreenMap) 1L else 0L)
    statement.bindLong(index = 30, value = if (entity.alarmEnabled) 1L else 0L)
    statement.bindLong(index = 31, value = entity.alarmBeforeMinutes.toLong())
    statement.bindLong(index = 32, value = if (entity.alarmBeepEnabled) 1L else 0L)
    statement.bindLong(index = 33, value = if (entity.nfcRequiredScanOrder) 1L else 0L)
    statement.bindLong(index = 34, value = if (entity.nfcScanBeepEnabled) 1L else 0L)
    statement.bindLong(index = 35, value = if (entity.nfcLocationLockEnabled) 1L else 0L)
    statement.bindLong(index = 36, value = entity.nfcLocationRadiusMeters.toLong())
    statement.bindLong(index = 37, value = if (entity.nfcGpsSecureScanEnabled) 1L else 0L)
    statement.bindText(index = 38, value = entity.nfcGpsSecureScanMode)
    statement.bindLong(index = 39, value = if (entity.nfcUserTagSharingEnabled) 1L else 0L)
    // The three GPS offset limits are bound as integers in outdoor, indoor, max order, matching
    // columns 40 to 42.
    statement.bindLong(index = 40, value = entity.nfcOutdoorGpsOffsetMeters.toLong())
    statement.bindLong(index = 41, value = entity.nfcIndoorGpsOffsetMeters.toLong())
    statement.bindLong(index = 42, value = entity.nfcMaxGpsOffsetMeters.toLong())
    statement.bindLong(index = 43, value = entity.usersLimit.toLong())
    statement.bindLong(index = 44, value = if (entity.periodicReportsEnabled) 1L else 0L)
    // The frequency is stored as text and the day as an integer. Both are non-null and are bound
    // even when periodicReportsEnabled at index 44 is 0.
    statement.bindText(index = 45, value = entity.periodicReportFrequency)
    statement.bindLong(index = 46, value = entity.periodicReportDay.toLong())
    val _tmpPeriodicReportRecipientEmail: String? = entity.periodicReportRecipientEmail
    if (_tmpPeriodicReportRecipientEmail == null) {
      statement.bindNull(index = 47)
    } else {
      statement.bindText(index = 47, value = _tmpPeriodicReportRecipientEmail)
    }
    // The delivery method is non-null text, while each of the Gmail and SMTP fields after it may
    // be NULL independently.
    statement.bindText(index = 48, value = entity.reportEmailDeliveryMethod)
    val _tmpGmailAccountEmail: String? = entity.gmailAccountEmail
    if (_tmpGmailAccountEmail == null) {
      statement.bindNull(index = 49)
    } else {
      statement.bindText(index = 49, value = _tmpGmailAccountEmail)
    }
    val _tmpSmtpHost: String? = entity.smtpHost
    if (_tmpSmtpHost == null) {
      statement.bindNull(index = 50)
    } else {
      statement.bindText(index = 50, value = _tmpSmtpHost)
    }
    // smtpPort is non-null and is always bound as an integer, even when smtpHost at index 50 is
    // NULL.
    statement.bindLong(index = 51, value = entity.smtpPort.toLong())
    val _tmpSmtpUsername: String? = entity.smtpUsername
    if (_tmpSmtpUsername == null) {
      statement.bindNull(index = 52)
    } else {
      statement.bindText(index = 52, value = _tmpSmtpUsername)
    }
    val _tmpSmtpPassword: String? = entity.smtpPassword
    if (_tmpSmtpPassword == null) {
      statement.bindNull(index = 53)
    } else {
      statement.bindText(index = 53, value = _tmpSmtpPassword)
    }
    val _tmpSmtpFromEmail: String? = entity.smtpFromEmail
    if (_tmpSmtpFromEmail == null) {
      statement.bindNull(index = 54)
    } else {
      statement.bindText(index = 54, value = _tmpSmtpFromEmail)
    }
    statement.bindLong(index = 55, value = if (entity.periodicReportsHtml) 1L else 0L)
    // countryCode, appLanguageCode and userLoginMethod are non-null text and are bound without
    // checks.
    statement.bindText(index = 56, value = entity.countryCode)
    statement.bindText(index = 57, value = entity.appLanguageCode)
    statement.bindText(index = 58, value = entity.userLoginMethod)
    val _tmpSharedUserLoginNfcTagUid: String? = entity.sharedUserLoginNfcTagUid
    if (_tmpSharedUserLoginNfcTagUid == null) {
      statement.bindNull(index = 59)
    } else {
      statement.bindText(index = 59, value = _tmpSharedUserLoginNfcTagUid)
    }
    statement.bindText(index = 60, value = entity.deviceUserMode)
    // Nullable Long fields need no conversion: a value goes to bindLong as it is, and null goes to
    // bindNull.
    val _tmpPersonalDeviceUserId: Long? = entity.personalDeviceUserId
    if (_tmpPersonalDeviceUserId == null) {
      statement.bindNull(index = 61)
    } else {
      statement.bindLong(index = 61, value = _tmpPersonalDeviceUserId)
    }
    // The issue option fields and incidentPolicyJson are bound as plain text; nothing here parses
    // or checks their format.
    statement.bindText(index = 62, value = entity.issueReportOptions)
    statement.bindText(index = 63, value = entity.issueUrgencyOptions)
    statement.bindText(index = 64, value = entity.issuePresetUrgencies)
    statement.bindText(index = 65, value = entity.issueReportContexts)
    statement.bindText(index = 66, value = entity.issueUrgencyActions)
    statement.bindText(index = 67, value = entity.incidentPolicyJson)
    statement.bindText(index = 68, value = entity.incidentConfigRevision)
    // A null timestamp is written as NULL, which stays distinct from a stored 0L.
    val _tmpHolidaysUpdatedAtEpochMillis: Long? = entity.holidaysUpdatedAtEpochMillis
    if (_tmpHolidaysUpdatedAtEpochMillis == null) {
      statement.bindNull(index = 69)
    } else {
      statement.bindLong(index = 69, value = _tmpHolidaysUpdatedAtEpochMillis)
    }
    // enterpriseSyncPending is a non-null flag stored as 1 or 0, while the sync reason and last
    // sync time after it may be NULL.
    statement.bindLong(index = 70, value = if (entity.enterpriseSyncPending) 1L else 0L)
    val _tmpEnterpriseSyncReason: String? = entity.enterpriseSyncReason
    if (_tmpEnterpriseSyncReason == null) {
      statement.bindNull(index = 71)
    } else {
      statement.bindText(index = 71, value = _tmpEnterpriseSyncReason)
    }
    val _tmpEnterpriseSyncedAtEpochMillis: Long? = entity.enterpriseSyncedAtEpochMillis
    if (_tmpEnterpriseSyncedAtEpochMillis == null) {
      statement.bindNull(index = 72)
    } else {
      statement.bindLong(index = 72, value = _tmpEnterpriseSyncedAtEpochMillis)
    }
    // Each enterprise connection field from index 73 to 78 is checked on its own, so any mix of
    // set and unset identifiers can be saved.
    val _tmpEnterpriseSyncApiBaseUrl: String? = entity.enterpriseSyncApiBaseUrl
    if (_tmpEnterpriseSyncApiBaseUrl == null) {
      statement.bindNull(index = 73)
    } else {
      statement.bindText(index = 73, value = _tmpEnterpriseSyncApiBaseUrl)
    }
    val _tmpEnterpriseSyncToken: String? = entity.enterpriseSyncToken
    if (_tmpEnterpriseSyncToken == null) {
      statement.bindNull(index = 74)
    } else {
      statement.bindText(index = 74, value = _tmpEnterpriseSyncToken)
    }
    val _tmpEnterprisePhoneId: String? = entity.enterprisePhoneId
    if (_tmpEnterprisePhoneId == null) {
      statement.bindNull(index = 75)
    } else {
      statement.bindText(index = 75, value = _tmpEnterprisePhoneId)
    }
    val _tmpEnterpriseCompanyId: String? = entity.enterpriseCompanyId
    if (_tmpEnterpriseCompanyId == null) {
      statement.bindNull(index = 76)
    } else {
      statement.bindText(index = 76, value = _tmpEnterpriseCompanyId)
    }
    val _tmpEnterpriseLocationId: String? = entity.enterpriseLocationId
    if (_tmpEnterpriseLocationId == null) {
      statement.bindNull(index = 77)
    } else {
      statement.bindText(index = 77, value = _tmpEnterpriseLocationId)
    }
    val _tmpEnterprisePatrolPersonnelId: String? = entity.enterprisePatrolPersonnelId
    if (_tmpEnterprisePatrolPersonnelId == null) {
      statement.bindNull(index = 78)
    } else {
      statement.bindText(index = 78, value = _tmpEnterprisePatrolPersonnelId)
    }
    // enterpriseNfcSyncAble is a non-null boolean stored as 1 or 0.
    statement.bindLong(index = 79, value = if (entity.enterpriseNfcSyncAble) 1L else 0L)
    // updatedAtEpochMillis is already a non-null Long, so it binds without conversion; as the last
    // column it takes the highest index, 80.
    statement.bindLong(index = 80, value = entity.updatedAtEpochMillis)
  }
}
