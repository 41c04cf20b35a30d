package si.bellezo.patrola.data.local

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.dropFtsSyncTriggers
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection
import javax.annotation.processing.Generated
import kotlin.reflect.KClass

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
class PatrolaDatabase_Impl : PatrolaDatabase() {
  private val _syncOutboxDao: Lazy<SyncOutboxDao> = lazy {
    SyncOutboxDao_Impl(this)
  }

  private val _appUserDao: Lazy<AppUserDao> = lazy {
    AppUserDao_Impl(this)
  }

  private val _guardDao: Lazy<GuardDao> = lazy {
    GuardDao_Impl(this)
  }

  private val _checkpointDao: Lazy<CheckpointDao> = lazy {
    CheckpointDao_Impl(this)
  }

  private val _floorMapDao: Lazy<FloorMapDao> = lazy {
    FloorMapDao_Impl(this)
  }

  private val _floorMapPointDao: Lazy<FloorMapPointDao> = lazy {
    FloorMapPointDao_Impl(this)
  }

  private val _patrolScheduleDao: Lazy<PatrolScheduleDao> = lazy {
    PatrolScheduleDao_Impl(this)
  }

  private val _patrolSessionDao: Lazy<PatrolSessionDao> = lazy {
    PatrolSessionDao_Impl(this)
  }

  private val _gpsTrackPointDao: Lazy<GpsTrackPointDao> = lazy {
    GpsTrackPointDao_Impl(this)
  }

  private val _nfcScanDao: Lazy<NfcScanDao> = lazy {
    NfcScanDao_Impl(this)
  }

  private val _patrolAlertDao: Lazy<PatrolAlertDao> = lazy {
    PatrolAlertDao_Impl(this)
  }

  private val _issueReportDao: Lazy<IssueReportDao> = lazy {
    IssueReportDao_Impl(this)
  }

  private val _appSettingsDao: Lazy<AppSettingsDao> = lazy {
    AppSettingsDao_Impl(this)
  }

  private val _holidayCountryDao: Lazy<HolidayCountryDao> = lazy {
    HolidayCountryDao_Impl(this)
  }

  private val _holidayDateDao: Lazy<HolidayDateDao> = lazy {
    HolidayDateDao_Impl(this)
  }

  private val _loginLogDao: Lazy<LoginLogDao> = lazy {
    LoginLogDao_Impl(this)
  }

  private val _auditLogDao: Lazy<AuditLogDao> = lazy {
    AuditLogDao_Impl(this)
  }

