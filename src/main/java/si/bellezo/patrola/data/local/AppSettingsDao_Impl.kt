/*
 * Stores and reads one application settings record in the app_settings table, mapping its 80
 * columns to and from an AppSettingsEntity. Every write goes through one insert adapter built in
 * init, which binds each entity field to a numbered placeholder of an INSERT OR REPLACE. The
 * suspend upsertSettings runs that adapter inside a write transaction. Two readers run the same
 * query for the row whose settingsId is 1: observeSettings wraps it in a Flow that queries again
 * whenever app_settings changes, and getSettings runs it once. Both readers return null when that
 * row is absent, turn stored integers back into Booleans and turn the stored double back into a
 * Float, and the constructor's database is the only state they share.
 */
package si.bellezo.patrola.data.local

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * Implements AppSettingsDao on top of a RoomDatabase without holding a connection of its own. Each
 * method obtains a connection through performSuspending or createFlow for the length of that one
 * call and gives it back afterwards. The suppressed diagnostics cover patterns used throughout the
 * class, such as locals whose names start with underscores and casts the type checker cannot
 * verify.
 */
@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "KotlinRedundantDiagnosticSuppress", "LocalVariableName", "REDUNDANT_PROJECTION")
public class AppSettingsDao_Impl(
  __db: RoomDatabase,
) : AppSettingsDao {
  /**
   * The database that every method runs against. It receives its only value in init and is never
   * replaced, so writes made by upsertSettings and the change tracking behind observeSettings both
   * refer to the same database.
   */
  private val __db: RoomDatabase

  /**
   * Built once and reused for every upsert, so the column list and the bind order are defined in
   * exactly one place. createQuery and bind below must name the columns in the same order, or
   * values are written into the wrong columns without any error being raised.
   */
  private val __insertAdapterOfAppSettingsEntity: EntityInsertAdapter<AppSettingsEntity>
  /**
   * The constructor parameter has the same name as the field, so the this. prefix is what selects
   * the field. Both fields are val and get their only assignment in this block.
   */
  init {
    this.__db = __db
    // The anonymous adapter supplies two pieces: the SQL text and a routine that fills a prepared
    // statement from one entity. Its insert method prepares that SQL on the connection it is
    // given, calls bind with the entity and then executes the statement.
    this.__insertAdapterOfAppSettingsEntity = object : EntityInsertAdapter<AppSettingsEntity>() {
      // OR REPLACE means that when the new row clashes with an existing row on a primary or unique
      // key, SQLite deletes the old row and inserts this one, so repeated upserts with the same
      // key leave one row instead of failing. The placeholders are positional: the Nth question
      // mark takes the value bound at index N below and fills the Nth column in the list, 80 in
      // all.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `app_settings` (`settingsId`,`adminPasswordHash`,`appMode`,`appTheme`,`mapMode`,`companyName`,`companyShortName`,`restrictStartToSchedule`,`companyEmail`,`companyContact`,`siteName`,`siteAddress`,`siteCity`,`sitePostalCode`,`sitePhone`,`reportEmail`,`reportEmailRelayUrl`,`reportEmailRelayToken`,`emailReportsPerMonth`,`gpsSampleIntervalSeconds`,`patrolStartGraceMinutes`,`noMovementThresholdMeters`,`noMovementWindowMinutes`,`alertsEnabled`,`nfcEnabled`,`nfcLimit`,`gpsTrackingEnabled`,`schedulerEnabled`,`autoFullscreenMap`,`alarmEnabled`,`alarmBeforeMinutes`,`alarmBeepEnabled`,`nfcRequiredScanOrder`,`nfcScanBeepEnabled`,`nfcLocationLockEnabled`,`nfcLocationRadiusMeters`,`nfcGpsSecureScanEnabled`,`nfcGpsSecureScanMode`,`nfcUserTagSharingEnabled`,`nfcOutdoorGpsOffsetMeters`,`nfcIndoorGpsOffsetMeters`,`nfcMaxGpsOffsetMeters`,`usersLimit`,`periodicReportsEnabled`,`periodicReportFrequency`,`periodicReportDay`,`periodicReportRecipientEmail`,`reportEmailDeliveryMethod`,`gmailAccountEmail`,`smtpHost`,`smtpPort`,`smtpUsername`,`smtpPassword`,`smtpFromEmail`,`periodicReportsHtml`,`countryCode`,`appLanguageCode`,`userLoginMethod`,`sharedUserLoginNfcTagUid`,`deviceUserMode`,`personalDeviceUserId`,`issueReportOptions`,`issueUrgencyOptions`,`issuePresetUrgencies`,`issueReportContexts`,`issueUrgencyActions`,`incidentPolicyJson`,`incidentConfigRevision`,`holidaysUpdatedAtEpochMillis`,`enterpriseSyncPending`,`enterpriseSyncReason`,`enterpriseSyncedAtEpochMillis`,`enterpriseSyncApiBaseUrl`,`enterpriseSyncToken`,`enterprisePhoneId`,`enterpriseCompanyId`,`enterpriseLocationId`,`enterprisePatrolPersonnelId`,`enterpriseNfcSyncAble`,`updatedAtEpochMillis`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"
      // Placeholder indexes start at 1. Non-nullable text and numbers are bound directly, while
      // each nullable field is checked first and bound as SQL NULL when absent, so a null field
      // reads back as null rather than as a stored value. Booleans are bound as 1 or 0, because
      // SQLite has no boolean column type.
      protected override fun bind(statement: SQLiteStatement, entity: AppSettingsEntity) {
        // settingsId is widened from Int to Long because bindLong is the only integer bind on the
        // statement; for example 1 is bound as 1L. Both readers only ask for settingsId 1, so an
        // entity saved with any other id is stored but never returned by them.
        statement.bindLong(1, entity.settingsId.toLong())
        // The password hash and the mode, theme and map mode strings are bound exactly as the
        // entity holds them. Nothing here checks their contents, so whatever string the caller
        // builds is what later reads return.
        statement.bindText(2, entity.adminPasswordHash)
        statement.bindText(3, entity.appMode)
        statement.bindText(4, entity.appTheme)
        statement.bindText(5, entity.mapMode)
        // The nullable property is read into a local once, so the null check and the bind both use
        // the same value. When companyName is null, position 6 receives SQL NULL instead of text.
        val _tmpCompanyName: String? = entity.companyName
        if (_tmpCompanyName == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpCompanyName)
        }
        // companyShortName has no null branch, so it is always written as text, even when
        // companyName at position 6 was written as NULL.
        statement.bindText(7, entity.companyShortName)
        // Boolean to integer: true gives 1 and false gives 0, so restrictStartToSchedule = true
        // binds 1L at position 8. The readers decode with != 0, which means any non-zero integer
        // stored in this column by other code also reads back as true.
        val _tmp: Int = if (entity.restrictStartToSchedule) 1 else 0
        statement.bindLong(8, _tmp.toLong())
        // Positions 9 to 16 all repeat the same nullable text pattern for the company contact,
        // site and report email fields, with one local and one branch per column.
        val _tmpCompanyEmail: String? = entity.companyEmail
        if (_tmpCompanyEmail == null) {
          statement.bindNull(9)
        } else {
          statement.bindText(9, _tmpCompanyEmail)
        }
        val _tmpCompanyContact: String? = entity.companyContact
        if (_tmpCompanyContact == null) {
          statement.bindNull(10)
        } else {
          statement.bindText(10, _tmpCompanyContact)
        }
        val _tmpSiteName: String? = entity.siteName
        if (_tmpSiteName == null) {
          statement.bindNull(11)
        } else {
          statement.bindText(11, _tmpSiteName)
        }
        val _tmpSiteAddress: String? = entity.siteAddress
        if (_tmpSiteAddress == null) {
          statement.bindNull(12)
        } else {
          statement.bindText(12, _tmpSiteAddress)
        }
        val _tmpSiteCity: String? = entity.siteCity
        if (_tmpSiteCity == null) {
          statement.bindNull(13)
        } else {
          statement.bindText(13, _tmpSiteCity)
        }
        val _tmpSitePostalCode: String? = entity.sitePostalCode
        if (_tmpSitePostalCode == null) {
          statement.bindNull(14)
        } else {
          statement.bindText(14, _tmpSitePostalCode)
        }
        val _tmpSitePhone: String? = entity.sitePhone
        if (_tmpSitePhone == null) {
          statement.bindNull(15)
        } else {
          statement.bindText(15, _tmpSitePhone)
        }
        val _tmpReportEmail: String? = entity.reportEmail
        if (_tmpReportEmail == null) {
          statement.bindNull(16)
        } else {
          statement.bindText(16, _tmpReportEmail)
        }
        // The relay URL and token have no null branch and are bound directly, unlike reportEmail
        // at position 16, which may be NULL.
        statement.bindText(17, entity.reportEmailRelayUrl)
        statement.bindText(18, entity.reportEmailRelayToken)
        // The count and time settings at positions 19 to 21 are Int values widened to Long. The
        // readers narrow them back with toInt, so any value from -2147483648 to 2147483647 comes
        // back unchanged.
        statement.bindLong(19, entity.emailReportsPerMonth.toLong())
        statement.bindLong(20, entity.gpsSampleIntervalSeconds.toLong())
        statement.bindLong(21, entity.patrolStartGraceMinutes.toLong())
        // The threshold is a Float bound with bindDouble, so SQLite stores it as REAL. The
        // widening is exact: 0.1f becomes 0.10000000149011612, and the readers' toFloat turns that
        // back into 0.1f, so the stored setting matches the original Float.
        statement.bindDouble(22, entity.noMovementThresholdMeters.toDouble())
        statement.bindLong(23, entity.noMovementWindowMinutes.toLong())
        // From here to position 39 the columns are mostly flags mixed with a few integers. Each
        // flag gets its own temporary holding 1 or 0, named _tmp_1 onward, and the readers decode
        // them with the same names.
        val _tmp_1: Int = if (entity.alertsEnabled) 1 else 0
        statement.bindLong(24, _tmp_1.toLong())
        val _tmp_2: Int = if (entity.nfcEnabled) 1 else 0
        statement.bindLong(25, _tmp_2.toLong())
        // nfcLimit is an integer count that sits between the flags at positions 25 and 27. Every
        // value in this stretch is an integer, so swapping two binds would move values into
        // neighbouring columns without any type error.
        statement.bindLong(26, entity.nfcLimit.toLong())
        val _tmp_3: Int = if (entity.gpsTrackingEnabled) 1 else 0
        statement.bindLong(27, _tmp_3.toLong())
        val _tmp_4: Int = if (entity.schedulerEnabled) 1 else 0
        statement.bindLong(28, _tmp_4.toLong())
        val _tmp_5: Int = if (entity.autoFullscreenMap) 1 else 0
        statement.bindLong(29, _tmp_5.toLong())
        val _tmp_6: Int = if (entity.alarmEnabled) 1 else 0
        statement.bindLong(30, _tmp_6.toLong())
        statement.bindLong(31, entity.alarmBeforeMinutes.toLong())
        val _tmp_7: Int = if (entity.alarmBeepEnabled) 1 else 0
        statement.bindLong(32, _tmp_7.toLong())
        val _tmp_8: Int = if (entity.nfcRequiredScanOrder) 1 else 0
        statement.bindLong(33, _tmp_8.toLong())
        val _tmp_9: Int = if (entity.nfcScanBeepEnabled) 1 else 0
        statement.bindLong(34, _tmp_9.toLong())
        val _tmp_10: Int = if (entity.nfcLocationLockEnabled) 1 else 0
        statement.bindLong(35, _tmp_10.toLong())
        // The radius is stored as a whole number through bindLong, unlike the no-movement
        // threshold at position 22, which keeps a fractional part.
        statement.bindLong(36, entity.nfcLocationRadiusMeters.toLong())
        val _tmp_11: Int = if (entity.nfcGpsSecureScanEnabled) 1 else 0
        statement.bindLong(37, _tmp_11.toLong())
        // The secure scan mode is free text. It is stored as whatever string the entity holds and
        // is not checked against any fixed set of modes.
        statement.bindText(38, entity.nfcGpsSecureScanMode)
        val _tmp_12: Int = if (entity.nfcUserTagSharingEnabled) 1 else 0
        statement.bindLong(39, _tmp_12.toLong())
        // The three GPS offsets and usersLimit at positions 40 to 43 are plain Int values widened
        // to Long with no null branch, so each of these columns always holds a number.
        statement.bindLong(40, entity.nfcOutdoorGpsOffsetMeters.toLong())
        statement.bindLong(41, entity.nfcIndoorGpsOffsetMeters.toLong())
        statement.bindLong(42, entity.nfcMaxGpsOffsetMeters.toLong())
        statement.bindLong(43, entity.usersLimit.toLong())
        val _tmp_13: Int = if (entity.periodicReportsEnabled) 1 else 0
        statement.bindLong(44, _tmp_13.toLong())
        // The frequency is text and the day at position 46 is an Int. They are stored
        // independently, and nothing here checks that the day fits the frequency.
        statement.bindText(45, entity.periodicReportFrequency)
        statement.bindLong(46, entity.periodicReportDay.toLong())
        // The recipient may be absent, in which case position 47 holds NULL. The delivery method
        // at position 48 has no null branch and is always written as text.
        val _tmpPeriodicReportRecipientEmail: String? = entity.periodicReportRecipientEmail
        if (_tmpPeriodicReportRecipientEmail == null) {
          statement.bindNull(47)
        } else {
          statement.bindText(47, _tmpPeriodicReportRecipientEmail)
        }
        statement.bindText(48, entity.reportEmailDeliveryMethod)
        val _tmpGmailAccountEmail: String? = entity.gmailAccountEmail
        if (_tmpGmailAccountEmail == null) {
          statement.bindNull(49)
        } else {
          statement.bindText(49, _tmpGmailAccountEmail)
        }
        // The SMTP host, username, password and sender address at positions 50, 52, 53 and 54 are
        // each nullable and bound on their own, while smtpPort at 51 is a non-nullable Int. A port
        // number is therefore stored even when the host is NULL.
        val _tmpSmtpHost: String? = entity.smtpHost
        if (_tmpSmtpHost == null) {
          statement.bindNull(50)
        } else {
          statement.bindText(50, _tmpSmtpHost)
        }
        statement.bindLong(51, entity.smtpPort.toLong())
        val _tmpSmtpUsername: String? = entity.smtpUsername
        if (_tmpSmtpUsername == null) {
          statement.bindNull(52)
        } else {
          statement.bindText(52, _tmpSmtpUsername)
        }
        val _tmpSmtpPassword: String? = entity.smtpPassword
        if (_tmpSmtpPassword == null) {
          statement.bindNull(53)
        } else {
          statement.bindText(53, _tmpSmtpPassword)
        }
        val _tmpSmtpFromEmail: String? = entity.smtpFromEmail
        if (_tmpSmtpFromEmail == null) {
          statement.bindNull(54)
        } else {
          statement.bindText(54, _tmpSmtpFromEmail)
        }
        // periodicReportsHtml is the fifteenth flag, encoded as 1 or 0 at position 55.
        val _tmp_14: Int = if (entity.periodicReportsHtml) 1 else 0
        statement.bindLong(55, _tmp_14.toLong())
        // Country, language and login method at positions 56 to 58 are non-nullable text bound
        // directly, with no null branch.
        statement.bindText(56, entity.countryCode)
        statement.bindText(57, entity.appLanguageCode)
        statement.bindText(58, entity.userLoginMethod)
        // The shared login tag UID is optional text, and when it is absent position 59 receives
        // NULL.
        val _tmpSharedUserLoginNfcTagUid: String? = entity.sharedUserLoginNfcTagUid
        if (_tmpSharedUserLoginNfcTagUid == null) {
          statement.bindNull(59)
        } else {
          statement.bindText(59, _tmpSharedUserLoginNfcTagUid)
        }
        statement.bindText(60, entity.deviceUserMode)
        // personalDeviceUserId is already a nullable Long, so it needs no widening: a value such
        // as 42 binds as 42 at position 61. A null binds NULL rather than 0, which keeps an unset
        // user distinct from a user whose id is 0.
        val _tmpPersonalDeviceUserId: Long? = entity.personalDeviceUserId
        if (_tmpPersonalDeviceUserId == null) {
          statement.bindNull(61)
        } else {
          statement.bindLong(61, _tmpPersonalDeviceUserId)
        }
        // Positions 62 to 68 each hold issue or incident configuration as a single text value.
        // incidentPolicyJson is stored as an opaque string and is never parsed or validated here,
        // so whatever text it holds is written and later read back unchanged.
        statement.bindText(62, entity.issueReportOptions)
        statement.bindText(63, entity.issueUrgencyOptions)
        statement.bindText(64, entity.issuePresetUrgencies)
        statement.bindText(65, entity.issueReportContexts)
        statement.bindText(66, entity.issueUrgencyActions)
        statement.bindText(67, entity.incidentPolicyJson)
        statement.bindText(68, entity.incidentConfigRevision)
        // Optional timestamps, such as this one at position 69 and the sync time at 72, use
        // bindLong when present and NULL otherwise. This way no special number is needed to mean
        // never set.
        val _tmpHolidaysUpdatedAtEpochMillis: Long? = entity.holidaysUpdatedAtEpochMillis
        if (_tmpHolidaysUpdatedAtEpochMillis == null) {
          statement.bindNull(69)
        } else {
          statement.bindLong(69, _tmpHolidaysUpdatedAtEpochMillis)
        }
        // enterpriseSyncPending is a flag at position 70, and the reason at 71 is nullable text,
        // so a pending state can be recorded without any reason.
        val _tmp_15: Int = if (entity.enterpriseSyncPending) 1 else 0
        statement.bindLong(70, _tmp_15.toLong())
        val _tmpEnterpriseSyncReason: String? = entity.enterpriseSyncReason
        if (_tmpEnterpriseSyncReason == null) {
          statement.bindNull(71)
        } else {
          statement.bindText(71, _tmpEnterpriseSyncReason)
        }
        val _tmpEnterpriseSyncedAtEpochMillis: Long? = entity.enterpriseSyncedAtEpochMillis
        if (_tmpEnterpriseSyncedAtEpochMillis == null) {
          statement.bindNull(72)
        } else {
          statement.bindLong(72, _tmpEnterpriseSyncedAtEpochMillis)
        }
        // The enterprise endpoint, the token and the four identifier strings at positions 73 to 78
        // each go through the same null-or-text branch.
        val _tmpEnterpriseSyncApiBaseUrl: String? = entity.enterpriseSyncApiBaseUrl
        if (_tmpEnterpriseSyncApiBaseUrl == null) {
          statement.bindNull(73)
        } else {
          statement.bindText(73, _tmpEnterpriseSyncApiBaseUrl)
        }
        val _tmpEnterpriseSyncToken: String? = entity.enterpriseSyncToken
        if (_tmpEnterpriseSyncToken == null) {
          statement.bindNull(74)
        } else {
          statement.bindText(74, _tmpEnterpriseSyncToken)
        }
        val _tmpEnterprisePhoneId: String? = entity.enterprisePhoneId
        if (_tmpEnterprisePhoneId == null) {
          statement.bindNull(75)
        } else {
          statement.bindText(75, _tmpEnterprisePhoneId)
        }
        val _tmpEnterpriseCompanyId: String? = entity.enterpriseCompanyId
        if (_tmpEnterpriseCompanyId == null) {
          statement.bindNull(76)
        } else {
          statement.bindText(76, _tmpEnterpriseCompanyId)
        }
        val _tmpEnterpriseLocationId: String? = entity.enterpriseLocationId
        if (_tmpEnterpriseLocationId == null) {
          statement.bindNull(77)
        } else {
          statement.bindText(77, _tmpEnterpriseLocationId)
        }
        val _tmpEnterprisePatrolPersonnelId: String? = entity.enterprisePatrolPersonnelId
        if (_tmpEnterprisePatrolPersonnelId == null) {
          statement.bindNull(78)
        } else {
          statement.bindText(78, _tmpEnterprisePatrolPersonnelId)
        }
        // The last flag, enterpriseNfcSyncAble, uses the seventeenth temporary, _tmp_16, and is
        // bound at position 79.
        val _tmp_16: Int = if (entity.enterpriseNfcSyncAble) 1 else 0
        statement.bindLong(79, _tmp_16.toLong())
        // updatedAtEpochMillis is already a non-nullable Long, so it binds directly at position
        // 80, the final placeholder. A new column needs a name in the list, one more question mark
        // and a bind at the next index, all added together.
        statement.bindLong(80, entity.updatedAtEpochMillis)
      }
    }
  }

  /**
   * Runs the insert on a connection from performSuspending with read-only set to false and
   * in-transaction set to true, so the write happens inside a transaction that is committed or
   * rolled back as a whole. Writing app_settings also marks that table as changed, which makes
   * active observeSettings collectors query again. Exceptions raised by the insert propagate to
   * the caller.
   */
  public override suspend fun upsertSettings(settings: AppSettingsEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfAppSettingsEntity.insert(_connection, settings)
  }

  /**
   * Returns a Flow that queries nothing until it is collected. Then the block runs once and runs
   * again each time the table is reported as changed, and every run emits either a newly built
   * entity or null. The false argument tells createFlow not to wrap each run in a transaction.
   */
  public override fun observeSettings(): Flow<AppSettingsEntity?> {
    // The filter fixes the row to settingsId 1. Only the first row returned is read, because the
    // code below steps the statement once, and when no such row exists the flow emits null instead
    // of ending.
    val _sql: String = "SELECT * FROM app_settings WHERE settingsId = 1"
    // The table list names only app_settings, so changes to other tables never trigger a new
    // query. Each run prepares a new statement because the statement from the previous run was
    // closed in its finally block.
    return createFlow(__db, false, arrayOf("app_settings")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // The try and finally tie the statement's lifetime to this one run: it is closed whether the
      // row maps cleanly or an exception is thrown partway through, for example by
      // getColumnIndexOrThrow.
      try {
        // Column positions are looked up by name before stepping, so the mapping does not depend
        // on the order in which SELECT * returns the columns. getColumnIndexOrThrow throws when a
        // name is missing, so a table without an expected column fails here instead of reading the
        // wrong data.
        val _columnIndexOfSettingsId: Int = getColumnIndexOrThrow(_stmt, "settingsId")
        val _columnIndexOfAdminPasswordHash: Int = getColumnIndexOrThrow(_stmt, "adminPasswordHash")
        val _columnIndexOfAppMode: Int = getColumnIndexOrThrow(_stmt, "appMode")
        val _columnIndexOfAppTheme: Int = getColumnIndexOrThrow(_stmt, "appTheme")
        val _columnIndexOfMapMode: Int = getColumnIndexOrThrow(_stmt, "mapMode")
        val _columnIndexOfCompanyName: Int = getColumnIndexOrThrow(_stmt, "companyName")
        val _columnIndexOfCompanyShortName: Int = getColumnIndexOrThrow(_stmt, "companyShortName")
        val _columnIndexOfRestrictStartToSchedule: Int = getColumnIndexOrThrow(_stmt,
            "restrictStartToSchedule")
        val _columnIndexOfCompanyEmail: Int = getColumnIndexOrThrow(_stmt, "companyEmail")
        val _columnIndexOfCompanyContact: Int = getColumnIndexOrThrow(_stmt, "companyContact")
        val _columnIndexOfSiteName: Int = getColumnIndexOrThrow(_stmt, "siteName")
        val _columnIndexOfSiteAddress: Int = getColumnIndexOrThrow(_stmt, "siteAddress")
        val _columnIndexOfSiteCity: Int = getColumnIndexOrThrow(_stmt, "siteCity")
        val _columnIndexOfSitePostalCode: Int = getColumnIndexOrThrow(_stmt, "sitePostalCode")
        val _columnIndexOfSitePhone: Int = getColumnIndexOrThrow(_stmt, "sitePhone")
        val _columnIndexOfReportEmail: Int = getColumnIndexOrThrow(_stmt, "reportEmail")
        val _columnIndexOfReportEmailRelayUrl: Int = getColumnIndexOrThrow(_stmt,
            "reportEmailRelayUrl")
        val _columnIndexOfReportEmailRelayToken: Int = getColumnIndexOrThrow(_stmt,
            "reportEmailRelayToken")
        val _columnIndexOfEmailReportsPerMonth: Int = getColumnIndexOrThrow(_stmt,
            "emailReportsPerMonth")
        val _columnIndexOfGpsSampleIntervalSeconds: Int = getColumnIndexOrThrow(_stmt,
            "gpsSampleIntervalSeconds")
        val _columnIndexOfPatrolStartGraceMinutes: Int = getColumnIndexOrThrow(_stmt,
            "patrolStartGraceMinutes")
        // The lookup names here must match the column names in the INSERT list exactly. Renaming a
        // column means changing it there, in this block and in the same block of getSettings.
        val _columnIndexOfNoMovementThresholdMeters: Int = getColumnIndexOrThrow(_stmt,
            "noMovementThresholdMeters")
        val _columnIndexOfNoMovementWindowMinutes: Int = getColumnIndexOrThrow(_stmt,
            "noMovementWindowMinutes")
        val _columnIndexOfAlertsEnabled: Int = getColumnIndexOrThrow(_stmt, "alertsEnabled")
        val _columnIndexOfNfcEnabled: Int = getColumnIndexOrThrow(_stmt, "nfcEnabled")
        val _columnIndexOfNfcLimit: Int = getColumnIndexOrThrow(_stmt, "nfcLimit")
        val _columnIndexOfGpsTrackingEnabled: Int = getColumnIndexOrThrow(_stmt, "gpsTrackingEnabled")
        val _columnIndexOfSchedulerEnabled: Int = getColumnIndexOrThrow(_stmt, "schedulerEnabled")
        val _columnIndexOfAutoFullscreenMap: Int = getColumnIndexOrThrow(_stmt, "autoFullscreenMap")
        val _columnIndexOfAlarmEnabled: Int = getColumnIndexOrThrow(_stmt, "alarmEnabled")
        val _columnIndexOfAlarmBeforeMinutes: Int = getColumnIndexOrThrow(_stmt, "alarmBeforeMinutes")
        val _columnIndexOfAlarmBeepEnabled: Int = getColumnIndexOrThrow(_stmt, "alarmBeepEnabled")
        val _columnIndexOfNfcRequiredScanOrder: Int = getColumnIndexOrThrow(_stmt,
            "nfcRequiredScanOrder")
        val _columnIndexOfNfcScanBeepEnabled: Int = getColumnIndexOrThrow(_stmt, "nfcScanBeepEnabled")
        val _columnIndexOfNfcLocationLockEnabled: Int = getColumnIndexOrThrow(_stmt,
            "nfcLocationLockEnabled")
        val _columnIndexOfNfcLocationRadiusMeters: Int = getColumnIndexOrThrow(_stmt,
            "nfcLocationRadiusMeters")
        val _columnIndexOfNfcGpsSecureScanEnabled: Int = getColumnIndexOrThrow(_stmt,
            "nfcGpsSecureScanEnabled")
        val _columnIndexOfNfcGpsSecureScanMode: Int = getColumnIndexOrThrow(_stmt,
            "nfcGpsSecureScanMode")
        val _columnIndexOfNfcUserTagSharingEnabled: Int = getColumnIndexOrThrow(_stmt,
            "nfcUserTagSharingEnabled")
        val _columnIndexOfNfcOutdoorGpsOffsetMeters: Int = getColumnIndexOrThrow(_stmt,
            "nfcOutdoorGpsOffsetMeters")
        val _columnIndexOfNfcIndoorGpsOffsetMeters: Int = getColumnIndexOrThrow(_stmt,
            "nfcIndoorGpsOffsetMeters")
        val _columnIndexOfNfcMaxGpsOffsetMeters: Int = getColumnIndexOrThrow(_stmt,
            "nfcMaxGpsOffsetMeters")
        val _columnIndexOfUsersLimit: Int = getColumnIndexOrThrow(_stmt, "usersLimit")
        val _columnIndexOfPeriodicReportsEnabled: Int = getColumnIndexOrThrow(_stmt, "periodicReportsEnabled")
        val _columnIndexOfPeriodicReportFrequency: Int = getColumnIndexOrThrow(_stmt,
            "periodicReportFrequency")
        val _columnIndexOfPeriodicReportDay: Int = getColumnIndexOrThrow(_stmt, "periodicReportDay")
        val _columnIndexOfPeriodicReportRecipientEmail: Int = getColumnIndexOrThrow(_stmt,
            "periodicReportRecipientEmail")
        val _columnIndexOfReportEmailDeliveryMethod: Int = getColumnIndexOrThrow(_stmt,
            "reportEmailDeliveryMethod")
        val _columnIndexOfGmailAccountEmail: Int = getColumnIndexOrThrow(_stmt, "gmailAccountEmail")
        val _columnIndexOfSmtpHost: Int = getColumnIndexOrThrow(_stmt, "smtpHost")
        val _columnIndexOfSmtpPort: Int = getColumnIndexOrThrow(_stmt, "smtpPort")
        val _columnIndexOfSmtpUsername: Int = getColumnIndexOrThrow(_stmt, "smtpUsername")
        val _columnIndexOfSmtpPassword: Int = getColumnIndexOrThrow(_stmt, "smtpPassword")
        val _columnIndexOfSmtpFromEmail: Int = getColumnIndexOrThrow(_stmt, "smtpFromEmail")
        val _columnIndexOfPeriodicReportsHtml: Int = getColumnIndexOrThrow(_stmt, "periodicReportsHtml")
        val _columnIndexOfCountryCode: Int = getColumnIndexOrThrow(_stmt, "countryCode")
        val _columnIndexOfAppLanguageCode: Int = getColumnIndexOrThrow(_stmt, "appLanguageCode")
        val _columnIndexOfUserLoginMethod: Int = getColumnIndexOrThrow(_stmt, "userLoginMethod")
        val _columnIndexOfSharedUserLoginNfcTagUid: Int = getColumnIndexOrThrow(_stmt,
            "sharedUserLoginNfcTagUid")
        val _columnIndexOfDeviceUserMode: Int = getColumnIndexOrThrow(_stmt, "deviceUserMode")
        val _columnIndexOfPersonalDeviceUserId: Int = getColumnIndexOrThrow(_stmt, "personalDeviceUserId")
        val _columnIndexOfIssueReportOptions: Int = getColumnIndexOrThrow(_stmt, "issueReportOptions")
        val _columnIndexOfIssueUrgencyOptions: Int = getColumnIndexOrThrow(_stmt,
            "issueUrgencyOptions")
        val _columnIndexOfIssuePresetUrgencies: Int = getColumnIndexOrThrow(_stmt,
            "issuePresetUrgencies")
        val _columnIndexOfIssueReportContexts: Int = getColumnIndexOrThrow(_stmt,
            "issueReportContexts")
        val _columnIndexOfIssueUrgencyActions: Int = getColumnIndexOrThrow(_stmt,
            "issueUrgencyActions")
        val _columnIndexOfIncidentPolicyJson: Int = getColumnIndexOrThrow(_stmt, "incidentPolicyJson")
        val _columnIndexOfIncidentConfigRevision: Int = getColumnIndexOrThrow(_stmt,
            "incidentConfigRevision")
        // The optional timestamp columns are looked up like every other column. Whether a value is
        // present is decided later by isNull, not by the lookup.
        val _columnIndexOfHolidaysUpdatedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt, "holidaysUpdatedAtEpochMillis")
        val _columnIndexOfEnterpriseSyncPending: Int = getColumnIndexOrThrow(_stmt,
            "enterpriseSyncPending")
        val _columnIndexOfEnterpriseSyncReason: Int = getColumnIndexOrThrow(_stmt,
            "enterpriseSyncReason")
        val _columnIndexOfEnterpriseSyncedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt, "enterpriseSyncedAtEpochMillis")
        val _columnIndexOfEnterpriseSyncApiBaseUrl: Int = getColumnIndexOrThrow(_stmt,
            "enterpriseSyncApiBaseUrl")
        val _columnIndexOfEnterpriseSyncToken: Int = getColumnIndexOrThrow(_stmt, "enterpriseSyncToken")
        val _columnIndexOfEnterprisePhoneId: Int = getColumnIndexOrThrow(_stmt, "enterprisePhoneId")
        val _columnIndexOfEnterpriseCompanyId: Int = getColumnIndexOrThrow(_stmt, "enterpriseCompanyId")
        val _columnIndexOfEnterpriseLocationId: Int = getColumnIndexOrThrow(_stmt, "enterpriseLocationId")
        val _columnIndexOfEnterprisePatrolPersonnelId: Int = getColumnIndexOrThrow(_stmt,
            "enterprisePatrolPersonnelId")
        val _columnIndexOfEnterpriseNfcSyncAble: Int = getColumnIndexOrThrow(_stmt,
            "enterpriseNfcSyncAble")
        val _columnIndexOfUpdatedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt, "updatedAtEpochMillis")
        // _result is assigned in exactly one of the two branches that follow. step returns true
        // when a row is available, and false, meaning no row with settingsId 1, leads to null.
        // Only one step is taken, so any further matching row would be ignored.
        val _result: AppSettingsEntity?
        if (_stmt.step()) {
          val _tmpSettingsId: Int
          // Integer columns come back as Long and are narrowed with toInt, which keeps the low 32
          // bits. Values written through upsertSettings started as Int, so they come back
          // unchanged; for example 1L becomes 1.
          _tmpSettingsId = _stmt.getLong(_columnIndexOfSettingsId).toInt()
          val _tmpAdminPasswordHash: String
          // Non-nullable text is read without an isNull check, which matches the direct bindText
          // calls for these columns in the adapter.
          _tmpAdminPasswordHash = _stmt.getText(_columnIndexOfAdminPasswordHash)
          val _tmpAppMode: String
          _tmpAppMode = _stmt.getText(_columnIndexOfAppMode)
          val _tmpAppTheme: String
          _tmpAppTheme = _stmt.getText(_columnIndexOfAppTheme)
          val _tmpMapMode: String
          _tmpMapMode = _stmt.getText(_columnIndexOfMapMode)
          // Nullable columns are tested with isNull first, so SQL NULL becomes Kotlin null. For
          // example, a row whose companyName is NULL gives companyName = null in the entity.
          val _tmpCompanyName: String?
          if (_stmt.isNull(_columnIndexOfCompanyName)) {
            _tmpCompanyName = null
          } else {
            _tmpCompanyName = _stmt.getText(_columnIndexOfCompanyName)
          }
          val _tmpCompanyShortName: String
          _tmpCompanyShortName = _stmt.getText(_columnIndexOfCompanyShortName)
          val _tmpRestrictStartToSchedule: Boolean
          // Flags are decoded with != 0: a stored 1 gives true, 0 gives false, and any other
          // integer, for example 2, also gives true.
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfRestrictStartToSchedule).toInt()
          _tmpRestrictStartToSchedule = _tmp != 0
          val _tmpCompanyEmail: String?
          if (_stmt.isNull(_columnIndexOfCompanyEmail)) {
            _tmpCompanyEmail = null
          } else {
            _tmpCompanyEmail = _stmt.getText(_columnIndexOfCompanyEmail)
          }
          val _tmpCompanyContact: String?
          if (_stmt.isNull(_columnIndexOfCompanyContact)) {
            _tmpCompanyContact = null
          } else {
            _tmpCompanyContact = _stmt.getText(_columnIndexOfCompanyContact)
          }
          val _tmpSiteName: String?
          if (_stmt.isNull(_columnIndexOfSiteName)) {
            _tmpSiteName = null
          } else {
            _tmpSiteName = _stmt.getText(_columnIndexOfSiteName)
          }
          val _tmpSiteAddress: String?
          if (_stmt.isNull(_columnIndexOfSiteAddress)) {
            _tmpSiteAddress = null
          } else {
            _tmpSiteAddress = _stmt.getText(_columnIndexOfSiteAddress)
          }
          val _tmpSiteCity: String?
          if (_stmt.isNull(_columnIndexOfSiteCity)) {
            _tmpSiteCity = null
          } else {
            _tmpSiteCity = _stmt.getText(_columnIndexOfSiteCity)
          }
          val _tmpSitePostalCode: String?
          if (_stmt.isNull(_columnIndexOfSitePostalCode)) {
            _tmpSitePostalCode = null
          } else {
            _tmpSitePostalCode = _stmt.getText(_columnIndexOfSitePostalCode)
          }
          val _tmpSitePhone: String?
          if (_stmt.isNull(_columnIndexOfSitePhone)) {
            _tmpSitePhone = null
          } else {
            _tmpSitePhone = _stmt.getText(_columnIndexOfSitePhone)
          }
          val _tmpReportEmail: String?
          if (_stmt.isNull(_columnIndexOfReportEmail)) {
            _tmpReportEmail = null
          } else {
            _tmpReportEmail = _stmt.getText(_columnIndexOfReportEmail)
          }
          val _tmpReportEmailRelayUrl: String
          // The relay URL and token are read as plain text, because the adapter binds them with no
          // null branch.
          _tmpReportEmailRelayUrl = _stmt.getText(_columnIndexOfReportEmailRelayUrl)
          val _tmpReportEmailRelayToken: String
          _tmpReportEmailRelayToken = _stmt.getText(_columnIndexOfReportEmailRelayToken)
          val _tmpEmailReportsPerMonth: Int
          _tmpEmailReportsPerMonth = _stmt.getLong(_columnIndexOfEmailReportsPerMonth).toInt()
          val _tmpGpsSampleIntervalSeconds: Int
          _tmpGpsSampleIntervalSeconds = _stmt.getLong(_columnIndexOfGpsSampleIntervalSeconds).toInt()
          val _tmpPatrolStartGraceMinutes: Int
          _tmpPatrolStartGraceMinutes = _stmt.getLong(_columnIndexOfPatrolStartGraceMinutes).toInt()
          val _tmpNoMovementThresholdMeters: Float
          _tmpNoMovementThresholdMeters = _stmt.getDouble(_columnIndexOfNoMovementThresholdMeters).toFloat()
          val _tmpNoMovementWindowMinutes: Int
          _tmpNoMovementWindowMinutes = _stmt.getLong(_columnIndexOfNoMovementWindowMinutes).toInt()
          val _tmpAlertsEnabled: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfAlertsEnabled).toInt()
          _tmpAlertsEnabled = _tmp_1 != 0
          val _tmpNfcEnabled: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfNfcEnabled).toInt()
          _tmpNfcEnabled = _tmp_2 != 0
          val _tmpNfcLimit: Int
          _tmpNfcLimit = _stmt.getLong(_columnIndexOfNfcLimit).toInt()
          val _tmpGpsTrackingEnabled: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfGpsTrackingEnabled).toInt()
          _tmpGpsTrackingEnabled = _tmp_3 != 0
          val _tmpSchedulerEnabled: Boolean
          val _tmp_4: Int
          _tmp_4 = _stmt.getLong(_columnIndexOfSchedulerEnabled).toInt()
          _tmpSchedulerEnabled = _tmp_4 != 0
          val _tmpAutoFullscreenMap: Boolean
          val _tmp_5: Int
          _tmp_5 = _stmt.getLong(_columnIndexOfAutoFullscreenMap).toInt()
          _tmpAutoFullscreenMap = _tmp_5 != 0
          val _tmpAlarmEnabled: Boolean
          val _tmp_6: Int
          _tmp_6 = _stmt.getLong(_columnIndexOfAlarmEnabled).toInt()
          _tmpAlarmEnabled = _tmp_6 != 0
          val _tmpAlarmBeforeMinutes: Int
          _tmpAlarmBeforeMinutes = _stmt.getLong(_columnIndexOfAlarmBeforeMinutes).toInt()
          val _tmpAlarmBeepEnabled: Boolean
          val _tmp_7: Int
          _tmp_7 = _stmt.getLong(_columnIndexOfAlarmBeepEnabled).toInt()
          _tmpAlarmBeepEnabled = _tmp_7 != 0
          val _tmpNfcRequiredScanOrder: Boolean
          val _tmp_8: Int
          _tmp_8 = _stmt.getLong(_columnIndexOfNfcRequiredScanOrder).toInt()
          _tmpNfcRequiredScanOrder = _tmp_8 != 0
          val _tmpNfcScanBeepEnabled: Boolean
          val _tmp_9: Int
          _tmp_9 = _stmt.getLong(_columnIndexOfNfcScanBeepEnabled).toInt()
          _tmpNfcScanBeepEnabled = _tmp_9 != 0
          val _tmpNfcLocationLockEnabled: Boolean
          val _tmp_10: Int
          _tmp_10 = _stmt.getLong(_columnIndexOfNfcLocationLockEnabled).toInt()
          _tmpNfcLocationLockEnabled = _tmp_10 != 0
          val _tmpNfcLocationRadiusMeters: Int
          _tmpNfcLocationRadiusMeters = _stmt.getLong(_columnIndexOfNfcLocationRadiusMeters).toInt()
          val _tmpNfcGpsSecureScanEnabled: Boolean
          val _tmp_11: Int
          _tmp_11 = _stmt.getLong(_columnIndexOfNfcGpsSecureScanEnabled).toInt()
          _tmpNfcGpsSecureScanEnabled = _tmp_11 != 0
          val _tmpNfcGpsSecureScanMode: String
          _tmpNfcGpsSecureScanMode = _stmt.getText(_columnIndexOfNfcGpsSecureScanMode)
          val _tmpNfcUserTagSharingEnabled: Boolean
          val _tmp_12: Int
          _tmp_12 = _stmt.getLong(_columnIndexOfNfcUserTagSharingEnabled).toInt()
          _tmpNfcUserTagSharingEnabled = _tmp_12 != 0
          val _tmpNfcOutdoorGpsOffsetMeters: Int
          _tmpNfcOutdoorGpsOffsetMeters = _stmt.getLong(_columnIndexOfNfcOutdoorGpsOffsetMeters).toInt()
          val _tmpNfcIndoorGpsOffsetMeters: Int
          _tmpNfcIndoorGpsOffsetMeters = _stmt.getLong(_columnIndexOfNfcIndoorGpsOffsetMeters).toInt()
          val _tmpNfcMaxGpsOffsetMeters: Int
          _tmpNfcMaxGpsOffsetMeters = _stmt.getLong(_columnIndexOfNfcMaxGpsOffsetMeters).toInt()
          val _tmpUsersLimit: Int
          _tmpUsersLimit = _stmt.getLong(_columnIndexOfUsersLimit).toInt()
          val _tmpPeriodicReportsEnabled: Boolean
          val _tmp_13: Int
          _tmp_13 = _stmt.getLong(_columnIndexOfPeriodicReportsEnabled).toInt()
          _tmpPeriodicReportsEnabled = _tmp_13 != 0
          val _tmpPeriodicReportFrequency: String
          _tmpPeriodicReportFrequency = _stmt.getText(_columnIndexOfPeriodicReportFrequency)
          val _tmpPeriodicReportDay: Int
          _tmpPeriodicReportDay = _stmt.getLong(_columnIndexOfPeriodicReportDay).toInt()
          val _tmpPeriodicReportRecipientEmail: String?
          if (_stmt.isNull(_columnIndexOfPeriodicReportRecipientEmail)) {
            _tmpPeriodicReportRecipientEmail = null
          } else {
            _tmpPeriodicReportRecipientEmail = _stmt.getText(_columnIndexOfPeriodicReportRecipientEmail)
          }
          val _tmpReportEmailDeliveryMethod: String
          _tmpReportEmailDeliveryMethod = _stmt.getText(_columnIndexOfReportEmailDeliveryMethod)
          val _tmpGmailAccountEmail: String?
          if (_stmt.isNull(_columnIndexOfGmailAccountEmail)) {
            _tmpGmailAccountEmail = null
          } else {
            _tmpGmailAccountEmail = _stmt.getText(_columnIndexOfGmailAccountEmail)
          }
          val _tmpSmtpHost: String?
          if (_stmt.isNull(_columnIndexOfSmtpHost)) {
            _tmpSmtpHost = null
          } else {
            _tmpSmtpHost = _stmt.getText(_columnIndexOfSmtpHost)
          }
          val _tmpSmtpPort: Int
          // smtpPort is read as an integer whether or not smtpHost above was NULL, matching the
          // adapter, which binds a port in every case.
          _tmpSmtpPort = _stmt.getLong(_columnIndexOfSmtpPort).toInt()
          val _tmpSmtpUsername: String?
          if (_stmt.isNull(_columnIndexOfSmtpUsername)) {
            _tmpSmtpUsername = null
          } else {
            _tmpSmtpUsername = _stmt.getText(_columnIndexOfSmtpUsername)
          }
          val _tmpSmtpPassword: String?
          if (_stmt.isNull(_columnIndexOfSmtpPassword)) {
            _tmpSmtpPassword = null
          } else {
            _tmpSmtpPassword = _stmt.getText(_columnIndexOfSmtpPassword)
          }
          val _tmpSmtpFromEmail: String?
          if (_stmt.isNull(_columnIndexOfSmtpFromEmail)) {
            _tmpSmtpFromEmail = null
          } else {
            _tmpSmtpFromEmail = _stmt.getText(_columnIndexOfSmtpFromEmail)
          }
          val _tmpPeriodicReportsHtml: Boolean
          val _tmp_14: Int
          _tmp_14 = _stmt.getLong(_columnIndexOfPeriodicReportsHtml).toInt()
          _tmpPeriodicReportsHtml = _tmp_14 != 0
          val _tmpCountryCode: String
          _tmpCountryCode = _stmt.getText(_columnIndexOfCountryCode)
          val _tmpAppLanguageCode: String
          _tmpAppLanguageCode = _stmt.getText(_columnIndexOfAppLanguageCode)
          val _tmpUserLoginMethod: String
          _tmpUserLoginMethod = _stmt.getText(_columnIndexOfUserLoginMethod)
          val _tmpSharedUserLoginNfcTagUid: String?
          if (_stmt.isNull(_columnIndexOfSharedUserLoginNfcTagUid)) {
            _tmpSharedUserLoginNfcTagUid = null
          } else {
            _tmpSharedUserLoginNfcTagUid = _stmt.getText(_columnIndexOfSharedUserLoginNfcTagUid)
          }
          val _tmpDeviceUserMode: String
          _tmpDeviceUserMode = _stmt.getText(_columnIndexOfDeviceUserMode)
          val _tmpPersonalDeviceUserId: Long?
          if (_stmt.isNull(_columnIndexOfPersonalDeviceUserId)) {
            _tmpPersonalDeviceUserId = null
          } else {
            // The Long id is read without narrowing, so values beyond the Int range are kept, and
            // a NULL column maps to null rather than to 0.
            _tmpPersonalDeviceUserId = _stmt.getLong(_columnIndexOfPersonalDeviceUserId)
          }
          val _tmpIssueReportOptions: String
          _tmpIssueReportOptions = _stmt.getText(_columnIndexOfIssueReportOptions)
          val _tmpIssueUrgencyOptions: String
          _tmpIssueUrgencyOptions = _stmt.getText(_columnIndexOfIssueUrgencyOptions)
          val _tmpIssuePresetUrgencies: String
          _tmpIssuePresetUrgencies = _stmt.getText(_columnIndexOfIssuePresetUrgencies)
          val _tmpIssueReportContexts: String
          _tmpIssueReportContexts = _stmt.getText(_columnIndexOfIssueReportContexts)
          val _tmpIssueUrgencyActions: String
          _tmpIssueUrgencyActions = _stmt.getText(_columnIndexOfIssueUrgencyActions)
          val _tmpIncidentPolicyJson: String
          _tmpIncidentPolicyJson = _stmt.getText(_columnIndexOfIncidentPolicyJson)
          val _tmpIncidentConfigRevision: String
          // The revision string and the issue configuration strings above are returned exactly as
          // they were stored, and nothing here interprets them.
          _tmpIncidentConfigRevision = _stmt.getText(_columnIndexOfIncidentConfigRevision)
          val _tmpHolidaysUpdatedAtEpochMillis: Long?
          if (_stmt.isNull(_columnIndexOfHolidaysUpdatedAtEpochMillis)) {
            _tmpHolidaysUpdatedAtEpochMillis = null
          } else {
            _tmpHolidaysUpdatedAtEpochMillis = _stmt.getLong(_columnIndexOfHolidaysUpdatedAtEpochMillis)
          }
          val _tmpEnterpriseSyncPending: Boolean
          val _tmp_15: Int
          _tmp_15 = _stmt.getLong(_columnIndexOfEnterpriseSyncPending).toInt()
          _tmpEnterpriseSyncPending = _tmp_15 != 0
          val _tmpEnterpriseSyncReason: String?
          if (_stmt.isNull(_columnIndexOfEnterpriseSyncReason)) {
            _tmpEnterpriseSyncReason = null
          } else {
            _tmpEnterpriseSyncReason = _stmt.getText(_columnIndexOfEnterpriseSyncReason)
          }
          val _tmpEnterpriseSyncedAtEpochMillis: Long?
          if (_stmt.isNull(_columnIndexOfEnterpriseSyncedAtEpochMillis)) {
            _tmpEnterpriseSyncedAtEpochMillis = null
          } else {
            _tmpEnterpriseSyncedAtEpochMillis = _stmt.getLong(_columnIndexOfEnterpriseSyncedAtEpochMillis)
          }
          val _tmpEnterpriseSyncApiBaseUrl: String?
          if (_stmt.isNull(_columnIndexOfEnterpriseSyncApiBaseUrl)) {
            _tmpEnterpriseSyncApiBaseUrl = null
          } else {
            _tmpEnterpriseSyncApiBaseUrl = _stmt.getText(_columnIndexOfEnterpriseSyncApiBaseUrl)
          }
          val _tmpEnterpriseSyncToken: String?
          if (_stmt.isNull(_columnIndexOfEnterpriseSyncToken)) {
            _tmpEnterpriseSyncToken = null
          } else {
            _tmpEnterpriseSyncToken = _stmt.getText(_columnIndexOfEnterpriseSyncToken)
          }
          val _tmpEnterprisePhoneId: String?
          if (_stmt.isNull(_columnIndexOfEnterprisePhoneId)) {
            _tmpEnterprisePhoneId = null
          } else {
            _tmpEnterprisePhoneId = _stmt.getText(_columnIndexOfEnterprisePhoneId)
          }
          val _tmpEnterpriseCompanyId: String?
          if (_stmt.isNull(_columnIndexOfEnterpriseCompanyId)) {
            _tmpEnterpriseCompanyId = null
          } else {
            _tmpEnterpriseCompanyId = _stmt.getText(_columnIndexOfEnterpriseCompanyId)
          }
          val _tmpEnterpriseLocationId: String?
          if (_stmt.isNull(_columnIndexOfEnterpriseLocationId)) {
            _tmpEnterpriseLocationId = null
          } else {
            _tmpEnterpriseLocationId = _stmt.getText(_columnIndexOfEnterpriseLocationId)
          }
          val _tmpEnterprisePatrolPersonnelId: String?
          if (_stmt.isNull(_columnIndexOfEnterprisePatrolPersonnelId)) {
            _tmpEnterprisePatrolPersonnelId = null
          } else {
            _tmpEnterprisePatrolPersonnelId = _stmt.getText(_columnIndexOfEnterprisePatrolPersonnelId)
          }
          val _tmpEnterpriseNfcSyncAble: Boolean
          val _tmp_16: Int
          _tmp_16 = _stmt.getLong(_columnIndexOfEnterpriseNfcSyncAble).toInt()
          _tmpEnterpriseNfcSyncAble = _tmp_16 != 0
          val _tmpUpdatedAtEpochMillis: Long
          // The last column is the non-nullable update time, read as a Long with no conversion.
          _tmpUpdatedAtEpochMillis = _stmt.getLong(_columnIndexOfUpdatedAtEpochMillis)
          // All 80 values are passed by name, so the argument order here does not need to follow
          // the column order; only the parameter names must match the entity's constructor.
          _result = AppSettingsEntity(settingsId = _tmpSettingsId, adminPasswordHash =
              _tmpAdminPasswordHash, appMode = _tmpAppMode, appTheme = _tmpAppTheme, mapMode =
              _tmpMapMode, companyName = _tmpCompanyName, companyShortName = _tmpCompanyShortName,
              restrictStartToSchedule = _tmpRestrictStartToSchedule, companyEmail = _tmpCompanyEmail,
              companyContact = _tmpCompanyContact, siteName = _tmpSiteName, siteAddress =
              _tmpSiteAddress, siteCity = _tmpSiteCity, sitePostalCode = _tmpSitePostalCode,
              sitePhone = _tmpSitePhone, reportEmail = _tmpReportEmail, reportEmailRelayUrl =
              _tmpReportEmailRelayUrl, reportEmailRelayToken = _tmpReportEmailRelayToken,
              emailReportsPerMonth = _tmpEmailReportsPerMonth, gpsSampleIntervalSeconds =
              _tmpGpsSampleIntervalSeconds, patrolStartGraceMinutes = _tmpPatrolStartGraceMinutes,
              noMovementThresholdMeters = _tmpNoMovementThresholdMeters, noMovementWindowMinutes =
              _tmpNoMovementWindowMinutes, alertsEnabled = _tmpAlertsEnabled, nfcEnabled =
              _tmpNfcEnabled, nfcLimit = _tmpNfcLimit, gpsTrackingEnabled =
              _tmpGpsTrackingEnabled, schedulerEnabled = _tmpSchedulerEnabled, autoFullscreenMap =
              _tmpAutoFullscreenMap, alarmEnabled = _tmpAlarmEnabled, alarmBeforeMinutes =
              _tmpAlarmBeforeMinutes, alarmBeepEnabled = _tmpAlarmBeepEnabled, nfcRequiredScanOrder =
              _tmpNfcRequiredScanOrder, nfcScanBeepEnabled = _tmpNfcScanBeepEnabled,
              nfcLocationLockEnabled = _tmpNfcLocationLockEnabled, nfcLocationRadiusMeters =
              _tmpNfcLocationRadiusMeters, nfcGpsSecureScanEnabled = _tmpNfcGpsSecureScanEnabled,
              nfcGpsSecureScanMode = _tmpNfcGpsSecureScanMode, nfcUserTagSharingEnabled =
              _tmpNfcUserTagSharingEnabled, nfcOutdoorGpsOffsetMeters = _tmpNfcOutdoorGpsOffsetMeters,
              nfcIndoorGpsOffsetMeters = _tmpNfcIndoorGpsOffsetMeters, nfcMaxGpsOffsetMeters =
              _tmpNfcMaxGpsOffsetMeters, usersLimit = _tmpUsersLimit,
              periodicReportsEnabled = _tmpPeriodicReportsEnabled, periodicReportFrequency =
              _tmpPeriodicReportFrequency, periodicReportDay = _tmpPeriodicReportDay,
              periodicReportRecipientEmail = _tmpPeriodicReportRecipientEmail,
              reportEmailDeliveryMethod = _tmpReportEmailDeliveryMethod, gmailAccountEmail =
              _tmpGmailAccountEmail, smtpHost = _tmpSmtpHost, smtpPort = _tmpSmtpPort, smtpUsername
              = _tmpSmtpUsername, smtpPassword = _tmpSmtpPassword, smtpFromEmail =
              _tmpSmtpFromEmail, periodicReportsHtml = _tmpPeriodicReportsHtml, countryCode =
              _tmpCountryCode, appLanguageCode = _tmpAppLanguageCode, userLoginMethod =
              _tmpUserLoginMethod, sharedUserLoginNfcTagUid = _tmpSharedUserLoginNfcTagUid,
              deviceUserMode = _tmpDeviceUserMode, personalDeviceUserId = _tmpPersonalDeviceUserId,
              issueReportOptions = _tmpIssueReportOptions, issueUrgencyOptions =
              _tmpIssueUrgencyOptions, issuePresetUrgencies = _tmpIssuePresetUrgencies,
              issueReportContexts = _tmpIssueReportContexts, issueUrgencyActions =
              _tmpIssueUrgencyActions, incidentPolicyJson = _tmpIncidentPolicyJson,
              incidentConfigRevision = _tmpIncidentConfigRevision,
              holidaysUpdatedAtEpochMillis = _tmpHolidaysUpdatedAtEpochMillis,
              enterpriseSyncPending = _tmpEnterpriseSyncPending, enterpriseSyncReason =
              _tmpEnterpriseSyncReason, enterpriseSyncedAtEpochMillis =
              _tmpEnterpriseSyncedAtEpochMillis, enterpriseSyncApiBaseUrl =
              _tmpEnterpriseSyncApiBaseUrl, enterpriseSyncToken = _tmpEnterpriseSyncToken,
              enterprisePhoneId = _tmpEnterprisePhoneId, enterpriseCompanyId =
              _tmpEnterpriseCompanyId, enterpriseLocationId = _tmpEnterpriseLocationId,
              enterprisePatrolPersonnelId = _tmpEnterprisePatrolPersonnelId,
              enterpriseNfcSyncAble = _tmpEnterpriseNfcSyncAble, updatedAtEpochMillis =
              _tmpUpdatedAtEpochMillis)
        } else {
          // With no matching row the flow emits null like any other value, so collectors see null
          // until settings are saved for the first time.
          _result = null
        }
        // The last expression of the block is its result. It is fully computed before finally
        // closes the statement, so the returned entity does not depend on the statement staying
        // open.
        _result
      } finally {
        // Closing releases the prepared statement at the end of each run; without it, every
        // emission would leave one more statement open.
        _stmt.close()
      }
    }
  }

  /**
   * Does the same mapping as observeSettings, but only once. It suspends until the single read
   * finishes and returns the entity or null, without watching for later changes.
   */
  public override suspend fun getSettings(): AppSettingsEntity? {
    // Uses the same query text as observeSettings, so both readers look at the same row. Changing
    // the filter in one reader but not the other would make them disagree.
    val _sql: String = "SELECT * FROM app_settings WHERE settingsId = 1"
    // The arguments true and false ask for a read-only connection and no transaction, which is
    // enough for a single SELECT. The value returned by the lambda becomes the function's return
    // value.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // Here too the statement is closed in finally, including when a column lookup throws.
      try {
        // These lookups mirror those in observeSettings by name. Each reader resolves the indexes
        // from its own statement, so neither one depends on the other.
        val _columnIndexOfSettingsId: Int = getColumnIndexOrThrow(_stmt, "settingsId")
        val _columnIndexOfAdminPasswordHash: Int = getColumnIndexOrThrow(_stmt, "adminPasswordHash")
        val _columnIndexOfAppMode: Int = getColumnIndexOrThrow(_stmt, "appMode")
        val _columnIndexOfAppTheme: Int = getColumnIndexOrThrow(_stmt, "appTheme")
        val _columnIndexOfMapMode: Int = getColumnIndexOrThrow(_stmt, "mapMode")
        val _columnIndexOfCompanyName: Int = getColumnIndexOrThrow(_stmt, "companyName")
        val _columnIndexOfCompanyShortName: Int = getColumnIndexOrThrow(_stmt, "companyShortName")
        val _columnIndexOfRestrictStartToSchedule: Int = getColumnIndexOrThrow(_stmt,
            "restrictStartToSchedule")
        val _columnIndexOfCompanyEmail: Int = getColumnIndexOrThrow(_stmt, "companyEmail")
        val _columnIndexOfCompanyContact: Int = getColumnIndexOrThrow(_stmt, "companyContact")
        val _columnIndexOfSiteName: Int = getColumnIndexOrThrow(_stmt, "siteName")
        val _columnIndexOfSiteAddress: Int = getColumnIndexOrThrow(_stmt, "siteAddress")
        val _columnIndexOfSiteCity: Int = getColumnIndexOrThrow(_stmt, "siteCity")
        val _columnIndexOfSitePostalCode: Int = getColumnIndexOrThrow(_stmt, "sitePostalCode")
        val _columnIndexOfSitePhone: Int = getColumnIndexOrThrow(_stmt, "sitePhone")
        val _columnIndexOfReportEmail: Int = getColumnIndexOrThrow(_stmt, "reportEmail")
        val _columnIndexOfReportEmailRelayUrl: Int = getColumnIndexOrThrow(_stmt,
            "reportEmailRelayUrl")
        val _columnIndexOfReportEmailRelayToken: Int = getColumnIndexOrThrow(_stmt,
            "reportEmailRelayToken")
        val _columnIndexOfEmailReportsPerMonth: Int = getColumnIndexOrThrow(_stmt,
            "emailReportsPerMonth")
        val _columnIndexOfGpsSampleIntervalSeconds: Int = getColumnIndexOrThrow(_stmt,
            "gpsSampleIntervalSeconds")
        val _columnIndexOfPatrolStartGraceMinutes: Int = getColumnIndexOrThrow(_stmt,
            "patrolStartGraceMinutes")
        val _columnIndexOfNoMovementThresholdMeters: Int = getColumnIndexOrThrow(_stmt,
            "noMovementThresholdMeters")
        val _columnIndexOfNoMovementWindowMinutes: Int = getColumnIndexOrThrow(_stmt,
            "noMovementWindowMinutes")
        val _columnIndexOfAlertsEnabled: Int = getColumnIndexOrThrow(_stmt, "alertsEnabled")
        val _columnIndexOfNfcEnabled: Int = getColumnIndexOrThrow(_stmt, "nfcEnabled")
        val _columnIndexOfNfcLimit: Int = getColumnIndexOrThrow(_stmt, "nfcLimit")
        val _columnIndexOfGpsTrackingEnabled: Int = getColumnIndexOrThrow(_stmt, "gpsTrackingEnabled")
        val _columnIndexOfSchedulerEnabled: Int = getColumnIndexOrThrow(_stmt, "schedulerEnabled")
        val _columnIndexOfAutoFullscreenMap: Int = getColumnIndexOrThrow(_stmt, "autoFullscreenMap")
        val _columnIndexOfAlarmEnabled: Int = getColumnIndexOrThrow(_stmt, "alarmEnabled")
        val _columnIndexOfAlarmBeforeMinutes: Int = getColumnIndexOrThrow(_stmt, "alarmBeforeMinutes")
        val _columnIndexOfAlarmBeepEnabled: Int = getColumnIndexOrThrow(_stmt, "alarmBeepEnabled")
        val _columnIndexOfNfcRequiredScanOrder: Int = getColumnIndexOrThrow(_stmt,
            "nfcRequiredScanOrder")
        val _columnIndexOfNfcScanBeepEnabled: Int = getColumnIndexOrThrow(_stmt, "nfcScanBeepEnabled")
        val _columnIndexOfNfcLocationLockEnabled: Int = getColumnIndexOrThrow(_stmt,
            "nfcLocationLockEnabled")
        val _columnIndexOfNfcLocationRadiusMeters: Int = getColumnIndexOrThrow(_stmt,
            "nfcLocationRadiusMeters")
        val _columnIndexOfNfcGpsSecureScanEnabled: Int = getColumnIndexOrThrow(_stmt,
            "nfcGpsSecureScanEnabled")
        val _columnIndexOfNfcGpsSecureScanMode: Int = getColumnIndexOrThrow(_stmt,
            "nfcGpsSecureScanMode")
        val _columnIndexOfNfcUserTagSharingEnabled: Int = getColumnIndexOrThrow(_stmt,
            "nfcUserTagSharingEnabled")
        val _columnIndexOfNfcOutdoorGpsOffsetMeters: Int = getColumnIndexOrThrow(_stmt,
            "nfcOutdoorGpsOffsetMeters")
        val _columnIndexOfNfcIndoorGpsOffsetMeters: Int = getColumnIndexOrThrow(_stmt,
            "nfcIndoorGpsOffsetMeters")
        val _columnIndexOfNfcMaxGpsOffsetMeters: Int = getColumnIndexOrThrow(_stmt,
            "nfcMaxGpsOffsetMeters")
        val _columnIndexOfUsersLimit: Int = getColumnIndexOrThrow(_stmt, "usersLimit")
        val _columnIndexOfPeriodicReportsEnabled: Int = getColumnIndexOrThrow(_stmt, "periodicReportsEnabled")
        val _columnIndexOfPeriodicReportFrequency: Int = getColumnIndexOrThrow(_stmt,
            "periodicReportFrequency")
        val _columnIndexOfPeriodicReportDay: Int = getColumnIndexOrThrow(_stmt, "periodicReportDay")
        val _columnIndexOfPeriodicReportRecipientEmail: Int = getColumnIndexOrThrow(_stmt,
            "periodicReportRecipientEmail")
        val _columnIndexOfReportEmailDeliveryMethod: Int = getColumnIndexOrThrow(_stmt,
            "reportEmailDeliveryMethod")
        val _columnIndexOfGmailAccountEmail: Int = getColumnIndexOrThrow(_stmt, "gmailAccountEmail")
        val _columnIndexOfSmtpHost: Int = getColumnIndexOrThrow(_stmt, "smtpHost")
        val _columnIndexOfSmtpPort: Int = getColumnIndexOrThrow(_stmt, "smtpPort")
        val _columnIndexOfSmtpUsername: Int = getColumnIndexOrThrow(_stmt, "smtpUsername")
        val _columnIndexOfSmtpPassword: Int = getColumnIndexOrThrow(_stmt, "smtpPassword")
        val _columnIndexOfSmtpFromEmail: Int = getColumnIndexOrThrow(_stmt, "smtpFromEmail")
        val _columnIndexOfPeriodicReportsHtml: Int = getColumnIndexOrThrow(_stmt, "periodicReportsHtml")
        val _columnIndexOfCountryCode: Int = getColumnIndexOrThrow(_stmt, "countryCode")
        val _columnIndexOfAppLanguageCode: Int = getColumnIndexOrThrow(_stmt, "appLanguageCode")
        val _columnIndexOfUserLoginMethod: Int = getColumnIndexOrThrow(_stmt, "userLoginMethod")
        val _columnIndexOfSharedUserLoginNfcTagUid: Int = getColumnIndexOrThrow(_stmt,
            "sharedUserLoginNfcTagUid")
        val _columnIndexOfDeviceUserMode: Int = getColumnIndexOrThrow(_stmt, "deviceUserMode")
        val _columnIndexOfPersonalDeviceUserId: Int = getColumnIndexOrThrow(_stmt, "personalDeviceUserId")
        val _columnIndexOfIssueReportOptions: Int = getColumnIndexOrThrow(_stmt, "issueReportOptions")
        val _columnIndexOfIssueUrgencyOptions: Int = getColumnIndexOrThrow(_stmt,
            "issueUrgencyOptions")
        val _columnIndexOfIssuePresetUrgencies: Int = getColumnIndexOrThrow(_stmt,
            "issuePresetUrgencies")
        val _columnIndexOfIssueReportContexts: Int = getColumnIndexOrThrow(_stmt,
            "issueReportContexts")
        val _columnIndexOfIssueUrgencyActions: Int = getColumnIndexOrThrow(_stmt,
            "issueUrgencyActions")
        val _columnIndexOfIncidentPolicyJson: Int = getColumnIndexOrThrow(_stmt, "incidentPolicyJson")
        val _columnIndexOfIncidentConfigRevision: Int = getColumnIndexOrThrow(_stmt,
            "incidentConfigRevision")
        val _columnIndexOfHolidaysUpdatedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt, "holidaysUpdatedAtEpochMillis")
        val _columnIndexOfEnterpriseSyncPending: Int = getColumnIndexOrThrow(_stmt,
            "enterpriseSyncPending")
        val _columnIndexOfEnterpriseSyncReason: Int = getColumnIndexOrThrow(_stmt,
            "enterpriseSyncReason")
        val _columnIndexOfEnterpriseSyncedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt, "enterpriseSyncedAtEpochMillis")
        val _columnIndexOfEnterpriseSyncApiBaseUrl: Int = getColumnIndexOrThrow(_stmt,
            "enterpriseSyncApiBaseUrl")
        val _columnIndexOfEnterpriseSyncToken: Int = getColumnIndexOrThrow(_stmt, "enterpriseSyncToken")
        val _columnIndexOfEnterprisePhoneId: Int = getColumnIndexOrThrow(_stmt, "enterprisePhoneId")
        val _columnIndexOfEnterpriseCompanyId: Int = getColumnIndexOrThrow(_stmt, "enterpriseCompanyId")
        val _columnIndexOfEnterpriseLocationId: Int = getColumnIndexOrThrow(_stmt, "enterpriseLocationId")
        val _columnIndexOfEnterprisePatrolPersonnelId: Int = getColumnIndexOrThrow(_stmt,
            "enterprisePatrolPersonnelId")
        val _columnIndexOfEnterpriseNfcSyncAble: Int = getColumnIndexOrThrow(_stmt,
            "enterpriseNfcSyncAble")
        val _columnIndexOfUpdatedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt, "updatedAtEpochMillis")
        // A single step reads at most one row. When step returns false, getSettings returns null,
        // which callers must handle, for example before upsertSettings has ever been called.
        val _result: AppSettingsEntity?
        if (_stmt.step()) {
          val _tmpSettingsId: Int
          // settingsId is narrowed to Int, and since the query matches only 1, the returned entity
          // always has settingsId 1 whenever a row is found.
          _tmpSettingsId = _stmt.getLong(_columnIndexOfSettingsId).toInt()
          val _tmpAdminPasswordHash: String
          _tmpAdminPasswordHash = _stmt.getText(_columnIndexOfAdminPasswordHash)
          val _tmpAppMode: String
          _tmpAppMode = _stmt.getText(_columnIndexOfAppMode)
          val _tmpAppTheme: String
          _tmpAppTheme = _stmt.getText(_columnIndexOfAppTheme)
          val _tmpMapMode: String
          _tmpMapMode = _stmt.getText(_columnIndexOfMapMode)
          val _tmpCompanyName: String?
          if (_stmt.isNull(_columnIndexOfCompanyName)) {
            _tmpCompanyName = null
          } else {
            _tmpCompanyName = _stmt.getText(_columnIndexOfCompanyName)
          }
          val _tmpCompanyShortName: String
          _tmpCompanyShortName = _stmt.getText(_columnIndexOfCompanyShortName)
          val _tmpRestrictStartToSchedule: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfRestrictStartToSchedule).toInt()
          _tmpRestrictStartToSchedule = _tmp != 0
          val _tmpCompanyEmail: String?
          if (_stmt.isNull(_columnIndexOfCompanyEmail)) {
            _tmpCompanyEmail = null
          } else {
            _tmpCompanyEmail = _stmt.getText(_columnIndexOfCompanyEmail)
          }
          val _tmpCompanyContact: String?
          if (_stmt.isNull(_columnIndexOfCompanyContact)) {
            _tmpCompanyContact = null
          } else {
            _tmpCompanyContact = _stmt.getText(_columnIndexOfCompanyContact)
          }
          val _tmpSiteName: String?
          if (_stmt.isNull(_columnIndexOfSiteName)) {
            _tmpSiteName = null
          } else {
            _tmpSiteName = _stmt.getText(_columnIndexOfSiteName)
          }
          val _tmpSiteAddress: String?
          if (_stmt.isNull(_columnIndexOfSiteAddress)) {
            _tmpSiteAddress = null
          } else {
            _tmpSiteAddress = _stmt.getText(_columnIndexOfSiteAddress)
          }
          val _tmpSiteCity: String?
          if (_stmt.isNull(_columnIndexOfSiteCity)) {
            _tmpSiteCity = null
          } else {
            _tmpSiteCity = _stmt.getText(_columnIndexOfSiteCity)
          }
          val _tmpSitePostalCode: String?
          if (_stmt.isNull(_columnIndexOfSitePostalCode)) {
            _tmpSitePostalCode = null
          } else {
            _tmpSitePostalCode = _stmt.getText(_columnIndexOfSitePostalCode)
          }
          val _tmpSitePhone: String?
          if (_stmt.isNull(_columnIndexOfSitePhone)) {
            _tmpSitePhone = null
          } else {
            _tmpSitePhone = _stmt.getText(_columnIndexOfSitePhone)
          }
          val _tmpReportEmail: String?
          if (_stmt.isNull(_columnIndexOfReportEmail)) {
            _tmpReportEmail = null
          } else {
            _tmpReportEmail = _stmt.getText(_columnIndexOfReportEmail)
          }
          val _tmpReportEmailRelayUrl: String
          _tmpReportEmailRelayUrl = _stmt.getText(_columnIndexOfReportEmailRelayUrl)
          val _tmpReportEmailRelayToken: String
          _tmpReportEmailRelayToken = _stmt.getText(_columnIndexOfReportEmailRelayToken)
          val _tmpEmailReportsPerMonth: Int
          _tmpEmailReportsPerMonth = _stmt.getLong(_columnIndexOfEmailReportsPerMonth).toInt()
          val _tmpGpsSampleIntervalSeconds: Int
          // Numeric settings are narrowed from Long with toInt, as in the flow reader; a stored 30
          // for the sample interval comes back as 30.
          _tmpGpsSampleIntervalSeconds = _stmt.getLong(_columnIndexOfGpsSampleIntervalSeconds).toInt()
          val _tmpPatrolStartGraceMinutes: Int
          _tmpPatrolStartGraceMinutes = _stmt.getLong(_columnIndexOfPatrolStartGraceMinutes).toInt()
          val _tmpNoMovementThresholdMeters: Float
          // The threshold again goes through getDouble and then toFloat, which undoes the widening
          // done by the adapter.
          _tmpNoMovementThresholdMeters = _stmt.getDouble(_columnIndexOfNoMovementThresholdMeters).toFloat()
          val _tmpNoMovementWindowMinutes: Int
          _tmpNoMovementWindowMinutes = _stmt.getLong(_columnIndexOfNoMovementWindowMinutes).toInt()
          val _tmpAlertsEnabled: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfAlertsEnabled).toInt()
          // Each flag here follows the same != 0 rule; a stored 0 for alertsEnabled gives false.
          _tmpAlertsEnabled = _tmp_1 != 0
          val _tmpNfcEnabled: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfNfcEnabled).toInt()
          _tmpNfcEnabled = _tmp_2 != 0
          val _tmpNfcLimit: Int
          _tmpNfcLimit = _stmt.getLong(_columnIndexOfNfcLimit).toInt()
          val _tmpGpsTrackingEnabled: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfGpsTrackingEnabled).toInt()
          _tmpGpsTrackingEnabled = _tmp_3 != 0
          val _tmpSchedulerEnabled: Boolean
          val _tmp_4: Int
          _tmp_4 = _stmt.getLong(_columnIndexOfSchedulerEnabled).toInt()
          _tmpSchedulerEnabled = _tmp_4 != 0
          val _tmpAutoFullscreenMap: Boolean
          val _tmp_5: Int
          _tmp_5 = _stmt.getLong(_columnIndexOfAutoFullscreenMap).toInt()
          _tmpAutoFullscreenMap = _tmp_5 != 0
          val _tmpAlarmEnabled: Boolean
          val _tmp_6: Int
          _tmp_6 = _stmt.getLong(_columnIndexOfAlarmEnabled).toInt()
          _tmpAlarmEnabled = _tmp_6 != 0
          val _tmpAlarmBeforeMinutes: Int
          _tmpAlarmBeforeMinutes = _stmt.getLong(_columnIndexOfAlarmBeforeMinutes).toInt()
          val _tmpAlarmBeepEnabled: Boolean
          val _tmp_7: Int
          _tmp_7 = _stmt.getLong(_columnIndexOfAlarmBeepEnabled).toInt()
          _tmpAlarmBeepEnabled = _tmp_7 != 0
          val _tmpNfcRequiredScanOrder: Boolean
          val _tmp_8: Int
          _tmp_8 = _stmt.getLong(_columnIndexOfNfcRequiredScanOrder).toInt()
          _tmpNfcRequiredScanOrder = _tmp_8 != 0
          val _tmpNfcScanBeepEnabled: Boolean
          val _tmp_9: Int
          _tmp_9 = _stmt.getLong(_columnIndexOfNfcScanBeepEnabled).toInt()
          _tmpNfcScanBeepEnabled = _tmp_9 != 0
          val _tmpNfcLocationLockEnabled: Boolean
          val _tmp_10: Int
          _tmp_10 = _stmt.getLong(_columnIndexOfNfcLocationLockEnabled).toInt()
          _tmpNfcLocationLockEnabled = _tmp_10 != 0
          val _tmpNfcLocationRadiusMeters: Int
          _tmpNfcLocationRadiusMeters = _stmt.getLong(_columnIndexOfNfcLocationRadiusMeters).toInt()
          val _tmpNfcGpsSecureScanEnabled: Boolean
          val _tmp_11: Int
          _tmp_11 = _stmt.getLong(_columnIndexOfNfcGpsSecureScanEnabled).toInt()
          _tmpNfcGpsSecureScanEnabled = _tmp_11 != 0
          val _tmpNfcGpsSecureScanMode: String
          _tmpNfcGpsSecureScanMode = _stmt.getText(_columnIndexOfNfcGpsSecureScanMode)
          val _tmpNfcUserTagSharingEnabled: Boolean
          val _tmp_12: Int
          _tmp_12 = _stmt.getLong(_columnIndexOfNfcUserTagSharingEnabled).toInt()
          _tmpNfcUserTagSharingEnabled = _tmp_12 != 0
          val _tmpNfcOutdoorGpsOffsetMeters: Int
          _tmpNfcOutdoorGpsOffsetMeters = _stmt.getLong(_columnIndexOfNfcOutdoorGpsOffsetMeters).toInt()
          val _tmpNfcIndoorGpsOffsetMeters: Int
          _tmpNfcIndoorGpsOffsetMeters = _stmt.getLong(_columnIndexOfNfcIndoorGpsOffsetMeters).toInt()
          val _tmpNfcMaxGpsOffsetMeters: Int
          _tmpNfcMaxGpsOffsetMeters = _stmt.getLong(_columnIndexOfNfcMaxGpsOffsetMeters).toInt()
          val _tmpUsersLimit: Int
          _tmpUsersLimit = _stmt.getLong(_columnIndexOfUsersLimit).toInt()
          val _tmpPeriodicReportsEnabled: Boolean
          val _tmp_13: Int
          _tmp_13 = _stmt.getLong(_columnIndexOfPeriodicReportsEnabled).toInt()
          _tmpPeriodicReportsEnabled = _tmp_13 != 0
          val _tmpPeriodicReportFrequency: String
          _tmpPeriodicReportFrequency = _stmt.getText(_columnIndexOfPeriodicReportFrequency)
          val _tmpPeriodicReportDay: Int
          _tmpPeriodicReportDay = _stmt.getLong(_columnIndexOfPeriodicReportDay).toInt()
          val _tmpPeriodicReportRecipientEmail: String?
          if (_stmt.isNull(_columnIndexOfPeriodicReportRecipientEmail)) {
            _tmpPeriodicReportRecipientEmail = null
          } else {
            _tmpPeriodicReportRecipientEmail = _stmt.getText(_columnIndexOfPeriodicReportRecipientEmail)
          }
          val _tmpReportEmailDeliveryMethod: String
          _tmpReportEmailDeliveryMethod = _stmt.getText(_columnIndexOfReportEmailDeliveryMethod)
          val _tmpGmailAccountEmail: String?
          if (_stmt.isNull(_columnIndexOfGmailAccountEmail)) {
            _tmpGmailAccountEmail = null
          } else {
            _tmpGmailAccountEmail = _stmt.getText(_columnIndexOfGmailAccountEmail)
          }
          val _tmpSmtpHost: String?
          if (_stmt.isNull(_columnIndexOfSmtpHost)) {
            _tmpSmtpHost = null
          } else {
            _tmpSmtpHost = _stmt.getText(_columnIndexOfSmtpHost)
          }
          val _tmpSmtpPort: Int
          // smtpPort is narrowed to Int, so a stored 25 comes back as 25, whatever the host column
          // holds.
          _tmpSmtpPort = _stmt.getLong(_columnIndexOfSmtpPort).toInt()
          val _tmpSmtpUsername: String?
          if (_stmt.isNull(_columnIndexOfSmtpUsername)) {
            _tmpSmtpUsername = null
          } else {
            _tmpSmtpUsername = _stmt.getText(_columnIndexOfSmtpUsername)
          }
          val _tmpSmtpPassword: String?
          if (_stmt.isNull(_columnIndexOfSmtpPassword)) {
            _tmpSmtpPassword = null
          } else {
            _tmpSmtpPassword = _stmt.getText(_columnIndexOfSmtpPassword)
          }
          val _tmpSmtpFromEmail: String?
          if (_stmt.isNull(_columnIndexOfSmtpFromEmail)) {
            _tmpSmtpFromEmail = null
          } else {
            _tmpSmtpFromEmail = _stmt.getText(_columnIndexOfSmtpFromEmail)
          }
          val _tmpPeriodicReportsHtml: Boolean
          val _tmp_14: Int
          _tmp_14 = _stmt.getLong(_columnIndexOfPeriodicReportsHtml).toInt()
          _tmpPeriodicReportsHtml = _tmp_14 != 0
          val _tmpCountryCode: String
          _tmpCountryCode = _stmt.getText(_columnIndexOfCountryCode)
          val _tmpAppLanguageCode: String
          _tmpAppLanguageCode = _stmt.getText(_columnIndexOfAppLanguageCode)
          val _tmpUserLoginMethod: String
          _tmpUserLoginMethod = _stmt.getText(_columnIndexOfUserLoginMethod)
          val _tmpSharedUserLoginNfcTagUid: String?
          if (_stmt.isNull(_columnIndexOfSharedUserLoginNfcTagUid)) {
            _tmpSharedUserLoginNfcTagUid = null
          } else {
            _tmpSharedUserLoginNfcTagUid = _stmt.getText(_columnIndexOfSharedUserLoginNfcTagUid)
          }
          val _tmpDeviceUserMode: String
          _tmpDeviceUserMode = _stmt.getText(_columnIndexOfDeviceUserMode)
          val _tmpPersonalDeviceUserId: Long?
          if (_stmt.isNull(_columnIndexOfPersonalDeviceUserId)) {
            _tmpPersonalDeviceUserId = null
          } else {
            // personalDeviceUserId keeps its full Long value, and only the isNull check decides
            // between null and a number.
            _tmpPersonalDeviceUserId = _stmt.getLong(_columnIndexOfPersonalDeviceUserId)
          }
          val _tmpIssueReportOptions: String
          _tmpIssueReportOptions = _stmt.getText(_columnIndexOfIssueReportOptions)
          val _tmpIssueUrgencyOptions: String
          _tmpIssueUrgencyOptions = _stmt.getText(_columnIndexOfIssueUrgencyOptions)
          val _tmpIssuePresetUrgencies: String
          _tmpIssuePresetUrgencies = _stmt.getText(_columnIndexOfIssuePresetUrgencies)
          val _tmpIssueReportContexts: String
          _tmpIssueReportContexts = _stmt.getText(_columnIndexOfIssueReportContexts)
          val _tmpIssueUrgencyActions: String
          _tmpIssueUrgencyActions = _stmt.getText(_columnIndexOfIssueUrgencyActions)
          val _tmpIncidentPolicyJson: String
          _tmpIncidentPolicyJson = _stmt.getText(_columnIndexOfIncidentPolicyJson)
          val _tmpIncidentConfigRevision: String
          _tmpIncidentConfigRevision = _stmt.getText(_columnIndexOfIncidentConfigRevision)
          val _tmpHolidaysUpdatedAtEpochMillis: Long?
          if (_stmt.isNull(_columnIndexOfHolidaysUpdatedAtEpochMillis)) {
            _tmpHolidaysUpdatedAtEpochMillis = null
          } else {
            // An optional millisecond timestamp stays null when it was never set, so callers can
            // tell that case apart without a special value.
            _tmpHolidaysUpdatedAtEpochMillis = _stmt.getLong(_columnIndexOfHolidaysUpdatedAtEpochMillis)
          }
          val _tmpEnterpriseSyncPending: Boolean
          val _tmp_15: Int
          _tmp_15 = _stmt.getLong(_columnIndexOfEnterpriseSyncPending).toInt()
          _tmpEnterpriseSyncPending = _tmp_15 != 0
          val _tmpEnterpriseSyncReason: String?
          if (_stmt.isNull(_columnIndexOfEnterpriseSyncReason)) {
            _tmpEnterpriseSyncReason = null
          } else {
            _tmpEnterpriseSyncReason = _stmt.getText(_columnIndexOfEnterpriseSyncReason)
          }
          val _tmpEnterpriseSyncedAtEpochMillis: Long?
          if (_stmt.isNull(_columnIndexOfEnterpriseSyncedAtEpochMillis)) {
            _tmpEnterpriseSyncedAtEpochMillis = null
          } else {
            _tmpEnterpriseSyncedAtEpochMillis = _stmt.getLong(_columnIndexOfEnterpriseSyncedAtEpochMillis)
          }
          val _tmpEnterpriseSyncApiBaseUrl: String?
          if (_stmt.isNull(_columnIndexOfEnterpriseSyncApiBaseUrl)) {
            _tmpEnterpriseSyncApiBaseUrl = null
          } else {
            _tmpEnterpriseSyncApiBaseUrl = _stmt.getText(_columnIndexOfEnterpriseSyncApiBaseUrl)
          }
          val _tmpEnterpriseSyncToken: String?
          if (_stmt.isNull(_columnIndexOfEnterpriseSyncToken)) {
            _tmpEnterpriseSyncToken = null
          } else {
            _tmpEnterpriseSyncToken = _stmt.getText(_columnIndexOfEnterpriseSyncToken)
          }
          val _tmpEnterprisePhoneId: String?
          if (_stmt.isNull(_columnIndexOfEnterprisePhoneId)) {
            _tmpEnterprisePhoneId = null
          } else {
            _tmpEnterprisePhoneId = _stmt.getText(_columnIndexOfEnterprisePhoneId)
          }
          val _tmpEnterpriseCompanyId: String?
          if (_stmt.isNull(_columnIndexOfEnterpriseCompanyId)) {
            _tmpEnterpriseCompanyId = null
          } else {
            _tmpEnterpriseCompanyId = _stmt.getText(_columnIndexOfEnterpriseCompanyId)
          }
          val _tmpEnterpriseLocationId: String?
          if (_stmt.isNull(_columnIndexOfEnterpriseLocationId)) {
            _tmpEnterpriseLocationId = null
          } else {
            _tmpEnterpriseLocationId = _stmt.getText(_columnIndexOfEnterpriseLocationId)
          }
          val _tmpEnterprisePatrolPersonnelId: String?
          if (_stmt.isNull(_columnIndexOfEnterprisePatrolPersonnelId)) {
            _tmpEnterprisePatrolPersonnelId = null
          } else {
            _tmpEnterprisePatrolPersonnelId = _stmt.getText(_columnIndexOfEnterprisePatrolPersonnelId)
          }
          val _tmpEnterpriseNfcSyncAble: Boolean
          val _tmp_16: Int
          _tmp_16 = _stmt.getLong(_columnIndexOfEnterpriseNfcSyncAble).toInt()
          // enterpriseNfcSyncAble is the last flag, and like the others, any non-zero stored
          // integer reads back as true.
          _tmpEnterpriseNfcSyncAble = _tmp_16 != 0
          val _tmpUpdatedAtEpochMillis: Long
          _tmpUpdatedAtEpochMillis = _stmt.getLong(_columnIndexOfUpdatedAtEpochMillis)
          // The entity is built from the locals with named arguments. A new field in
          // AppSettingsEntity therefore needs a read in both readers as well as a bind in the
          // adapter.
          _result = AppSettingsEntity(settingsId = _tmpSettingsId, adminPasswordHash =
              _tmpAdminPasswordHash, appMode = _tmpAppMode, appTheme = _tmpAppTheme, mapMode =
              _tmpMapMode, companyName = _tmpCompanyName, companyShortName = _tmpCompanyShortName,
              restrictStartToSchedule = _tmpRestrictStartToSchedule, companyEmail = _tmpCompanyEmail,
              companyContact = _tmpCompanyContact, siteName = _tmpSiteName, siteAddress =
              _tmpSiteAddress, siteCity = _tmpSiteCity, sitePostalCode = _tmpSitePostalCode,
              sitePhone = _tmpSitePhone, reportEmail = _tmpReportEmail, reportEmailRelayUrl =
              _tmpReportEmailRelayUrl, reportEmailRelayToken = _tmpReportEmailRelayToken,
              emailReportsPerMonth = _tmpEmailReportsPerMonth, gpsSampleIntervalSeconds =
              _tmpGpsSampleIntervalSeconds, patrolStartGraceMinutes = _tmpPatrolStartGraceMinutes,
              noMovementThresholdMeters = _tmpNoMovementThresholdMeters, noMovementWindowMinutes =
              _tmpNoMovementWindowMinutes, alertsEnabled = _tmpAlertsEnabled, nfcEnabled =
              _tmpNfcEnabled, nfcLimit = _tmpNfcLimit, gpsTrackingEnabled =
              _tmpGpsTrackingEnabled, schedulerEnabled = _tmpSchedulerEnabled, autoFullscreenMap =
              _tmpAutoFullscreenMap, alarmEnabled = _tmpAlarmEnabled, alarmBeforeMinutes =
              _tmpAlarmBeforeMinutes, alarmBeepEnabled = _tmpAlarmBeepEnabled, nfcRequiredScanOrder =
              _tmpNfcRequiredScanOrder, nfcScanBeepEnabled = _tmpNfcScanBeepEnabled,
              nfcLocationLockEnabled = _tmpNfcLocationLockEnabled, nfcLocationRadiusMeters =
              _tmpNfcLocationRadiusMeters, nfcGpsSecureScanEnabled = _tmpNfcGpsSecureScanEnabled,
              nfcGpsSecureScanMode = _tmpNfcGpsSecureScanMode, nfcUserTagSharingEnabled =
              _tmpNfcUserTagSharingEnabled, nfcOutdoorGpsOffsetMeters = _tmpNfcOutdoorGpsOffsetMeters,
              nfcIndoorGpsOffsetMeters = _tmpNfcIndoorGpsOffsetMeters, nfcMaxGpsOffsetMeters =
              _tmpNfcMaxGpsOffsetMeters, usersLimit = _tmpUsersLimit,
              periodicReportsEnabled = _tmpPeriodicReportsEnabled, periodicReportFrequency =
              _tmpPeriodicReportFrequency, periodicReportDay = _tmpPeriodicReportDay,
              periodicReportRecipientEmail = _tmpPeriodicReportRecipientEmail,
              reportEmailDeliveryMethod = _tmpReportEmailDeliveryMethod, gmailAccountEmail =
              _tmpGmailAccountEmail, smtpHost = _tmpSmtpHost, smtpPort = _tmpSmtpPort, smtpUsername
              = _tmpSmtpUsername, smtpPassword = _tmpSmtpPassword, smtpFromEmail =
              _tmpSmtpFromEmail, periodicReportsHtml = _tmpPeriodicReportsHtml, countryCode =
              _tmpCountryCode, appLanguageCode = _tmpAppLanguageCode, userLoginMethod =
              _tmpUserLoginMethod, sharedUserLoginNfcTagUid = _tmpSharedUserLoginNfcTagUid,
              deviceUserMode = _tmpDeviceUserMode, personalDeviceUserId = _tmpPersonalDeviceUserId,
              issueReportOptions = _tmpIssueReportOptions, issueUrgencyOptions =
              _tmpIssueUrgencyOptions, issuePresetUrgencies = _tmpIssuePresetUrgencies,
              issueReportContexts = _tmpIssueReportContexts, issueUrgencyActions =
              _tmpIssueUrgencyActions, incidentPolicyJson = _tmpIncidentPolicyJson,
              incidentConfigRevision = _tmpIncidentConfigRevision,
              holidaysUpdatedAtEpochMillis = _tmpHolidaysUpdatedAtEpochMillis,
              enterpriseSyncPending = _tmpEnterpriseSyncPending, enterpriseSyncReason =
              _tmpEnterpriseSyncReason, enterpriseSyncedAtEpochMillis =
              _tmpEnterpriseSyncedAtEpochMillis, enterpriseSyncApiBaseUrl =
              _tmpEnterpriseSyncApiBaseUrl, enterpriseSyncToken = _tmpEnterpriseSyncToken,
              enterprisePhoneId = _tmpEnterprisePhoneId, enterpriseCompanyId =
              _tmpEnterpriseCompanyId, enterpriseLocationId = _tmpEnterpriseLocationId,
              enterprisePatrolPersonnelId = _tmpEnterprisePatrolPersonnelId,
              enterpriseNfcSyncAble = _tmpEnterpriseNfcSyncAble, updatedAtEpochMillis =
              _tmpUpdatedAtEpochMillis)
        } else {
          // When there is no row, null is returned once and, unlike in the flow, is not refreshed
          // later.
          _result = null
        }
        // This value is returned from the lambda before the statement is closed in finally.
        _result
      } finally {
        // Releases the statement after every call, whether or not a row was found.
        _stmt.close()
      }
    }
  }

  /**
   * getRequiredConverters returns an empty list: every field here is bound and read directly as an
   * SQLite integer, real or text value, so this DAO lists no type converter classes.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