  override fun createOpenDelegate(): RoomOpenDelegate {
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(51, "08aa0ecf02acc8f2d7cdb9033d7407f8", "97fcf18d41da954a03bbad9113130439") {
      public override fun createAllTables(connection: SQLiteConnection) {
        connection.execSQL("CREATE TABLE IF NOT EXISTS `app_users` (`serverUserId` TEXT, `appUserId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `firstName` TEXT NOT NULL, `lastName` TEXT, `company` TEXT NOT NULL, `personType` TEXT, `nfcTagUid` TEXT, `phone` TEXT, `email` TEXT, `passwordHash` TEXT, `role` TEXT NOT NULL, `isActive` INTEGER NOT NULL, `createdAtEpochMillis` INTEGER NOT NULL, `updatedAtEpochMillis` INTEGER NOT NULL)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_app_users_email` ON `app_users` (`email`)")
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_app_users_nfcTagUid` ON `app_users` (`nfcTagUid`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_app_users_role` ON `app_users` (`role`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_app_users_isActive` ON `app_users` (`isActive`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `guards` (`guardId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT NOT NULL, `employeeCode` TEXT NOT NULL, `isActive` INTEGER NOT NULL, `createdAtEpochMillis` INTEGER NOT NULL, `updatedAtEpochMillis` INTEGER NOT NULL)")
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_guards_employeeCode` ON `guards` (`employeeCode`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_guards_isActive` ON `guards` (`isActive`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `checkpoints` (`capturedGpsLatitude` REAL, `capturedGpsLongitude` REAL, `capturedGpsAccuracyMeters` REAL, `positionCorrectedAtEpochMillis` INTEGER, `checkpointId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT NOT NULL, `tagUid` TEXT NOT NULL, `locationLabel` TEXT NOT NULL, `placementType` TEXT NOT NULL DEFAULT 'OUTDOOR', `floorNumber` TEXT, `description` TEXT, `assignedUserId` INTEGER, `gpsLatitude` REAL, `gpsLongitude` REAL, `gpsAccuracyMeters` REAL, `mandatory` INTEGER NOT NULL, `broken` INTEGER NOT NULL, `syncStatus` TEXT NOT NULL DEFAULT 'NOT_QUEUED', `confirmedOnWeb` INTEGER NOT NULL DEFAULT 0, `damageProposed` INTEGER NOT NULL DEFAULT 0, `missingProposed` INTEGER NOT NULL DEFAULT 0, `replacesTagUid` TEXT, `isActive` INTEGER NOT NULL, `createdAtEpochMillis` INTEGER NOT NULL, `updatedAtEpochMillis` INTEGER NOT NULL)")
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_checkpoints_tagUid` ON `checkpoints` (`tagUid`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_checkpoints_isActive` ON `checkpoints` (`isActive`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `floor_maps` (`floorMapId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT NOT NULL, `floorNumber` TEXT NOT NULL, `contentUri` TEXT NOT NULL, `mimeType` TEXT, `viewRotationDeg` REAL NOT NULL, `viewScale` REAL NOT NULL, `viewTranslateX` REAL NOT NULL, `viewTranslateY` REAL NOT NULL, `isActive` INTEGER NOT NULL, `createdAtEpochMillis` INTEGER NOT NULL, `updatedAtEpochMillis` INTEGER NOT NULL)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_floor_maps_floorNumber` ON `floor_maps` (`floorNumber`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_floor_maps_isActive` ON `floor_maps` (`isActive`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `floor_map_points` (`floorMapPointId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `floorMapId` INTEGER NOT NULL, `checkpointId` INTEGER NOT NULL, `imageXFraction` REAL NOT NULL, `imageYFraction` REAL NOT NULL, `updatedAtEpochMillis` INTEGER NOT NULL, FOREIGN KEY(`floorMapId`) REFERENCES `floor_maps`(`floorMapId`) ON UPDATE NO ACTION ON DELETE CASCADE , FOREIGN KEY(`checkpointId`) REFERENCES `checkpoints`(`checkpointId`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_floor_map_points_floorMapId` ON `floor_map_points` (`floorMapId`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_floor_map_points_checkpointId` ON `floor_map_points` (`checkpointId`)")
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_floor_map_points_floorMapId_checkpointId` ON `floor_map_points` (`floorMapId`, `checkpointId`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `patrol_schedules` (`serverScheduleId` TEXT, `scheduleId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT NOT NULL, `guardId` INTEGER, `startMinuteOfDay` INTEGER NOT NULL, `endMinuteOfDay` INTEGER NOT NULL, `randomPatrolEnabled` INTEGER NOT NULL, `randomPatrolDurationMinutes` INTEGER NOT NULL, `daysOfWeekMask` INTEGER NOT NULL, `gracePeriodMinutes` INTEGER NOT NULL, `checkpointOrderRequired` INTEGER NOT NULL, `minimumCheckpointCount` INTEGER NOT NULL, `isActive` INTEGER NOT NULL, `createdAtEpochMillis` INTEGER NOT NULL, `updatedAtEpochMillis` INTEGER NOT NULL, FOREIGN KEY(`guardId`) REFERENCES `guards`(`guardId`) ON UPDATE NO ACTION ON DELETE SET NULL )")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_patrol_schedules_guardId` ON `patrol_schedules` (`guardId`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_patrol_schedules_isActive` ON `patrol_schedules` (`isActive`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `schedule_checkpoints` (`scheduleId` INTEGER NOT NULL, `checkpointId` INTEGER NOT NULL, `requiredOrder` INTEGER NOT NULL, PRIMARY KEY(`scheduleId`, `checkpointId`), FOREIGN KEY(`scheduleId`) REFERENCES `patrol_schedules`(`scheduleId`) ON UPDATE NO ACTION ON DELETE CASCADE , FOREIGN KEY(`checkpointId`) REFERENCES `checkpoints`(`checkpointId`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_schedule_checkpoints_checkpointId` ON `schedule_checkpoints` (`checkpointId`)")
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_schedule_checkpoints_scheduleId_requiredOrder` ON `schedule_checkpoints` (`scheduleId`, `requiredOrder`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `patrol_sessions` (`patrolSessionId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `startedByUserId` INTEGER, `scheduleId` INTEGER, `guardId` INTEGER, `phoneId` TEXT NOT NULL, `phoneName` TEXT NOT NULL, `appMode` TEXT NOT NULL, `status` TEXT NOT NULL, `startedAtEpochMillis` INTEGER NOT NULL, `endedAtEpochMillis` INTEGER, `startedWithinWindow` INTEGER NOT NULL, `startedEarly` INTEGER NOT NULL, `allRequiredCheckpointsScanned` INTEGER NOT NULL, `noMovementDetected` INTEGER NOT NULL, `validationNotes` TEXT, `totalDistanceMeters` REAL NOT NULL, `createdAtEpochMillis` INTEGER NOT NULL, `updatedAtEpochMillis` INTEGER NOT NULL, FOREIGN KEY(`scheduleId`) REFERENCES `patrol_schedules`(`scheduleId`) ON UPDATE NO ACTION ON DELETE SET NULL , FOREIGN KEY(`guardId`) REFERENCES `guards`(`guardId`) ON UPDATE NO ACTION ON DELETE SET NULL )")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_patrol_sessions_startedByUserId` ON `patrol_sessions` (`startedByUserId`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_patrol_sessions_scheduleId` ON `patrol_sessions` (`scheduleId`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_patrol_sessions_guardId` ON `patrol_sessions` (`guardId`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_patrol_sessions_status` ON `patrol_sessions` (`status`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_patrol_sessions_startedAtEpochMillis` ON `patrol_sessions` (`startedAtEpochMillis`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `gps_track_points` (`gpsTrackPointId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `patrolSessionId` INTEGER NOT NULL, `recordedAtEpochMillis` INTEGER NOT NULL, `latitude` REAL NOT NULL, `longitude` REAL NOT NULL, `accuracyMeters` REAL, `speedMetersPerSecond` REAL, `provider` TEXT, FOREIGN KEY(`patrolSessionId`) REFERENCES `patrol_sessions`(`patrolSessionId`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_gps_track_points_patrolSessionId_recordedAtEpochMillis` ON `gps_track_points` (`patrolSessionId`, `recordedAtEpochMillis`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `nfc_scans` (`nfcScanId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `patrolSessionId` INTEGER NOT NULL, `checkpointId` INTEGER NOT NULL, `scannedAtEpochMillis` INTEGER NOT NULL, `tagUid` TEXT NOT NULL, `scanOrder` INTEGER NOT NULL, `matchedExpectedCheckpoint` INTEGER NOT NULL, `matchedExpectedOrder` INTEGER NOT NULL, `gpsLatitude` REAL, `gpsLongitude` REAL, `gpsAccuracyMeters` REAL, `distanceFromCheckpointMeters` REAL, `allowedRadiusMeters` REAL, FOREIGN KEY(`patrolSessionId`) REFERENCES `patrol_sessions`(`patrolSessionId`) ON UPDATE NO ACTION ON DELETE CASCADE , FOREIGN KEY(`checkpointId`) REFERENCES `checkpoints`(`checkpointId`) ON UPDATE NO ACTION ON DELETE RESTRICT )")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_nfc_scans_patrolSessionId_scannedAtEpochMillis` ON `nfc_scans` (`patrolSessionId`, `scannedAtEpochMillis`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_nfc_scans_checkpointId` ON `nfc_scans` (`checkpointId`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `patrol_alerts` (`patrolAlertId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `patrolSessionId` INTEGER NOT NULL, `alertType` TEXT NOT NULL, `message` TEXT NOT NULL, `createdAtEpochMillis` INTEGER NOT NULL, `acknowledgedAtEpochMillis` INTEGER, FOREIGN KEY(`patrolSessionId`) REFERENCES `patrol_sessions`(`patrolSessionId`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_patrol_alerts_patrolSessionId` ON `patrol_alerts` (`patrolSessionId`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_patrol_alerts_createdAtEpochMillis` ON `patrol_alerts` (`createdAtEpochMillis`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_patrol_alerts_alertType` ON `patrol_alerts` (`alertType`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `issue_reports` (`issueReportId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `patrolSessionId` INTEGER, `checkpointId` INTEGER, `reportedByUserId` INTEGER, `reportContext` TEXT NOT NULL, `issue` TEXT NOT NULL, `urgency` TEXT NOT NULL, `notes` TEXT, `gpsLatitude` REAL, `gpsLongitude` REAL, `actionToBeTaken` TEXT, `actionTakenConfirmed` INTEGER NOT NULL, `incidentConfigRevision` TEXT NOT NULL, `createdAtEpochMillis` INTEGER NOT NULL, FOREIGN KEY(`patrolSessionId`) REFERENCES `patrol_sessions`(`patrolSessionId`) ON UPDATE NO ACTION ON DELETE SET NULL , FOREIGN KEY(`checkpointId`) REFERENCES `checkpoints`(`checkpointId`) ON UPDATE NO ACTION ON DELETE SET NULL , FOREIGN KEY(`reportedByUserId`) REFERENCES `app_users`(`appUserId`) ON UPDATE NO ACTION ON DELETE SET NULL )")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_issue_reports_patrolSessionId` ON `issue_reports` (`patrolSessionId`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_issue_reports_checkpointId` ON `issue_reports` (`checkpointId`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_issue_reports_reportedByUserId` ON `issue_reports` (`reportedByUserId`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_issue_reports_createdAtEpochMillis` ON `issue_reports` (`createdAtEpochMillis`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `app_settings` (`settingsId` INTEGER NOT NULL, `adminPasswordHash` TEXT NOT NULL, `appMode` TEXT NOT NULL, `appTheme` TEXT NOT NULL, `mapMode` TEXT NOT NULL, `companyName` TEXT, `companyShortName` TEXT NOT NULL, `restrictStartToSchedule` INTEGER NOT NULL, `companyEmail` TEXT, `companyContact` TEXT, `siteName` TEXT, `siteAddress` TEXT, `siteCity` TEXT, `sitePostalCode` TEXT, `sitePhone` TEXT, `reportEmail` TEXT, `reportEmailRelayUrl` TEXT NOT NULL, `reportEmailRelayToken` TEXT NOT NULL, `emailReportsPerMonth` INTEGER NOT NULL, `gpsSampleIntervalSeconds` INTEGER NOT NULL, `patrolStartGraceMinutes` INTEGER NOT NULL, `noMovementThresholdMeters` REAL NOT NULL, `noMovementWindowMinutes` INTEGER NOT NULL, `alertsEnabled` INTEGER NOT NULL, `nfcEnabled` INTEGER NOT NULL, `nfcLimit` INTEGER NOT NULL, `gpsTrackingEnabled` INTEGER NOT NULL, `schedulerEnabled` INTEGER NOT NULL, `autoFullscreenMap` INTEGER NOT NULL, `alarmEnabled` INTEGER NOT NULL, `alarmBeforeMinutes` INTEGER NOT NULL, `alarmBeepEnabled` INTEGER NOT NULL, `nfcRequiredScanOrder` INTEGER NOT NULL, `nfcScanBeepEnabled` INTEGER NOT NULL, `nfcLocationLockEnabled` INTEGER NOT NULL, `nfcLocationRadiusMeters` INTEGER NOT NULL, `nfcGpsSecureScanEnabled` INTEGER NOT NULL, `nfcGpsSecureScanMode` TEXT NOT NULL, `nfcUserTagSharingEnabled` INTEGER NOT NULL, `nfcOutdoorGpsOffsetMeters` INTEGER NOT NULL, `nfcIndoorGpsOffsetMeters` INTEGER NOT NULL, `nfcMaxGpsOffsetMeters` INTEGER NOT NULL, `usersLimit` INTEGER NOT NULL, `periodicReportsEnabled` INTEGER NOT NULL, `periodicReportFrequency` TEXT NOT NULL, `periodicReportDay` INTEGER NOT NULL, `periodicReportRecipientEmail` TEXT, `reportEmailDeliveryMethod` TEXT NOT NULL, `gmailAccountEmail` TEXT, `smtpHost` TEXT, `smtpPort` INTEGER NOT NULL, `smtpUsername` TEXT, `smtpPassword` TEXT, `smtpFromEmail` TEXT, `periodicReportsHtml` INTEGER NOT NULL, `countryCode` TEXT NOT NULL, `appLanguageCode` TEXT NOT NULL, `userLoginMethod` TEXT NOT NULL, `sharedUserLoginNfcTagUid` TEXT, `deviceUserMode` TEXT NOT NULL, `personalDeviceUserId` INTEGER, `issueReportOptions` TEXT NOT NULL, `issueUrgencyOptions` TEXT NOT NULL, `issuePresetUrgencies` TEXT NOT NULL, `issueReportContexts` TEXT NOT NULL, `issueUrgencyActions` TEXT NOT NULL, `incidentPolicyJson` TEXT NOT NULL, `incidentConfigRevision` TEXT NOT NULL, `holidaysUpdatedAtEpochMillis` INTEGER, `enterpriseSyncPending` INTEGER NOT NULL, `enterpriseSyncReason` TEXT, `enterpriseSyncedAtEpochMillis` INTEGER, `enterpriseSyncApiBaseUrl` TEXT, `enterpriseSyncToken` TEXT, `enterprisePhoneId` TEXT, `enterpriseCompanyId` TEXT, `enterpriseLocationId` TEXT, `enterprisePatrolPersonnelId` TEXT, `enterpriseNfcSyncAble` INTEGER NOT NULL, `updatedAtEpochMillis` INTEGER NOT NULL, PRIMARY KEY(`settingsId`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `holiday_countries` (`countryCode` TEXT NOT NULL, `name` TEXT NOT NULL, `updatedAtEpochMillis` INTEGER NOT NULL, PRIMARY KEY(`countryCode`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `holiday_dates` (`countryCode` TEXT NOT NULL, `date` TEXT NOT NULL, `localName` TEXT NOT NULL, `name` TEXT NOT NULL, `types` TEXT NOT NULL, `updatedAtEpochMillis` INTEGER NOT NULL, PRIMARY KEY(`countryCode`, `date`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_holiday_dates_countryCode` ON `holiday_dates` (`countryCode`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_holiday_dates_date` ON `holiday_dates` (`date`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `login_logs` (`loginLogId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `appUserId` INTEGER, `userName` TEXT NOT NULL, `userCompany` TEXT NOT NULL, `personType` TEXT, `phoneId` TEXT NOT NULL, `phoneName` TEXT NOT NULL, `appMode` TEXT NOT NULL, `siteName` TEXT, `siteAddress` TEXT, `loginMethod` TEXT NOT NULL, `loginAtEpochMillis` INTEGER NOT NULL, `logoutAtEpochMillis` INTEGER, `durationMillis` INTEGER, `synced` INTEGER NOT NULL, FOREIGN KEY(`appUserId`) REFERENCES `app_users`(`appUserId`) ON UPDATE NO ACTION ON DELETE SET NULL )")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_login_logs_appUserId` ON `login_logs` (`appUserId`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_login_logs_phoneId` ON `login_logs` (`phoneId`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_login_logs_loginAtEpochMillis` ON `login_logs` (`loginAtEpochMillis`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_login_logs_logoutAtEpochMillis` ON `login_logs` (`logoutAtEpochMillis`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_login_logs_appMode` ON `login_logs` (`appMode`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `audit_logs` (`auditLogId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `actorType` TEXT NOT NULL, `actorReference` TEXT, `action` TEXT NOT NULL, `entityType` TEXT NOT NULL, `entityId` TEXT, `details` TEXT, `createdAtEpochMillis` INTEGER NOT NULL)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_audit_logs_createdAtEpochMillis` ON `audit_logs` (`createdAtEpochMillis`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_audit_logs_actorType` ON `audit_logs` (`actorType`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_audit_logs_entityType_entityId` ON `audit_logs` (`entityType`, `entityId`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `sync_outbox` (`kind` TEXT NOT NULL, `recordId` INTEGER NOT NULL, `revision` TEXT NOT NULL, PRIMARY KEY(`kind`, `recordId`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '08aa0ecf02acc8f2d7cdb9033d7407f8')")
      }

      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `app_users`")
        connection.execSQL("DROP TABLE IF EXISTS `guards`")
        connection.execSQL("DROP TABLE IF EXISTS `checkpoints`")
        connection.execSQL("DROP TABLE IF EXISTS `floor_maps`")
        connection.execSQL("DROP TABLE IF EXISTS `floor_map_points`")
        connection.execSQL("DROP TABLE IF EXISTS `patrol_schedules`")
        connection.execSQL("DROP TABLE IF EXISTS `schedule_checkpoints`")
        connection.execSQL("DROP TABLE IF EXISTS `patrol_sessions`")
        connection.execSQL("DROP TABLE IF EXISTS `gps_track_points`")
        connection.execSQL("DROP TABLE IF EXISTS `nfc_scans`")
        connection.execSQL("DROP TABLE IF EXISTS `patrol_alerts`")
        connection.execSQL("DROP TABLE IF EXISTS `issue_reports`")
        connection.execSQL("DROP TABLE IF EXISTS `app_settings`")
        connection.execSQL("DROP TABLE IF EXISTS `holiday_countries`")
        connection.execSQL("DROP TABLE IF EXISTS `holiday_dates`")
        connection.execSQL("DROP TABLE IF EXISTS `login_logs`")
        connection.execSQL("DROP TABLE IF EXISTS `audit_logs`")
        connection.execSQL("DROP TABLE IF EXISTS `sync_outbox`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        connection.execSQL("PRAGMA foreign_keys = ON")
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      public override fun onValidateSchema(connection: SQLiteConnection): ValidationResult {
        val _columnsAppUsers: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsAppUsers.put("serverUserId", TableInfo.Column("serverUserId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAppUsers.put("appUserId", TableInfo.Column("appUserId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAppUsers.put("firstName", TableInfo.Column("firstName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAppUsers.put("lastName", TableInfo.Column("lastName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAppUsers.put("company", TableInfo.Column("company", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAppUsers.put("personType", TableInfo.Column("personType", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAppUsers.put("nfcTagUid", TableInfo.Column("nfcTagUid", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAppUsers.put("phone", TableInfo.Column("phone", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAppUsers.put("email", TableInfo.Column("email", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAppUsers.put("passwordHash", TableInfo.Column("passwordHash", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAppUsers.put("role", TableInfo.Column("role", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAppUsers.put("isActive", TableInfo.Column("isActive", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAppUsers.put("createdAtEpochMillis", TableInfo.Column("createdAtEpochMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAppUsers.put("updatedAtEpochMillis", TableInfo.Column("updatedAtEpochMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysAppUsers: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesAppUsers: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesAppUsers.add(TableInfo.Index("index_app_users_email", false, listOf("email"), listOf("ASC")))
        _indicesAppUsers.add(TableInfo.Index("index_app_users_nfcTagUid", true, listOf("nfcTagUid"), listOf("ASC")))
        _indicesAppUsers.add(TableInfo.Index("index_app_users_role", false, listOf("role"), listOf("ASC")))
        _indicesAppUsers.add(TableInfo.Index("index_app_users_isActive", false, listOf("isActive"), listOf("ASC")))
        val _infoAppUsers: TableInfo = TableInfo("app_users", _columnsAppUsers, _foreignKeysAppUsers, _indicesAppUsers)
        val _existingAppUsers: TableInfo = read(connection, "app_users")
        if (!_infoAppUsers.equals(_existingAppUsers)) {
          return ValidationResult(false, """
              |app_users(si.bellezo.patrola.data.local.AppUserEntity).
              | Expected:
              |""".trimMargin() + _infoAppUsers + """
              |
              | Found:
              |""".trimMargin() + _existingAppUsers)
        }
        val _columnsGuards: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsGuards.put("guardId", TableInfo.Column("guardId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGuards.put("name", TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGuards.put("employeeCode", TableInfo.Column("employeeCode", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGuards.put("isActive", TableInfo.Column("isActive", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGuards.put("createdAtEpochMillis", TableInfo.Column("createdAtEpochMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGuards.put("updatedAtEpochMillis", TableInfo.Column("updatedAtEpochMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysGuards: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesGuards: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesGuards.add(TableInfo.Index("index_guards_employeeCode", true, listOf("employeeCode"), listOf("ASC")))
        _indicesGuards.add(TableInfo.Index("index_guards_isActive", false, listOf("isActive"), listOf("ASC")))
        val _infoGuards: TableInfo = TableInfo("guards", _columnsGuards, _foreignKeysGuards, _indicesGuards)
        val _existingGuards: TableInfo = read(connection, "guards")
        if (!_infoGuards.equals(_existingGuards)) {
          return ValidationResult(false, """
              |guards(si.bellezo.patrola.data.local.GuardEntity).
              | Expected:
              |""".trimMargin() + _infoGuards + """
              |
              | Found:
              |""".trimMargin() + _existingGuards)
        }
        val _columnsCheckpoints: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsCheckpoints.put("capturedGpsLatitude", TableInfo.Column("capturedGpsLatitude", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCheckpoints.put("capturedGpsLongitude", TableInfo.Column("capturedGpsLongitude", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCheckpoints.put("capturedGpsAccuracyMeters", TableInfo.Column("capturedGpsAccuracyMeters", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCheckpoints.put("positionCorrectedAtEpochMillis", TableInfo.Column("positionCorrectedAtEpochMillis", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCheckpoints.put("checkpointId", TableInfo.Column("checkpointId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCheckpoints.put("name", TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCheckpoints.put("tagUid", TableInfo.Column("tagUid", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCheckpoints.put("locationLabel", TableInfo.Column("locationLabel", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCheckpoints.put("placementType", TableInfo.Column("placementType", "TEXT", true, 0, "'OUTDOOR'", TableInfo.CREATED_FROM_ENTITY))
        _columnsCheckpoints.put("floorNumber", TableInfo.Column("floorNumber", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCheckpoints.put("description", TableInfo.Column("description", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCheckpoints.put("assignedUserId", TableInfo.Column("assignedUserId", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCheckpoints.put("gpsLatitude", TableInfo.Column("gpsLatitude", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCheckpoints.put("gpsLongitude", TableInfo.Column("gpsLongitude", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCheckpoints.put("gpsAccuracyMeters", TableInfo.Column("gpsAccuracyMeters", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCheckpoints.put("mandatory", TableInfo.Column("mandatory", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCheckpoints.put("broken", TableInfo.Column("broken", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCheckpoints.put("syncStatus", TableInfo.Column("syncStatus", "TEXT", true, 0, "'NOT_QUEUED'", TableInfo.CREATED_FROM_ENTITY))
        _columnsCheckpoints.put("confirmedOnWeb", TableInfo.Column("confirmedOnWeb", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsCheckpoints.put("damageProposed", TableInfo.Column("damageProposed", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsCheckpoints.put("missingProposed", TableInfo.Column("missingProposed", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsCheckpoints.put("replacesTagUid", TableInfo.Column("replacesTagUid", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCheckpoints.put("isActive", TableInfo.Column("isActive", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCheckpoints.put("createdAtEpochMillis", TableInfo.Column("createdAtEpochMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCheckpoints.put("updatedAtEpochMillis", TableInfo.Column("updatedAtEpochMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysCheckpoints: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesCheckpoints: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesCheckpoints.add(TableInfo.Index("index_checkpoints_tagUid", true, listOf("tagUid"), listOf("ASC")))
        _indicesCheckpoints.add(TableInfo.Index("index_checkpoints_isActive", false, listOf("isActive"), listOf("ASC")))
        val _infoCheckpoints: TableInfo = TableInfo("checkpoints", _columnsCheckpoints, _foreignKeysCheckpoints, _indicesCheckpoints)
        val _existingCheckpoints: TableInfo = read(connection, "checkpoints")
        if (!_infoCheckpoints.equals(_existingCheckpoints)) {
          return ValidationResult(false, """
              |checkpoints(si.bellezo.patrola.data.local.CheckpointEntity).
              | Expected:
              |""".trimMargin() + _infoCheckpoints + """
              |
              | Found:
              |""".trimMargin() + _existingCheckpoints)
        }
        val _columnsFloorMaps: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsFloorMaps.put("floorMapId", TableInfo.Column("floorMapId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFloorMaps.put("name", TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFloorMaps.put("floorNumber", TableInfo.Column("floorNumber", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFloorMaps.put("contentUri", TableInfo.Column("contentUri", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFloorMaps.put("mimeType", TableInfo.Column("mimeType", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFloorMaps.put("viewRotationDeg", TableInfo.Column("viewRotationDeg", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFloorMaps.put("viewScale", TableInfo.Column("viewScale", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFloorMaps.put("viewTranslateX", TableInfo.Column("viewTranslateX", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFloorMaps.put("viewTranslateY", TableInfo.Column("viewTranslateY", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFloorMaps.put("isActive", TableInfo.Column("isActive", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFloorMaps.put("createdAtEpochMillis", TableInfo.Column("createdAtEpochMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFloorMaps.put("updatedAtEpochMillis", TableInfo.Column("updatedAtEpochMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysFloorMaps: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesFloorMaps: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesFloorMaps.add(TableInfo.Index("index_floor_maps_floorNumber", false, listOf("floorNumber"), listOf("ASC")))
        _indicesFloorMaps.add(TableInfo.Index("index_floor_maps_isActive", false, listOf("isActive"), listOf("ASC")))
        val _infoFloorMaps: TableInfo = TableInfo("floor_maps", _columnsFloorMaps, _foreignKeysFloorMaps, _indicesFloorMaps)
        val _existingFloorMaps: TableInfo = read(connection, "floor_maps")
        if (!_infoFloorMaps.equals(_existingFloorMaps)) {
          return ValidationResult(false, """
              |floor_maps(si.bellezo.patrola.data.local.FloorMapEntity).
              | Expected:
              |""".trimMargin() + _infoFloorMaps + """
              |
              | Found:
              |""".trimMargin() + _existingFloorMaps)
        }
        val _columnsFloorMapPoints: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsFloorMapPoints.put("floorMapPointId", TableInfo.Column("floorMapPointId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFloorMapPoints.put("floorMapId", TableInfo.Column("floorMapId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFloorMapPoints.put("checkpointId", TableInfo.Column("checkpointId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFloorMapPoints.put("imageXFraction", TableInfo.Column("imageXFraction", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFloorMapPoints.put("imageYFraction", TableInfo.Column("imageYFraction", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFloorMapPoints.put("updatedAtEpochMillis", TableInfo.Column("updatedAtEpochMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysFloorMapPoints: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        _foreignKeysFloorMapPoints.add(TableInfo.ForeignKey("floor_maps", "CASCADE", "NO ACTION", listOf("floorMapId"), listOf("floorMapId")))
        _foreignKeysFloorMapPoints.add(TableInfo.ForeignKey("checkpoints", "CASCADE", "NO ACTION", listOf("checkpointId"), listOf("checkpointId")))
        val _indicesFloorMapPoints: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesFloorMapPoints.add(TableInfo.Index("index_floor_map_points_floorMapId", false, listOf("floorMapId"), listOf("ASC")))
        _indicesFloorMapPoints.add(TableInfo.Index("index_floor_map_points_checkpointId", false, listOf("checkpointId"), listOf("ASC")))
        _indicesFloorMapPoints.add(TableInfo.Index("index_floor_map_points_floorMapId_checkpointId", true, listOf("floorMapId", "checkpointId"), listOf("ASC", "ASC")))
        val _infoFloorMapPoints: TableInfo = TableInfo("floor_map_points", _columnsFloorMapPoints, _foreignKeysFloorMapPoints, _indicesFloorMapPoints)
        val _existingFloorMapPoints: TableInfo = read(connection, "floor_map_points")
        if (!_infoFloorMapPoints.equals(_existingFloorMapPoints)) {
          return ValidationResult(false, """
              |floor_map_points(si.bellezo.patrola.data.local.FloorMapPointEntity).
              | Expected:
              |""".trimMargin() + _infoFloorMapPoints + """
              |
              | Found:
              |""".trimMargin() + _existingFloorMapPoints)
        }
        val _columnsPatrolSchedules: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsPatrolSchedules.put("serverScheduleId", TableInfo.Column("serverScheduleId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPatrolSchedules.put("scheduleId", TableInfo.Column("scheduleId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPatrolSchedules.put("name", TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPatrolSchedules.put("guardId", TableInfo.Column("guardId", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPatrolSchedules.put("startMinuteOfDay", TableInfo.Column("startMinuteOfDay", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPatrolSchedules.put("endMinuteOfDay", TableInfo.Column("endMinuteOfDay", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPatrolSchedules.put("randomPatrolEnabled", TableInfo.Column("randomPatrolEnabled", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPatrolSchedules.put("randomPatrolDurationMinutes", TableInfo.Column("randomPatrolDurationMinutes", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPatrolSchedules.put("daysOfWeekMask", TableInfo.Column("daysOfWeekMask", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPatrolSchedules.put("gracePeriodMinutes", TableInfo.Column("gracePeriodMinutes", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPatrolSchedules.put("checkpointOrderRequired", TableInfo.Column("checkpointOrderRequired", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPatrolSchedules.put("minimumCheckpointCount", TableInfo.Column("minimumCheckpointCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPatrolSchedules.put("isActive", TableInfo.Column("isActive", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPatrolSchedules.put("createdAtEpochMillis", TableInfo.Column("createdAtEpochMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPatrolSchedules.put("updatedAtEpochMillis", TableInfo.Column("updatedAtEpochMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysPatrolSchedules: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        _foreignKeysPatrolSchedules.add(TableInfo.ForeignKey("guards", "SET NULL", "NO ACTION", listOf("guardId"), listOf("guardId")))
        val _indicesPatrolSchedules: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesPatrolSchedules.add(TableInfo.Index("index_patrol_schedules_guardId", false, listOf("guardId"), listOf("ASC")))
        _indicesPatrolSchedules.add(TableInfo.Index("index_patrol_schedules_isActive", false, listOf("isActive"), listOf("ASC")))
        val _infoPatrolSchedules: TableInfo = TableInfo("patrol_schedules", _columnsPatrolSchedules, _foreignKeysPatrolSchedules, _indicesPatrolSchedules)
        val _existingPatrolSchedules: TableInfo = read(connection, "patrol_schedules")
        if (!_infoPatrolSchedules.equals(_existingPatrolSchedules)) {
          return ValidationResult(false, """
              |patrol_schedules(si.bellezo.patrola.data.local.PatrolScheduleEntity).
              | Expected:
              |""".trimMargin() + _infoPatrolSchedules + """
              |
              | Found:
              |""".trimMargin() + _existingPatrolSchedules)
        }
        val _columnsScheduleCheckpoints: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsScheduleCheckpoints.put("scheduleId", TableInfo.Column("scheduleId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsScheduleCheckpoints.put("checkpointId", TableInfo.Column("checkpointId", "INTEGER", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsScheduleCheckpoints.put("requiredOrder", TableInfo.Column("requiredOrder", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysScheduleCheckpoints: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        _foreignKeysScheduleCheckpoints.add(TableInfo.ForeignKey("patrol_schedules", "CASCADE", "NO ACTION", listOf("scheduleId"), listOf("scheduleId")))
        _foreignKeysScheduleCheckpoints.add(TableInfo.ForeignKey("checkpoints", "CASCADE", "NO ACTION", listOf("checkpointId"), listOf("checkpointId")))
        val _indicesScheduleCheckpoints: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesScheduleCheckpoints.add(TableInfo.Index("index_schedule_checkpoints_checkpointId", false, listOf("checkpointId"), listOf("ASC")))
        _indicesScheduleCheckpoints.add(TableInfo.Index("index_schedule_checkpoints_scheduleId_requiredOrder", true, listOf("scheduleId", "requiredOrder"), listOf("ASC", "ASC")))
        val _infoScheduleCheckpoints: TableInfo = TableInfo("schedule_checkpoints", _columnsScheduleCheckpoints, _foreignKeysScheduleCheckpoints, _indicesScheduleCheckpoints)
        val _existingScheduleCheckpoints: TableInfo = read(connection, "schedule_checkpoints")
        if (!_infoScheduleCheckpoints.equals(_existingScheduleCheckpoints)) {
          return ValidationResult(false, """
              |schedule_checkpoints(si.bellezo.patrola.data.local.ScheduleCheckpointEntity).
              | Expected:
              |""".trimMargin() + _infoScheduleCheckpoints + """
              |
              | Found:
              |""".trimMargin() + _existingScheduleCheckpoints)
        }
        val _columnsPatrolSessions: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsPatrolSessions.put("patrolSessionId", TableInfo.Column("patrolSessionId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPatrolSessions.put("startedByUserId", TableInfo.Column("startedByUserId", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPatrolSessions.put("scheduleId", TableInfo.Column("scheduleId", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPatrolSessions.put("guardId", TableInfo.Column("guardId", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPatrolSessions.put("phoneId", TableInfo.Column("phoneId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPatrolSessions.put("phoneName", TableInfo.Column("phoneName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPatrolSessions.put("appMode", TableInfo.Column("appMode", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPatrolSessions.put("status", TableInfo.Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPatrolSessions.put("startedAtEpochMillis", TableInfo.Column("startedAtEpochMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPatrolSessions.put("endedAtEpochMillis", TableInfo.Column("endedAtEpochMillis", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPatrolSessions.put("startedWithinWindow", TableInfo.Column("startedWithinWindow", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPatrolSessions.put("startedEarly", TableInfo.Column("startedEarly", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPatrolSessions.put("allRequiredCheckpointsScanned", TableInfo.Column("allRequiredCheckpointsScanned", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPatrolSessions.put("noMovementDetected", TableInfo.Column("noMovementDetected", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPatrolSessions.put("validationNotes", TableInfo.Column("validationNotes", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPatrolSessions.put("totalDistanceMeters", TableInfo.Column("totalDistanceMeters", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPatrolSessions.put("createdAtEpochMillis", TableInfo.Column("createdAtEpochMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPatrolSessions.put("updatedAtEpochMillis", TableInfo.Column("updatedAtEpochMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysPatrolSessions: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        _foreignKeysPatrolSessions.add(TableInfo.ForeignKey("patrol_schedules", "SET NULL", "NO ACTION", listOf("scheduleId"), listOf("scheduleId")))
        _foreignKeysPatrolSessions.add(TableInfo.ForeignKey("guards", "SET NULL", "NO ACTION", listOf("guardId"), listOf("guardId")))
        val _indicesPatrolSessions: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesPatrolSessions.add(TableInfo.Index("index_patrol_sessions_startedByUserId", false, listOf("startedByUserId"), listOf("ASC")))
        _indicesPatrolSessions.add(TableInfo.Index("index_patrol_sessions_scheduleId", false, listOf("scheduleId"), listOf("ASC")))
        _indicesPatrolSessions.add(TableInfo.Index("index_patrol_sessions_guardId", false, listOf("guardId"), listOf("ASC")))
        _indicesPatrolSessions.add(TableInfo.Index("index_patrol_sessions_status", false, listOf("status"), listOf("ASC")))
        _indicesPatrolSessions.add(TableInfo.Index("index_patrol_sessions_startedAtEpochMillis", false, listOf("startedAtEpochMillis"), listOf("ASC")))
        val _infoPatrolSessions: TableInfo = TableInfo("patrol_sessions", _columnsPatrolSessions, _foreignKeysPatrolSessions, _indicesPatrolSessions)
        val _existingPatrolSessions: TableInfo = read(connection, "patrol_sessions")
        if (!_infoPatrolSessions.equals(_existingPatrolSessions)) {
          return ValidationResult(false, """
              |patrol_sessions(si.bellezo.patrola.data.local.PatrolSessionEntity).
              | Expected:
              |""".trimMargin() + _infoPatrolSessions + """
              |
              | Found:
              |""".trimMargin() + _existingPatrolSessions)
        }
        val _columnsGpsTrackPoints: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsGpsTrackPoints.put("gpsTrackPointId", TableInfo.Column("gpsTrackPointId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGpsTrackPoints.put("patrolSessionId", TableInfo.Column("patrolSessionId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGpsTrackPoints.put("recordedAtEpochMillis", TableInfo.Column("recordedAtEpochMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGpsTrackPoints.put("latitude", TableInfo.Column("latitude", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGpsTrackPoints.put("longitude", TableInfo.Column("longitude", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGpsTrackPoints.put("accuracyMeters", TableInfo.Column("accuracyMeters", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGpsTrackPoints.put("speedMetersPerSecond", TableInfo.Column("speedMetersPerSecond", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGpsTrackPoints.put("provider", TableInfo.Column("provider", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysGpsTrackPoints: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        _foreignKeysGpsTrackPoints.add(TableInfo.ForeignKey("patrol_sessions", "CASCADE", "NO ACTION", listOf("patrolSessionId"), listOf("patrolSessionId")))
        val _indicesGpsTrackPoints: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesGpsTrackPoints.add(TableInfo.Index("index_gps_track_points_patrolSessionId_recordedAtEpochMillis", false, listOf("patrolSessionId", "recordedAtEpochMillis"), listOf("ASC", "ASC")))
        val _infoGpsTrackPoints: TableInfo = TableInfo("gps_track_points", _columnsGpsTrackPoints, _foreignKeysGpsTrackPoints, _indicesGpsTrackPoints)
        val _existingGpsTrackPoints: TableInfo = read(connection, "gps_track_points")
        if (!_infoGpsTrackPoints.equals(_existingGpsTrackPoints)) {
          return ValidationResult(false, """
              |gps_track_points(si.bellezo.patrola.data.local.GpsTrackPointEntity).
              | Expected:
              |""".trimMargin() + _infoGpsTrackPoints + """
              |
              | Found:
              |""".trimMargin() + _existingGpsTrackPoints)
        }
        val _columnsNfcScans: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsNfcScans.put("nfcScanId", TableInfo.Column("nfcScanId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsNfcScans.put("patrolSessionId", TableInfo.Column("patrolSessionId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsNfcScans.put("checkpointId", TableInfo.Column("checkpointId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsNfcScans.put("scannedAtEpochMillis", TableInfo.Column("scannedAtEpochMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsNfcScans.put("tagUid", TableInfo.Column("tagUid", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsNfcScans.put("scanOrder", TableInfo.Column("scanOrder", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsNfcScans.put("matchedExpectedCheckpoint", TableInfo.Column("matchedExpectedCheckpoint", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsNfcScans.put("matchedExpectedOrder", TableInfo.Column("matchedExpectedOrder", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsNfcScans.put("gpsLatitude", TableInfo.Column("gpsLatitude", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsNfcScans.put("gpsLongitude", TableInfo.Column("gpsLongitude", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsNfcScans.put("gpsAccuracyMeters", TableInfo.Column("gpsAccuracyMeters", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsNfcScans.put("distanceFromCheckpointMeters", TableInfo.Column("distanceFromCheckpointMeters", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsNfcScans.put("allowedRadiusMeters", TableInfo.Column("allowedRadiusMeters", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysNfcScans: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        _foreignKeysNfcScans.add(TableInfo.ForeignKey("patrol_sessions", "CASCADE", "NO ACTION", listOf("patrolSessionId"), listOf("patrolSessionId")))
        _foreignKeysNfcScans.add(TableInfo.ForeignKey("checkpoints", "RESTRICT", "NO ACTION", listOf("checkpointId"), listOf("checkpointId")))
        val _indicesNfcScans: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesNfcScans.add(TableInfo.Index("index_nfc_scans_patrolSessionId_scannedAtEpochMillis", false, listOf("patrolSessionId", "scannedAtEpochMillis"), listOf("ASC", "ASC")))
        _indicesNfcScans.add(TableInfo.Index("index_nfc_scans_checkpointId", false, listOf("checkpointId"), listOf("ASC")))
        val _infoNfcScans: TableInfo = TableInfo("nfc_scans", _columnsNfcScans, _foreignKeysNfcScans, _indicesNfcScans)
        val _existingNfcScans: TableInfo = read(connection, "nfc_scans")
        if (!_infoNfcScans.equals(_existingNfcScans)) {
          return ValidationResult(false, """
              |nfc_scans(si.bellezo.patrola.data.local.NfcScanEntity).
              | Expected:
              |""".trimMargin() + _infoNfcScans + """
              |
              | Found:
              |""".trimMargin() + _existingNfcScans)
        }
        val _columnsPatrolAlerts: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsPatrolAlerts.put("patrolAlertId", TableInfo.Column("patrolAlertId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPatrolAlerts.put("patrolSessionId", TableInfo.Column("patrolSessionId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPatrolAlerts.put("alertType", TableInfo.Column("alertType", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPatrolAlerts.put("message", TableInfo.Column("message", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPatrolAlerts.put("createdAtEpochMillis", TableInfo.Column("createdAtEpochMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPatrolAlerts.put("acknowledgedAtEpochMillis", TableInfo.Column("acknowledgedAtEpochMillis", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysPatrolAlerts: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        _foreignKeysPatrolAlerts.add(TableInfo.ForeignKey("patrol_sessions", "CASCADE", "NO ACTION", listOf("patrolSessionId"), listOf("patrolSessionId")))
        val _indicesPatrolAlerts: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesPatrolAlerts.add(TableInfo.Index("index_patrol_alerts_patrolSessionId", false, listOf("patrolSessionId"), listOf("ASC")))
        _indicesPatrolAlerts.add(TableInfo.Index("index_patrol_alerts_createdAtEpochMillis", false, listOf("createdAtEpochMillis"), listOf("ASC")))
        _indicesPatrolAlerts.add(TableInfo.Index("index_patrol_alerts_alertType", false, listOf("alertType"), listOf("ASC")))
        val _infoPatrolAlerts: TableInfo = TableInfo("patrol_alerts", _columnsPatrolAlerts, _foreignKeysPatrolAlerts, _indicesPatrolAlerts)
        val _existingPatrolAlerts: TableInfo = read(connection, "patrol_alerts")
        if (!_infoPatrolAlerts.equals(_existingPatrolAlerts)) {
          return ValidationResult(false, """
              |patrol_alerts(si.bellezo.patrola.data.local.PatrolAlertEntity).
              | Expected:
              |""".trimMargin() + _infoPatrolAlerts + """
              |
              | Found:
              |""".trimMargin() + _existingPatrolAlerts)
        }
        val _columnsIssueReports: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsIssueReports.put("issueReportId", TableInfo.Column("issueReportId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsIssueReports.put("patrolSessionId", TableInfo.Column("patrolSessionId", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsIssueReports.put("checkpointId", TableInfo.Column("checkpointId", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsIssueReports.put("reportedByUserId", TableInfo.Column("reportedByUserId", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsIssueReports.put("reportContext", TableInfo.Column("reportContext", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsIssueReports.put("issue", TableInfo.Column("issue", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsIssueReports.put("urgency", TableInfo.Column("urgency", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsIssueReports.put("notes", TableInfo.Column("notes", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsIssueReports.put("gpsLatitude", TableInfo.Column("gpsLatitude", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsIssueReports.put("gpsLongitude", TableInfo.Column("gpsLongitude", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsIssueReports.put("actionToBeTaken", TableInfo.Column("actionToBeTaken", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsIssueReports.put("actionTakenConfirmed", TableInfo.Column("actionTakenConfirmed", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsIssueReports.put("incidentConfigRevision", TableInfo.Column("incidentConfigRevision", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsIssueReports.put("createdAtEpochMillis", TableInfo.Column("createdAtEpochMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysIssueReports: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        _foreignKeysIssueReports.add(TableInfo.ForeignKey("patrol_sessions", "SET NULL", "NO ACTION", listOf("patrolSessionId"), listOf("patrolSessionId")))
        _foreignKeysIssueReports.add(TableInfo.ForeignKey("checkpoints", "SET NULL", "NO ACTION", listOf("checkpointId"), listOf("checkpointId")))
        _foreignKeysIssueReports.add(TableInfo.ForeignKey("app_users", "SET NULL", "NO ACTION", listOf("reportedByUserId"), listOf("appUserId")))
        val _indicesIssueReports: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesIssueReports.add(TableInfo.Index("index_issue_reports_patrolSessionId", false, listOf("patrolSessionId"), listOf("ASC")))
        _indicesIssueReports.add(TableInfo.Index("index_issue_reports_checkpointId", false, listOf("checkpointId"), listOf("ASC")))
        _indicesIssueReports.add(TableInfo.Index("index_issue_reports_reportedByUserId", false, listOf("reportedByUserId"), listOf("ASC")))
        _indicesIssueReports.add(TableInfo.Index("index_issue_reports_createdAtEpochMillis", false, listOf("createdAtEpochMillis"), listOf("ASC")))
        val _infoIssueReports: TableInfo = TableInfo("issue_reports", _columnsIssueReports, _foreignKeysIssueReports, _indicesIssueReports)
        val _existingIssueReports: TableInfo = read(connection, "issue_reports")
        if (!_infoIssueReports.equals(_existingIssueReports)) {
          return ValidationResult(false, """
              |issue_reports(si.bellezo.patrola.data.local.IssueReportEntity).
              | Expected:
              |""".trimMargin() + _infoIssueReports + """
              |
              | Found:
              |""".trimMargin() + _existingIssueReports)
        }
        val _columnsAppSettings: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsAppSettings.put("settingsId", TableInfo.Column("settingsId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAppSettings.put("adminPasswordHash", TableInfo.Column("adminPasswordHash", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAppSettings.put("appMode", TableInfo.Column("appMode", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAppSettings.put("appTheme", TableInfo.Column("appTheme", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAppSettings.put("mapMode", TableInfo.Column("mapMode", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAppSettings.put("companyName", TableInfo.Column("companyName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAppSettings.put("companyShortName", TableInfo.Column("companyShortName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAppSettings.put("restrictStartToSchedule", TableInfo.Column("restrictStartToSchedule", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAppSettings.put("companyEmail", TableInfo.Column("companyEmail", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAppSettings.put("companyContact", TableInfo.Column("companyContact", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAppSettings.put("siteName", TableInfo.Column("siteName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAppSettings.put("siteAddress", TableInfo.Column("siteAddress", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAppSettings.put("siteCity", TableInfo.Column("siteCity", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAppSettings.put("sitePostalCode", TableInfo.Column("sitePostalCode", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAppSettings.put("sitePhone", TableInfo.Column("sitePhone", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAppSettings.put("reportEmail", TableInfo.Column("reportEmail", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAppSettings.put("reportEmailRelayUrl", TableInfo.Column("reportEmailRelayUrl", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAppSettings.put("reportEmailRelayToken", TableInfo.Column("reportEmailRelayToken", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAppSettings.put("emailReportsPerMonth", TableInfo.Column("emailReportsPerMonth", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAppSettings.put("gpsSampleIntervalSeconds", TableInfo.Column("gpsSampleIntervalSeconds", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAppSettings.put("patrolStartGraceMinutes", TableInfo.Column("patrolStartGraceMinutes", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAppSettings.put("noMovementThresholdMeters", TableInfo.Column("noMovementThresholdMeters", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAppSettings.put("noMovementWindowMinutes", TableInfo.Column("noMovementWindowMinutes", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAppSettings.put("alertsEnabled", TableInfo.Column("alertsEnabled", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAppSettings.put("nfcEnabled", TableInfo.Column("nfcEnabled", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAppSettings.put("nfcLimit", TableInfo.Column("nfcLimit", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAppSettings.put("gpsTrackingEnabled", TableInfo.Column("gpsTrackingEnabled", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAppSettings.put("schedulerEnabled", TableInfo.Column("schedulerEnabled", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAppSettings.put("autoFullscreenMap", TableInfo.Column("autoFullscreenMap", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAppSettings.put("alarmEnabled", TableInfo.Column("alarmEnabled", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAppSettings.put("alarmBeforeMinutes", TableInfo.Column("alarmBeforeMinutes", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAppSettings.put("alarmBeepEnabled", TableInfo.Column("alarmBeepEnabled", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAppSettings.put("nfcRequiredScanOrder", TableInfo.Column("nfcRequiredScanOrder", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAppSettings.put("nfcScanBeepEnabled", TableInfo.Column("nfcScanBeepEnabled", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAppSettings.put("nfcLocationLockEnabled", TableInfo.Column("nfcLocationLockEnabled", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAppSettings.put("nfcLocationRadiusMeters", TableInfo.Column("nfcLocationRadiusMeters", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAppSettings.put("nfcGpsSecureScanEnabled", TableInfo.Column("nfcGpsSecureScanEnabled", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAppSettings.put("nfcGpsSecureScanMode", TableInfo.Column("nfcGpsSecureScanMode", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAppSettings.put("nfcUserTagSharingEnabled", TableInfo.Column("nfcUserTagSharingEnabled", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAppSettings.put("nfcOutdoorGpsOffsetMeters", TableInfo.Column("nfcOutdoorGpsOffsetMeters", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAppSettings.put("nfcIndoorGpsOffsetMeters", TableInfo.Column("nfcIndoorGpsOffsetMeters", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAppSettings.put("nfcMaxGpsOffsetMeters", TableInfo.Column("nfcMaxGpsOffsetMeters", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAppSettings.put("usersLimit", TableInfo.Column("usersLimit", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAppSettings.put("periodicReportsEnabled", TableInfo.Column("periodicReportsEnabled", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAppSettings.put("periodicReportFrequency", TableInfo.Column("periodicReportFrequency", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAppSettings.put("periodicReportDay", TableInfo.Column("periodicReportDay", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAppSettings.put("periodicReportRecipientEmail", TableInfo.Column("periodicReportRecipientEmail", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAppSettings.put("reportEmailDeliveryMethod", TableInfo.Column("reportEmailDeliveryMethod", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAppSettings.put("gmailAccountEmail", TableInfo.Column("gmailAccountEmail", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAppSettings.put("smtpHost", TableInfo.Column("smtpHost", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAppSettings.put("smtpPort", TableInfo.Column("smtpPort", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAppSettings.put("smtpUsername", TableInfo.Column("smtpUsername", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAppSettings.put("smtpPassword", TableInfo.Column("smtpPassword", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAppSettings.put("smtpFromEmail", TableInfo.Column("smtpFromEmail", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAppSettings.put("periodicReportsHtml", TableInfo.Column("periodicReportsHtml", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAppSettings.put("countryCode", TableInfo.Column("countryCode", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAppSettings.put("appLanguageCode", TableInfo.Column("appLanguageCode", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAppSettings.put("userLoginMethod", TableInfo.Column("userLoginMethod", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAppSettings.put("sharedUserLoginNfcTagUid", TableInfo.Column("sharedUserLoginNfcTagUid", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAppSettings.put("deviceUserMode", TableInfo.Column("deviceUserMode", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAppSettings.put("personalDeviceUserId", TableInfo.Column("personalDeviceUserId", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAppSettings.put("issueReportOptions", TableInfo.Column("issueReportOptions", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAppSettings.put("issueUrgencyOptions", TableInfo.Column("issueUrgencyOptions", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAppSettings.put("issuePresetUrgencies", TableInfo.Column("issuePresetUrgencies", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAppSettings.put("issueReportContexts", TableInfo.Column("issueReportContexts", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAppSettings.put("issueUrgencyActions", TableInfo.Column("issueUrgencyActions", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAppSettings.put("incidentPolicyJson", TableInfo.Column("incidentPolicyJson", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAppSettings.put("incidentConfigRevision", TableInfo.Column("incidentConfigRevision", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAppSettings.put("holidaysUpdatedAtEpochMillis", TableInfo.Column("holidaysUpdatedAtEpochMillis", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAppSettings.put("enterpriseSyncPending", TableInfo.Column("enterpriseSyncPending", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAppSettings.put("enterpriseSyncReason", TableInfo.Column("enterpriseSyncReason", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAppSettings.put("enterpriseSyncedAtEpochMillis", TableInfo.Column("enterpriseSyncedAtEpochMillis", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAppSettings.put("enterpriseSyncApiBaseUrl", TableInfo.Column("enterpriseSyncApiBaseUrl", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAppSettings.put("enterpriseSyncToken", TableInfo.Column("enterpriseSyncToken", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAppSettings.put("enterprisePhoneId", TableInfo.Column("enterprisePhoneId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAppSettings.put("enterpriseCompanyId", TableInfo.Column("enterpriseCompanyId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAppSettings.put("enterpriseLocationId", TableInfo.Column("enterpriseLocationId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAppSettings.put("enterprisePatrolPersonnelId", TableInfo.Column("enterprisePatrolPersonnelId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAppSettings.put("enterpriseNfcSyncAble", TableInfo.Column("enterpriseNfcSyncAble", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAppSettings.put("updatedAtEpochMillis", TableInfo.Column("updatedAtEpochMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysAppSettings: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesAppSettings: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoAppSettings: TableInfo = TableInfo("app_settings", _columnsAppSettings, _foreignKeysAppSettings, _indicesAppSettings)
        val _existingAppSettings: TableInfo = read(connection, "app_settings")
        if (!_infoAppSettings.equals(_existingAppSettings)) {
          return ValidationResult(false, """
              |app_settings(si.bellezo.patrola.data.local.AppSettingsEntity).
              | Expected:
              |""".trimMargin() + _infoAppSettings + """
              |
              | Found:
              |""".trimMargin() + _existingAppSettings)
        }
        val _columnsHolidayCountries: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsHolidayCountries.put("countryCode", TableInfo.Column("countryCode", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsHolidayCountries.put("name", TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsHolidayCountries.put("updatedAtEpochMillis", TableInfo.Column("updatedAtEpochMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysHolidayCountries: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesHolidayCountries: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoHolidayCountries: TableInfo = TableInfo("holiday_countries", _columnsHolidayCountries, _foreignKeysHolidayCountries, _indicesHolidayCountries)
        val _existingHolidayCountries: TableInfo = read(connection, "holiday_countries")
        if (!_infoHolidayCountries.equals(_existingHolidayCountries)) {
          return ValidationResult(false, """
              |holiday_countries(si.bellezo.patrola.data.local.HolidayCountryEntity).
              | Expected:
              |""".trimMargin() + _infoHolidayCountries + """
              |
              | Found:
              |""".trimMargin() + _existingHolidayCountries)
        }
        val _columnsHolidayDates: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsHolidayDates.put("countryCode", TableInfo.Column("countryCode", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsHolidayDates.put("date", TableInfo.Column("date", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsHolidayDates.put("localName", TableInfo.Column("localName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsHolidayDates.put("name", TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsHolidayDates.put("types", TableInfo.Column("types", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsHolidayDates.put("updatedAtEpochMillis", TableInfo.Column("updatedAtEpochMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysHolidayDates: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesHolidayDates: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesHolidayDates.add(TableInfo.Index("index_holiday_dates_countryCode", false, listOf("countryCode"), listOf("ASC")))
        _indicesHolidayDates.add(TableInfo.Index("index_holiday_dates_date", false, listOf("date"), listOf("ASC")))
        val _infoHolidayDates: TableInfo = TableInfo("holiday_dates", _columnsHolidayDates, _foreignKeysHolidayDates, _indicesHolidayDates)
        val _existingHolidayDates: TableInfo = read(connection, "holiday_dates")
        if (!_infoHolidayDates.equals(_existingHolidayDates)) {
          return ValidationResult(false, """
              |holiday_dates(si.bellezo.patrola.data.local.HolidayDateEntity).
              | Expected:
              |""".trimMargin() + _infoHolidayDates + """
              |
              | Found:
              |""".trimMargin() + _existingHolidayDates)
        }
        val _columnsLoginLogs: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsLoginLogs.put("loginLogId", TableInfo.Column("loginLogId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLoginLogs.put("appUserId", TableInfo.Column("appUserId", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLoginLogs.put("userName", TableInfo.Column("userName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLoginLogs.put("userCompany", TableInfo.Column("userCompany", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLoginLogs.put("personType", TableInfo.Column("personType", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLoginLogs.put("phoneId", TableInfo.Column("phoneId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLoginLogs.put("phoneName", TableInfo.Column("phoneName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLoginLogs.put("appMode", TableInfo.Column("appMode", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLoginLogs.put("siteName", TableInfo.Column("siteName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLoginLogs.put("siteAddress", TableInfo.Column("siteAddress", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLoginLogs.put("loginMethod", TableInfo.Column("loginMethod", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLoginLogs.put("loginAtEpochMillis", TableInfo.Column("loginAtEpochMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLoginLogs.put("logoutAtEpochMillis", TableInfo.Column("logoutAtEpochMillis", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLoginLogs.put("durationMillis", TableInfo.Column("durationMillis", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLoginLogs.put("synced", TableInfo.Column("synced", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysLoginLogs: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        _foreignKeysLoginLogs.add(TableInfo.ForeignKey("app_users", "SET NULL", "NO ACTION", listOf("appUserId"), listOf("appUserId")))
        val _indicesLoginLogs: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesLoginLogs.add(TableInfo.Index("index_login_logs_appUserId", false, listOf("appUserId"), listOf("ASC")))
        _indicesLoginLogs.add(TableInfo.Index("index_login_logs_phoneId", false, listOf("phoneId"), listOf("ASC")))
        _indicesLoginLogs.add(TableInfo.Index("index_login_logs_loginAtEpochMillis", false, listOf("loginAtEpochMillis"), listOf("ASC")))
        _indicesLoginLogs.add(TableInfo.Index("index_login_logs_logoutAtEpochMillis", false, listOf("logoutAtEpochMillis"), listOf("ASC")))
        _indicesLoginLogs.add(TableInfo.Index("index_login_logs_appMode", false, listOf("appMode"), listOf("ASC")))
        val _infoLoginLogs: TableInfo = TableInfo("login_logs", _columnsLoginLogs, _foreignKeysLoginLogs, _indicesLoginLogs)
        val _existingLoginLogs: TableInfo = read(connection, "login_logs")
        if (!_infoLoginLogs.equals(_existingLoginLogs)) {
          return ValidationResult(false, """
              |login_logs(si.bellezo.patrola.data.local.LoginLogEntity).
              | Expected:
              |""".trimMargin() + _infoLoginLogs + """
              |
              | Found:
              |""".trimMargin() + _existingLoginLogs)
        }
        val _columnsAuditLogs: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsAuditLogs.put("auditLogId", TableInfo.Column("auditLogId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAuditLogs.put("actorType", TableInfo.Column("actorType", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAuditLogs.put("actorReference", TableInfo.Column("actorReference", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAuditLogs.put("action", TableInfo.Column("action", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAuditLogs.put("entityType", TableInfo.Column("entityType", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAuditLogs.put("entityId", TableInfo.Column("entityId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAuditLogs.put("details", TableInfo.Column("details", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAuditLogs.put("createdAtEpochMillis", TableInfo.Column("createdAtEpochMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysAuditLogs: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesAuditLogs: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesAuditLogs.add(TableInfo.Index("index_audit_logs_createdAtEpochMillis", false, listOf("createdAtEpochMillis"), listOf("ASC")))
        _indicesAuditLogs.add(TableInfo.Index("index_audit_logs_actorType", false, listOf("actorType"), listOf("ASC")))
        _indicesAuditLogs.add(TableInfo.Index("index_audit_logs_entityType_entityId", false, listOf("entityType", "entityId"), listOf("ASC", "ASC")))
        val _infoAuditLogs: TableInfo = TableInfo("audit_logs", _columnsAuditLogs, _foreignKeysAuditLogs, _indicesAuditLogs)
        val _existingAuditLogs: TableInfo = read(connection, "audit_logs")
        if (!_infoAuditLogs.equals(_existingAuditLogs)) {
          return ValidationResult(false, """
              |audit_logs(si.bellezo.patrola.data.local.AuditLogEntity).
              | Expected:
              |""".trimMargin() + _infoAuditLogs + """
              |
              | Found:
              |""".trimMargin() + _existingAuditLogs)
        }
        val _columnsSyncOutbox: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsSyncOutbox.put("kind", TableInfo.Column("kind", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncOutbox.put("recordId", TableInfo.Column("recordId", "INTEGER", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncOutbox.put("revision", TableInfo.Column("revision", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysSyncOutbox: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesSyncOutbox: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoSyncOutbox: TableInfo = TableInfo("sync_outbox", _columnsSyncOutbox, _foreignKeysSyncOutbox, _indicesSyncOutbox)
        val _existingSyncOutbox: TableInfo = read(connection, "sync_outbox")
        if (!_infoSyncOutbox.equals(_existingSyncOutbox)) {
          return ValidationResult(false, """
              |sync_outbox(si.bellezo.patrola.data.local.SyncOutboxEntry).
              | Expected:
              |""".trimMargin() + _infoSyncOutbox + """
              |
              | Found:
              |""".trimMargin() + _existingSyncOutbox)
        }
        return ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "app_users", "guards", "checkpoints", "floor_maps", "floor_map_points", "patrol_schedules", "schedule_checkpoints", "patrol_sessions", "gps_track_points", "nfc_scans", "patrol_alerts", "issue_reports", "app_settings", "holiday_countries", "holiday_dates", "login_logs", "audit_logs", "sync_outbox")
  }

  public override fun clearAllTables() {
    super.performClear(true, "app_users", "guards", "checkpoints", "floor_maps", "floor_map_points", "patrol_schedules", "schedule_checkpoints", "patrol_sessions", "gps_track_points", "nfc_scans", "patrol_alerts", "issue_reports", "app_settings", "holiday_countries", "holiday_dates", "login_logs", "audit_logs", "sync_outbox")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(SyncOutboxDao::class, SyncOutboxDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(AppUserDao::class, AppUserDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(GuardDao::class, GuardDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(CheckpointDao::class, CheckpointDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(FloorMapDao::class, FloorMapDao_Impl.requiredConverters)
    _typeConvertersMap.put(FloorMapPointDao::class, FloorMapPointDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(PatrolScheduleDao::class, PatrolScheduleDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(PatrolSessionDao::class, PatrolSessionDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(GpsTrackPointDao::class, GpsTrackPointDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(NfcScanDao::class, NfcScanDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(PatrolAlertDao::class, PatrolAlertDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(IssueReportDao::class, IssueReportDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(AppSettingsDao::class, AppSettingsDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(HolidayCountryDao::class, HolidayCountryDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(HolidayDateDao::class, HolidayDateDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(LoginLogDao::class, LoginLogDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(AuditLogDao::class, AuditLogDao_Impl.requiredConverters)
    return _typeConvertersMap
  }

  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>):
      List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  public override fun syncOutboxDao(): SyncOutboxDao = _syncOutboxDao.value

  public override fun appUserDao(): AppUserDao = _appUserDao.value

  public override fun guardDao(): GuardDao = _guardDao.value

  public override fun checkpointDao(): CheckpointDao = _checkpointDao.value

  public override fun floorMapDao(): FloorMapDao = _floorMapDao.value

  public override fun floorMapPointDao(): FloorMapPointDao = _floorMapPointDao.value

  public override fun patrolScheduleDao(): PatrolScheduleDao = _patrolScheduleDao.value

  public override fun patrolSessionDao(): PatrolSessionDao = _patrolSessionDao.value

  public override fun gpsTrackPointDao(): GpsTrackPointDao = _gpsTrackPointDao.value

  public override fun nfcScanDao(): NfcScanDao = _nfcScanDao.value

  public override fun patrolAlertDao(): PatrolAlertDao = _patrolAlertDao.value

  public override fun issueReportDao(): IssueReportDao = _issueReportDao.value

  public override fun appSettingsDao(): AppSettingsDao = _appSettingsDao.value

  public override fun holidayCountryDao(): HolidayCountryDao = _holidayCountryDao.value

  public override fun holidayDateDao(): HolidayDateDao = _holidayDateDao.value

  public override fun loginLogDao(): LoginLogDao = _loginLogDao.value

  public override fun auditLogDao(): AuditLogDao = _auditLogDao.value
}
