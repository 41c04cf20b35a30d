/*
 * Defines the Room database for the patrol app: its entity tables, one DAO accessor per data area,
 * and a single shared instance handed out by getInstance. getInstance builds the database once
 * under a lock and registers step migrations covering every version from 1 to 51, so a file left
 * at any older version is upgraded in one pass when it is opened. A brand-new file gets the sync
 * outbox triggers from a creation callback; an upgraded file gets them from the 45-to-46 step.
 * Each migration is a private object running raw SQL, and each step assumes the schema left by the
 * step before it. The application context is attached to the instance before it is published.
 */
package si.bellezo.patrola.data.local

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * Room checks this entity list and version number against the schema stored in the file. Changing
 * any entity therefore needs a higher version and a matching migration step. exportSchema = true
 * makes Room write a schema description at build time.
 */
@Database(
    entities = [
        CheckpointEntity::class,
        PatrolSessionEntity::class,
        NfcScanEntity::class,
        GuardEntity::class,
        AppUserEntity::class,
        AppSettingsEntity::class,
        PatrolAlertEntity::class,
        GpsTrackPointEntity::class,
        HolidayCountryEntity::class,
        HolidayDateEntity::class,
        FloorMapEntity::class,
        FloorMapPointEntity::class,
        IssueReportEntity::class,
        LoginLogEntity::class,
        PatrolScheduleEntity::class,
        ScheduleCheckpointEntity::class,
        AuditLogEntity::class,
        SyncOutboxEntry::class,
    ],
    version = 51,
    exportSchema = true,
)
/**
 * These converters apply to every entity and DAO of this database, for field types SQLite cannot
 * store directly.
 */
@TypeConverters(PatrolTypeConverters::class)
abstract class PatrolaDatabase : RoomDatabase() {
    /**
     * Assigned only inside getInstance, right after build. Reading it on an instance created any
     * other way throws UninitializedPropertyAccessException. The private setter stops code outside
     * the class from replacing it.
     */
    lateinit var applicationContext: Context
        private set

    /**
     * Room generates the implementations of these abstract accessors. Each returns the DAO for one
     * group of tables, and all of them share this database's connection and transactions.
     */
    abstract fun checkpointDao(): CheckpointDao
    abstract fun patrolSessionDao(): PatrolSessionDao
    abstract fun nfcScanDao(): NfcScanDao
    abstract fun patrolScheduleDao(): PatrolScheduleDao
    abstract fun guardDao(): GuardDao
    abstract fun appUserDao(): AppUserDao
    abstract fun appSettingsDao(): AppSettingsDao
    abstract fun patrolAlertDao(): PatrolAlertDao
    abstract fun loginLogDao(): LoginLogDao
    abstract fun syncOutboxDao(): SyncOutboxDao
    abstract fun gpsTrackPointDao(): GpsTrackPointDao
    abstract fun holidayCountryDao(): HolidayCountryDao
    abstract fun holidayDateDao(): HolidayDateDao

    abstract fun floorMapDao(): FloorMapDao

    abstract fun floorMapPointDao(): FloorMapPointDao

    abstract fun issueReportDao(): IssueReportDao

    abstract fun auditLogDao(): AuditLogDao

    companion object {
        /**
         * Room resolves this file name under the app's database directory. Changing it would open
         * a new, empty database and leave the existing file unused.
         */
        const val DATABASE_NAME = "patrola.db"

        @Volatile
        private var INSTANCE: PatrolaDatabase? = null

        /**
         * Uses double-checked locking. The first check avoids the lock once the instance exists.
         * For example, if two threads call at the same moment on first use, both may see null, but
         * only one builds inside synchronized; the other waits and then finds the instance at the
         * inner check. Only context.applicationContext is kept, so an Activity passed in is not
         * retained.
         */
        fun getInstance(context: Context): PatrolaDatabase {
            return INSTANCE ?: synchronized(this) {
                // The builder registers every step migration. Room picks a path by start and end
                // versions, so the order of declaration does not matter. A file at version 44 runs
                // 44→45, 45→46 and on through 50→51 in one open. The three addMigrations calls add
                // to the same set. No destructive fallback is configured, so if any step is
                // missing, opening an older file fails instead of wiping it.
                INSTANCE ?: Room.databaseBuilder(
                    context.applicationContext,
                    PatrolaDatabase::class.java,
                    DATABASE_NAME,
                )
                    .addMigrations(MIGRATION_1_2, MIGRATION_2_3, MIGRATION_3_4, MIGRATION_4_5, MIGRATION_5_6, MIGRATION_6_7, MIGRATION_7_8, MIGRATION_8_9, MIGRATION_9_10, MIGRATION_10_11, MIGRATION_11_12, MIGRATION_12_13, MIGRATION_13_14, MIGRATION_14_15, MIGRATION_15_16, MIGRATION_16_17, MIGRATION_17_18, MIGRATION_18_19, MIGRATION_19_20, MIGRATION_20_21, MIGRATION_21_22, MIGRATION_22_23, MIGRATION_23_24, MIGRATION_24_25, MIGRATION_25_26, MIGRATION_26_27, MIGRATION_27_28, MIGRATION_28_29, MIGRATION_29_30, MIGRATION_30_31, MIGRATION_31_32, MIGRATION_32_33, MIGRATION_33_34, MIGRATION_34_35, MIGRATION_35_36, MIGRATION_36_37, MIGRATION_37_38, MIGRATION_38_39, MIGRATION_39_40, MIGRATION_40_41, MIGRATION_41_42, MIGRATION_42_43, MIGRATION_43_44, MIGRATION_44_45)
                    .addMigrations(MIGRATION_45_46, MIGRATION_46_47, MIGRATION_47_48, MIGRATION_48_49, MIGRATION_49_50).addMigrations(MIGRATION_50_51)
                    .addCallback(object : RoomDatabase.Callback() {
                        // onCreate runs only when the file is created fresh at the current
                        // version, not on upgrade. Upgraded files get the same trigger setup from
                        // MIGRATION_45_46.
                        override fun onCreate(db: SupportSQLiteDatabase) = installSyncOutboxTriggers(db)
                    })
                    .build()
                    .also {
                        // The context is set before the instance is published. Any thread that
                        // reads INSTANCE therefore finds applicationContext already assigned.
                        it.applicationContext = context.applicationContext
                        // This write happens inside the lock. Because the field is volatile, later
                        // callers take the fast path at the first null check.
                        INSTANCE = it
                    }
            }
        }

        /**
         * Adds nullable server id columns and creates sync_outbox, keyed by kind plus recordId. It
         * then queues every existing session, issue report and login log, each with a fresh
         * revision. Because the key is composite, each record can hold only one outbox row per
         * kind.
         */
        private val MIGRATION_45_46 = object : Migration(45, 46) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE app_users ADD COLUMN serverUserId TEXT")
                db.execSQL("ALTER TABLE patrol_schedules ADD COLUMN serverScheduleId TEXT")
                db.execSQL("CREATE TABLE IF NOT EXISTS sync_outbox (kind TEXT NOT NULL, recordId INTEGER NOT NULL, revision TEXT NOT NULL, PRIMARY KEY(kind, recordId))")
                // Each row gets hex(randomblob(16)), which is 16 random bytes written as 32 hex
                // characters. For example, session 7 becomes the row ('session', 7, <32 hex
                // chars>). Each source id is its table's primary key, so the inserts within one
                // kind cannot collide.
                db.execSQL("INSERT INTO sync_outbox SELECT 'session', patrolSessionId, hex(randomblob(16)) FROM patrol_sessions")
                db.execSQL("INSERT INTO sync_outbox SELECT 'issue', issueReportId, hex(randomblob(16)) FROM issue_reports")
                db.execSQL("INSERT INTO sync_outbox SELECT 'attendance', loginLogId, hex(randomblob(16)) FROM login_logs")
                // This is the same routine the creation callback runs. It comes after the CREATE
                // TABLE, so sync_outbox exists when the triggers are set up.
                installSyncOutboxTriggers(db)
            }
        }

        /**
         * Adds the captured-position columns and copies each checkpoint's current gpsLatitude,
         * gpsLongitude and gpsAccuracyMeters into them. A checkpoint with no coordinates copies
         * nulls. positionCorrectedAtEpochMillis starts null on every row.
         */
        private val MIGRATION_46_47 = object : Migration(46, 47) {
            override fun migrate(db: SupportSQLiteDatabase) { db.execSQL("ALTER TABLE checkpoints ADD COLUMN capturedGpsLatitude REAL"); db.execSQL("ALTER TABLE checkpoints ADD COLUMN capturedGpsLongitude REAL"); db.execSQL("ALTER TABLE checkpoints ADD COLUMN capturedGpsAccuracyMeters REAL"); db.execSQL("ALTER TABLE checkpoints ADD COLUMN positionCorrectedAtEpochMillis INTEGER"); db.execSQL("UPDATE checkpoints SET capturedGpsLatitude = gpsLatitude, capturedGpsLongitude = gpsLongitude, capturedGpsAccuracyMeters = gpsAccuracyMeters") }
        }

        /**
         * The three new columns are added first because the UPDATE below writes confirmedOnWeb.
         * Both flags default to 0, and replacesTagUid starts null.
         */
        private val MIGRATION_47_48 = object : Migration(47, 48) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE checkpoints ADD COLUMN confirmedOnWeb INTEGER NOT NULL DEFAULT 0"); db.execSQL("ALTER TABLE checkpoints ADD COLUMN damageProposed INTEGER NOT NULL DEFAULT 0"); db.execSQL("ALTER TABLE checkpoints ADD COLUMN replacesTagUid TEXT")
                // Only checkpoints whose syncStatus is 'ACTIVE' are marked as confirmed. Rows
                // still holding the 'NOT_QUEUED' default from MIGRATION_41_42 keep 0.
                db.execSQL("UPDATE checkpoints SET confirmedOnWeb = 1 WHERE syncStatus = 'ACTIVE'")
            }
        }

        /**
         * Every existing checkpoint starts with missingProposed set to 0.
         */
        private val MIGRATION_48_49 = object : Migration(48, 49) {
            override fun migrate(db: SupportSQLiteDatabase) { db.execSQL("ALTER TABLE checkpoints ADD COLUMN missingProposed INTEGER NOT NULL DEFAULT 0") }
        }

        /**
         * The new text columns are NOT NULL with an empty-string default. Existing settings rows
         * and issue reports therefore read '' and never null.
         */
        private val MIGRATION_49_50 = object : Migration(49, 50) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE app_settings ADD COLUMN incidentPolicyJson TEXT NOT NULL DEFAULT ''")
                db.execSQL("ALTER TABLE app_settings ADD COLUMN incidentConfigRevision TEXT NOT NULL DEFAULT ''")
                db.execSQL("ALTER TABLE issue_reports ADD COLUMN incidentConfigRevision TEXT NOT NULL DEFAULT ''")
            }
        }

        /**
         * Adds an empty companyShortName, turns restrictStartToSchedule off (0), and marks every
         * existing session as not started early.
         */
        private val MIGRATION_50_51 = object : Migration(50, 51) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE app_settings ADD COLUMN companyShortName TEXT NOT NULL DEFAULT ''")
                db.execSQL("ALTER TABLE app_settings ADD COLUMN restrictStartToSchedule INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE patrol_sessions ADD COLUMN startedEarly INTEGER NOT NULL DEFAULT 0")
            }
        }

        /**
         * The CREATE uses IF NOT EXISTS, so an app_users table that is already present is kept as
         * it is. Its three indexes are created the same way.
         */
        private val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS `app_users` (
                        `appUserId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                        `firstName` TEXT NOT NULL,
                        `lastName` TEXT,
                        `company` TEXT NOT NULL,
                        `personType` TEXT,
                        `phone` TEXT,
                        `email` TEXT,
                        `passwordHash` TEXT,
                        `role` TEXT NOT NULL,
                        `isActive` INTEGER NOT NULL,
                        `createdAtEpochMillis` INTEGER NOT NULL,
                        `updatedAtEpochMillis` INTEGER NOT NULL
                    )
                    """.trimIndent()
                )
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_app_users_email` ON `app_users` (`email`)")
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_app_users_role` ON `app_users` (`role`)")
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_app_users_isActive` ON `app_users` (`isActive`)")
                // SQLite only accepts ADD COLUMN with NOT NULL when a non-null default is given.
                // Every existing checkpoint therefore becomes 'OUTDOOR', while floorNumber stays
                // null.
                db.execSQL("ALTER TABLE `checkpoints` ADD COLUMN `placementType` TEXT NOT NULL DEFAULT 'OUTDOOR'")
                db.execSQL("ALTER TABLE `checkpoints` ADD COLUMN `floorNumber` TEXT")
            }
        }

        /**
         * Adds passwordHash only if it is absent. SQLite rejects ADD COLUMN for a name that
         * already exists, and app_users created by MIGRATION_1_2 already has this column.
         */
        private val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(db: SupportSQLiteDatabase) {
                val hasPasswordHash = db.query("PRAGMA table_info(app_users)").use { cursor ->
                    val nameIndex = cursor.getColumnIndexOrThrow("name")
                    var exists = false
                    // The loop keeps scanning after a match. The result only depends on whether
                    // any row matched.
                    while (cursor.moveToNext()) {
                        if (cursor.getString(nameIndex) == "passwordHash") {
                            exists = true
                        }
                    }
                    exists
                }

                if (!hasPasswordHash) {
                    db.execSQL("ALTER TABLE `app_users` ADD COLUMN `passwordHash` TEXT")
                }
                // Stores a fixed hash literal for ADMIN users that have no hash yet. Admins with
                // an existing hash, and users with any other role, are left unchanged.
                db.execSQL(
                    """
                    UPDATE `app_users`
                    SET `passwordHash` = '8C6976E5B5410415BDE908BD4DEE15DFB167A9C873FC4BB8A81F6F2AB448A918'
                    WHERE `role` = 'ADMIN' AND `passwordHash` IS NULL
                    """.trimIndent()
                )
            }
        }

        /**
         * Existing settings rows get NFC and the scheduler turned on (1), plus limits of 100 tags
         * and 50 users.
         */
        private val MIGRATION_3_4 = object : Migration(3, 4) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE `app_settings` ADD COLUMN `nfcEnabled` INTEGER NOT NULL DEFAULT 1")
                db.execSQL("ALTER TABLE `app_settings` ADD COLUMN `nfcLimit` INTEGER NOT NULL DEFAULT 100")
                db.execSQL("ALTER TABLE `app_settings` ADD COLUMN `schedulerEnabled` INTEGER NOT NULL DEFAULT 1")
                db.execSQL("ALTER TABLE `app_settings` ADD COLUMN `usersLimit` INTEGER NOT NULL DEFAULT 50")
            }
        }

        /**
         * Every existing settings row starts with GPS tracking on. MIGRATION_43_44 later sets it
         * back to 0 for all rows.
         */
        private val MIGRATION_4_5 = object : Migration(4, 5) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE `app_settings` ADD COLUMN `gpsTrackingEnabled` INTEGER NOT NULL DEFAULT 1")
            }
        }

        /**
         * The alarm starts off (0), with a 10-minute lead and the beep on. The lead only matters
         * once the alarm is enabled.
         */
        private val MIGRATION_5_6 = object : Migration(5, 6) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE `app_settings` ADD COLUMN `alarmEnabled` INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE `app_settings` ADD COLUMN `alarmBeforeMinutes` INTEGER NOT NULL DEFAULT 10")
                db.execSQL("ALTER TABLE `app_settings` ADD COLUMN `alarmBeepEnabled` INTEGER NOT NULL DEFAULT 1")
            }
        }

        private val MIGRATION_6_7 = object : Migration(6, 7) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Nullable with no default, so every existing checkpoint starts with no assigned
                // user.
                db.execSQL("ALTER TABLE `checkpoints` ADD COLUMN `assignedUserId` INTEGER")
                // Required scan order starts on (1) for existing settings rows.
                db.execSQL("ALTER TABLE `app_settings` ADD COLUMN `nfcRequiredScanOrder` INTEGER NOT NULL DEFAULT 1")
            }
        }

        private val MIGRATION_7_8 = object : Migration(7, 8) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Both coordinates are nullable, so checkpoints created before this step have no
                // position until one is saved.
                db.execSQL("ALTER TABLE `checkpoints` ADD COLUMN `gpsLatitude` REAL")
                db.execSQL("ALTER TABLE `checkpoints` ADD COLUMN `gpsLongitude` REAL")
            }
        }

        private val MIGRATION_8_9 = object : Migration(8, 9) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Periodic reports start off. The defaults are a 'DAILY' frequency, day 1 and SMTP
                // port 587, while host, credentials and addresses start null. The HTML flag starts
                // on.
                db.execSQL("ALTER TABLE `app_settings` ADD COLUMN `periodicReportsEnabled` INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE `app_settings` ADD COLUMN `periodicReportFrequency` TEXT NOT NULL DEFAULT 'DAILY'")
                db.execSQL("ALTER TABLE `app_settings` ADD COLUMN `periodicReportDay` INTEGER NOT NULL DEFAULT 1")
                db.execSQL("ALTER TABLE `app_settings` ADD COLUMN `periodicReportRecipientEmail` TEXT")
                db.execSQL("ALTER TABLE `app_settings` ADD COLUMN `smtpHost` TEXT")
                db.execSQL("ALTER TABLE `app_settings` ADD COLUMN `smtpPort` INTEGER NOT NULL DEFAULT 587")
                db.execSQL("ALTER TABLE `app_settings` ADD COLUMN `smtpUsername` TEXT")
                db.execSQL("ALTER TABLE `app_settings` ADD COLUMN `smtpPassword` TEXT")
                db.execSQL("ALTER TABLE `app_settings` ADD COLUMN `smtpFromEmail` TEXT")
                db.execSQL("ALTER TABLE `app_settings` ADD COLUMN `periodicReportsHtml` INTEGER NOT NULL DEFAULT 1")
            }
        }

        private val MIGRATION_9_10 = object : Migration(9, 10) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // The new column is null on every existing user. SQLite lets a unique index hold
                // any number of NULLs, so creating the index cannot fail here; it only rejects a
                // later second user with the same non-null tag UID.
                db.execSQL("ALTER TABLE `app_users` ADD COLUMN `nfcTagUid` TEXT")
                db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_app_users_nfcTagUid` ON `app_users` (`nfcTagUid`)")
            }
        }

        private val MIGRATION_10_11 = object : Migration(10, 11) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Existing settings rows default to country 'SI' and have no holiday refresh time
                // yet.
                db.execSQL("ALTER TABLE `app_settings` ADD COLUMN `countryCode` TEXT NOT NULL DEFAULT 'SI'")
                db.execSQL("ALTER TABLE `app_settings` ADD COLUMN `holidaysUpdatedAtEpochMillis` INTEGER")
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS `holiday_countries` (
                        `countryCode` TEXT NOT NULL,
                        `name` TEXT NOT NULL,
                        `updatedAtEpochMillis` INTEGER NOT NULL,
                        PRIMARY KEY(`countryCode`)
                    )
                    """.trimIndent()
                )
                // The composite primary key holds one row per country per date. Inserting a second
                // holiday for the same country and date conflicts with the existing row.
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS `holiday_dates` (
                        `countryCode` TEXT NOT NULL,
                        `date` TEXT NOT NULL,
                        `localName` TEXT NOT NULL,
                        `name` TEXT NOT NULL,
                        `types` TEXT NOT NULL,
                        `updatedAtEpochMillis` INTEGER NOT NULL,
                        PRIMARY KEY(`countryCode`, `date`)
                    )
                    """.trimIndent()
                )
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_holiday_dates_countryCode` ON `holiday_dates` (`countryCode`)")
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_holiday_dates_date` ON `holiday_dates` (`date`)")
            }
        }

        private val MIGRATION_11_12 = object : Migration(11, 12) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // The location lock starts off, with a 10-meter radius ready for when it is
                // enabled.
                db.execSQL("ALTER TABLE `app_settings` ADD COLUMN `nfcLocationLockEnabled` INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE `app_settings` ADD COLUMN `nfcLocationRadiusMeters` INTEGER NOT NULL DEFAULT 10")
            }
        }

        private val MIGRATION_12_13 = object : Migration(12, 13) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Secure GPS scanning starts on for existing rows. MIGRATION_14_15 then adds its
                // mode, defaulting to 'ALL'.
                db.execSQL("ALTER TABLE `app_settings` ADD COLUMN `nfcGpsSecureScanEnabled` INTEGER NOT NULL DEFAULT 1")
            }
        }

        private val MIGRATION_13_14 = object : Migration(13, 14) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Existing settings rows start with the NFC scan beep on.
                db.execSQL("ALTER TABLE `app_settings` ADD COLUMN `nfcScanBeepEnabled` INTEGER NOT NULL DEFAULT 1")
            }
        }

        private val MIGRATION_14_15 = object : Migration(14, 15) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE `app_settings` ADD COLUMN `nfcGpsSecureScanMode` TEXT NOT NULL DEFAULT 'ALL'")
            }
        }

        private val MIGRATION_15_16 = object : Migration(15, 16) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Existing sessions get a null startedByUserId. The index then supports lookups by
                // the starting user.
                db.execSQL("ALTER TABLE `patrol_sessions` ADD COLUMN `startedByUserId` INTEGER")
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_patrol_sessions_startedByUserId` ON `patrol_sessions` (`startedByUserId`)")
                // Delivery defaults to 'SMTP', and the account email starts null.
                db.execSQL("ALTER TABLE `app_settings` ADD COLUMN `reportEmailDeliveryMethod` TEXT NOT NULL DEFAULT 'SMTP'")
                db.execSQL("ALTER TABLE `app_settings` ADD COLUMN `gmailAccountEmail` TEXT")
            }
        }

        private val MIGRATION_16_17 = object : Migration(16, 17) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Existing checkpoints start as neither mandatory nor broken.
                db.execSQL("ALTER TABLE `checkpoints` ADD COLUMN `mandatory` INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE `checkpoints` ADD COLUMN `broken` INTEGER NOT NULL DEFAULT 0")
            }
        }

        private val MIGRATION_17_18 = object : Migration(17, 18) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Nullable, so existing checkpoints have no recorded accuracy until a position is
                // saved with one.
                db.execSQL("ALTER TABLE `checkpoints` ADD COLUMN `gpsAccuracyMeters` REAL")
            }
        }

        private val MIGRATION_18_19 = object : Migration(18, 19) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Sharing user tags starts off for existing settings rows.
                db.execSQL("ALTER TABLE `app_settings` ADD COLUMN `nfcUserTagSharingEnabled` INTEGER NOT NULL DEFAULT 0")
            }
        }

        private val MIGRATION_19_20 = object : Migration(19, 20) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Both offsets start at 8 meters. MIGRATION_20_21 adds a separate cap that
                // defaults to 100 meters.
                db.execSQL("ALTER TABLE `app_settings` ADD COLUMN `nfcOutdoorGpsOffsetMeters` INTEGER NOT NULL DEFAULT 8")
                db.execSQL("ALTER TABLE `app_settings` ADD COLUMN `nfcIndoorGpsOffsetMeters` INTEGER NOT NULL DEFAULT 8")
            }
        }

        private val MIGRATION_20_21 = object : Migration(20, 21) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE `app_settings` ADD COLUMN `nfcMaxGpsOffsetMeters` INTEGER NOT NULL DEFAULT 100")
            }
        }

        private val MIGRATION_21_22 = object : Migration(21, 22) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Each point links one checkpoint to one floor map. Both foreign keys declare ON
                // DELETE CASCADE, so while SQLite enforces foreign keys, deleting a map or a
                // checkpoint also deletes its points.
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS `floor_maps` (
                        `floorMapId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                        `name` TEXT NOT NULL,
                        `floorNumber` TEXT NOT NULL,
                        `contentUri` TEXT NOT NULL,
                        `mimeType` TEXT,
                        `isActive` INTEGER NOT NULL,
                        `createdAtEpochMillis` INTEGER NOT NULL,
                        `updatedAtEpochMillis` INTEGER NOT NULL
                    )
                    """.trimIndent()
                )
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_floor_maps_floorNumber` ON `floor_maps` (`floorNumber`)")
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_floor_maps_isActive` ON `floor_maps` (`isActive`)")
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS `floor_map_points` (
                        `floorMapPointId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                        `floorMapId` INTEGER NOT NULL,
                        `checkpointId` INTEGER NOT NULL,
                        `imageXFraction` REAL NOT NULL,
                        `imageYFraction` REAL NOT NULL,
                        `updatedAtEpochMillis` INTEGER NOT NULL,
                        FOREIGN KEY(`floorMapId`) REFERENCES `floor_maps`(`floorMapId`) ON UPDATE NO ACTION ON DELETE CASCADE,
                        FOREIGN KEY(`checkpointId`) REFERENCES `checkpoints`(`checkpointId`) ON UPDATE NO ACTION ON DELETE CASCADE
                    )
                    """.trimIndent()
                )
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_floor_map_points_floorMapId` ON `floor_map_points` (`floorMapId`)")
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_floor_map_points_checkpointId` ON `floor_map_points` (`checkpointId`)")
                // The unique pair index lets a checkpoint have at most one point per floor map.
                // The same checkpoint can still appear on several different maps.
                db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_floor_map_points_floorMapId_checkpointId` ON `floor_map_points` (`floorMapId`, `checkpointId`)")
            }
        }

        private val MIGRATION_22_23 = object : Migration(22, 23) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // All three values are nullable, so existing settings rows start with no company
                // or site details.
                db.execSQL("ALTER TABLE `app_settings` ADD COLUMN `companyName` TEXT")
                db.execSQL("ALTER TABLE `app_settings` ADD COLUMN `siteName` TEXT")
                db.execSQL("ALTER TABLE `app_settings` ADD COLUMN `siteAddress` TEXT")
            }
        }

        private val MIGRATION_23_24 = object : Migration(23, 24) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // The references use ON DELETE SET NULL. Deleting a session, checkpoint or user
                // keeps the report and clears that link, while foreign keys are enforced.
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS `issue_reports` (
                        `issueReportId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                        `patrolSessionId` INTEGER,
                        `checkpointId` INTEGER,
                        `reportedByUserId` INTEGER,
                        `issue` TEXT NOT NULL,
                        `urgency` TEXT NOT NULL,
                        `notes` TEXT,
                        `createdAtEpochMillis` INTEGER NOT NULL,
                        FOREIGN KEY(`patrolSessionId`) REFERENCES `patrol_sessions`(`patrolSessionId`) ON UPDATE NO ACTION ON DELETE SET NULL,
                        FOREIGN KEY(`checkpointId`) REFERENCES `checkpoints`(`checkpointId`) ON UPDATE NO ACTION ON DELETE SET NULL,
                        FOREIGN KEY(`reportedByUserId`) REFERENCES `app_users`(`appUserId`) ON UPDATE NO ACTION ON DELETE SET NULL
                    )
                    """.trimIndent()
                )
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_issue_reports_patrolSessionId` ON `issue_reports` (`patrolSessionId`)")
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_issue_reports_checkpointId` ON `issue_reports` (`checkpointId`)")
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_issue_reports_reportedByUserId` ON `issue_reports` (`reportedByUserId`)")
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_issue_reports_createdAtEpochMillis` ON `issue_reports` (`createdAtEpochMillis`)")
                // These are ordinary Kotlin strings, so each \n is a real newline stored in the
                // column. Each line is one option, which gives five issue options and three
                // urgency levels.
                db.execSQL("ALTER TABLE `app_settings` ADD COLUMN `issueReportOptions` TEXT NOT NULL DEFAULT 'Door unlocked\nLight not working\nDamage\nObstacle\nOther'")
                db.execSQL("ALTER TABLE `app_settings` ADD COLUMN `issueUrgencyOptions` TEXT NOT NULL DEFAULT 'Low\nMedium\nHigh'")
            }
        }

        private val MIGRATION_24_25 = object : Migration(24, 25) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Existing reports have no location and no planned action, and their action-taken
                // flag is 0.
                db.execSQL("ALTER TABLE `issue_reports` ADD COLUMN `gpsLatitude` REAL")
                db.execSQL("ALTER TABLE `issue_reports` ADD COLUMN `gpsLongitude` REAL")
                db.execSQL("ALTER TABLE `issue_reports` ADD COLUMN `actionToBeTaken` TEXT")
                db.execSQL("ALTER TABLE `issue_reports` ADD COLUMN `actionTakenConfirmed` INTEGER NOT NULL DEFAULT 0")
            }
        }

        private val MIGRATION_25_26 = object : Migration(25, 26) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Each line holds one option and one value separated by a real tab. For example,
                // the line 'Door unlocked' + tab + 'High' presets High urgency for that issue.
                db.execSQL("ALTER TABLE `app_settings` ADD COLUMN `issuePresetUrgencies` TEXT NOT NULL DEFAULT 'Door unlocked\tHigh\nLight not working\tMedium\nDamage\tHigh\nObstacle\tMedium\nOther\tLow'")
                db.execSQL("ALTER TABLE `app_settings` ADD COLUMN `issueUrgencyActions` TEXT NOT NULL DEFAULT 'Low\tLog in diary\nMedium\tCall during working hours\nHigh\tCall immediately'")
                // This update has no WHERE clause, so every settings row is reset to Low, Medium
                // and High, including lists that users had edited.
                db.execSQL("UPDATE `app_settings` SET `issueUrgencyOptions` = 'Low\nMedium\nHigh'")
            }
        }

        private val MIGRATION_26_27 = object : Migration(26, 27) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // This is a raw string, where \n and \t stay as backslash text. After trimIndent,
                // the replace calls turn them into real newline and tab characters, so the WHERE
                // values match what the earlier defaults stored. Without the replace, no row would
                // match.
                db.execSQL(
                    """
                    UPDATE `app_settings`
                    SET `issueReportOptions` = 'Door unlocked\nLight not working\nDamage\nWindow open',
                        `issuePresetUrgencies` = 'Door unlocked\tHigh\nLight not working\tMedium\nDamage\tHigh\nWindow open\tMedium'
                    WHERE `issueReportOptions` = 'Door unlocked\nLight not working\nDamage\nObstacle\nOther'
                       OR `issuePresetUrgencies` = 'Door unlocked\tHigh\nLight not working\tMedium\nDamage\tHigh\nObstacle\tMedium\nOther\tLow'
                    """.trimIndent().replace("\\n", "\n").replace("\\t", "\t")
                )
            }
        }

        private val MIGRATION_27_28 = object : Migration(27, 28) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Existing sessions get placeholder phone values and the 'Free' mode. Settings get
                // the 'en' language code.
                db.execSQL("ALTER TABLE `patrol_sessions` ADD COLUMN `phoneId` TEXT NOT NULL DEFAULT 'unknown-phone'")
                db.execSQL("ALTER TABLE `patrol_sessions` ADD COLUMN `phoneName` TEXT NOT NULL DEFAULT 'Patrola phone'")
                db.execSQL("ALTER TABLE `patrol_sessions` ADD COLUMN `appMode` TEXT NOT NULL DEFAULT 'Free'")
                db.execSQL("ALTER TABLE `app_settings` ADD COLUMN `appLanguageCode` TEXT NOT NULL DEFAULT 'en'")
            }
        }

        private val MIGRATION_28_29 = object : Migration(28, 29) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE `app_settings` ADD COLUMN `appMode` TEXT NOT NULL DEFAULT 'Free'")
                // Login records copy the user's name and company as text. Through the SET NULL
                // reference, a log survives when its user is deleted.
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS `login_logs` (
                        `loginLogId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                        `appUserId` INTEGER,
                        `userName` TEXT NOT NULL,
                        `userCompany` TEXT NOT NULL,
                        `personType` TEXT,
                        `phoneId` TEXT NOT NULL,
                        `phoneName` TEXT NOT NULL,
                        `appMode` TEXT NOT NULL,
                        `siteName` TEXT,
                        `siteAddress` TEXT,
                        `loginMethod` TEXT NOT NULL,
                        `loginAtEpochMillis` INTEGER NOT NULL,
                        `logoutAtEpochMillis` INTEGER,
                        `durationMillis` INTEGER,
                        `synced` INTEGER NOT NULL,
                        FOREIGN KEY(`appUserId`) REFERENCES `app_users`(`appUserId`) ON UPDATE NO ACTION ON DELETE SET NULL
                    )
                    """.trimIndent()
                )
                // Five single-column indexes cover lookups by user, phone, login and logout time,
                // and mode.
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_login_logs_appUserId` ON `login_logs` (`appUserId`)")
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_login_logs_phoneId` ON `login_logs` (`phoneId`)")
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_login_logs_loginAtEpochMillis` ON `login_logs` (`loginAtEpochMillis`)")
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_login_logs_logoutAtEpochMillis` ON `login_logs` (`logoutAtEpochMillis`)")
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_login_logs_appMode` ON `login_logs` (`appMode`)")
            }
        }

        private val MIGRATION_29_30 = object : Migration(29, 30) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Enterprise sync starts as not pending (0), with no reason and no sync time
                // recorded.
                db.execSQL("ALTER TABLE `app_settings` ADD COLUMN `companyEmail` TEXT")
                db.execSQL("ALTER TABLE `app_settings` ADD COLUMN `companyContact` TEXT")
                db.execSQL("ALTER TABLE `app_settings` ADD COLUMN `enterpriseSyncPending` INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE `app_settings` ADD COLUMN `enterpriseSyncReason` TEXT")
                db.execSQL("ALTER TABLE `app_settings` ADD COLUMN `enterpriseSyncedAtEpochMillis` INTEGER")
            }
        }

        private val MIGRATION_30_31 = object : Migration(30, 31) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Existing settings rows get the relay address and token text defaults shown, plus
                // a monthly limit of 10 email reports.
                db.execSQL("ALTER TABLE `app_settings` ADD COLUMN `reportEmailRelayUrl` TEXT NOT NULL DEFAULT 'https://reports-relay.example/api/v1/reports/email'")
                db.execSQL("ALTER TABLE `app_settings` ADD COLUMN `reportEmailRelayToken` TEXT NOT NULL DEFAULT 'change-me-before-production'")
                db.execSQL("ALTER TABLE `app_settings` ADD COLUMN `emailReportsPerMonth` INTEGER NOT NULL DEFAULT 10")
            }
        }

        private val MIGRATION_31_32 = object : Migration(31, 32) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Login defaults to 'USER_PASSWORD', and the shared login tag starts null.
                db.execSQL("ALTER TABLE `app_settings` ADD COLUMN `userLoginMethod` TEXT NOT NULL DEFAULT 'USER_PASSWORD'")
                db.execSQL("ALTER TABLE `app_settings` ADD COLUMN `sharedUserLoginNfcTagUid` TEXT")
            }
        }

        private val MIGRATION_32_33 = object : Migration(32, 33) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Adds the column before the UPDATE that sets it. Every report starts as
                // 'OFF_PATROL', and then those linked to a session become 'ON_PATROL'.
                db.execSQL("ALTER TABLE `issue_reports` ADD COLUMN `reportContext` TEXT NOT NULL DEFAULT 'OFF_PATROL'")
                db.execSQL("UPDATE `issue_reports` SET `reportContext` = 'ON_PATROL' WHERE `patrolSessionId` IS NOT NULL")
                // Each line maps an issue to the context in which it is offered, separated by a
                // real tab, because this is an ordinary Kotlin string.
                db.execSQL("ALTER TABLE `app_settings` ADD COLUMN `issueReportContexts` TEXT NOT NULL DEFAULT 'Door unlocked\tON_PATROL\nLight not working\tON_PATROL\nDamage\tON_PATROL\nWindow open\tON_PATROL\nCannot access site\tOFF_PATROL\nEquipment issue\tOFF_PATROL'")
                // Uses the same raw-string replace as MIGRATION_26_27. Rows still holding the
                // four-item lists written by that step get the six-item lists, and edited lists
                // stay as they are. If either column matches, both are rewritten.
                db.execSQL(
                    """
                    UPDATE `app_settings`
                    SET `issueReportOptions` = 'Door unlocked\nLight not working\nDamage\nWindow open\nCannot access site\nEquipment issue',
                        `issuePresetUrgencies` = 'Door unlocked\tHigh\nLight not working\tMedium\nDamage\tHigh\nWindow open\tMedium\nCannot access site\tMedium\nEquipment issue\tLow'
                    WHERE `issueReportOptions` = 'Door unlocked\nLight not working\nDamage\nWindow open'
                       OR `issuePresetUrgencies` = 'Door unlocked\tHigh\nLight not working\tMedium\nDamage\tHigh\nWindow open\tMedium'
                    """.trimIndent().replace("\\n", "\n").replace("\\t", "\t")
                )
            }
        }

        private val MIGRATION_33_34 = object : Migration(33, 34) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Existing settings rows default to the 'SILVER' theme.
                db.execSQL("ALTER TABLE `app_settings` ADD COLUMN `appTheme` TEXT NOT NULL DEFAULT 'SILVER'")
            }
        }

        private val MIGRATION_34_35 = object : Migration(34, 35) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Auto-fullscreen map starts off for existing settings rows.
                db.execSQL("ALTER TABLE `app_settings` ADD COLUMN `autoFullscreenMap` INTEGER NOT NULL DEFAULT 0")
            }
        }

        private val MIGRATION_35_36 = object : Migration(35, 36) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Both columns are nullable, so existing settings rows start with no city or
                // postal code.
                db.execSQL("ALTER TABLE `app_settings` ADD COLUMN `siteCity` TEXT")
                db.execSQL("ALTER TABLE `app_settings` ADD COLUMN `sitePostalCode` TEXT")
            }
        }

        private val MIGRATION_36_37 = object : Migration(36, 37) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Devices default to 'SHARED' mode with no personal user assigned.
                db.execSQL("ALTER TABLE `app_settings` ADD COLUMN `deviceUserMode` TEXT NOT NULL DEFAULT 'SHARED'")
                db.execSQL("ALTER TABLE `app_settings` ADD COLUMN `personalDeviceUserId` INTEGER")
            }
        }

        private val MIGRATION_37_38 = object : Migration(37, 38) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // All enterprise connection values start null until they are set.
                db.execSQL("ALTER TABLE `app_settings` ADD COLUMN `enterpriseSyncApiBaseUrl` TEXT")
                db.execSQL("ALTER TABLE `app_settings` ADD COLUMN `enterpriseSyncToken` TEXT")
                db.execSQL("ALTER TABLE `app_settings` ADD COLUMN `enterprisePhoneId` TEXT")
                db.execSQL("ALTER TABLE `app_settings` ADD COLUMN `enterpriseCompanyId` TEXT")
                db.execSQL("ALTER TABLE `app_settings` ADD COLUMN `enterpriseLocationId` TEXT")
                db.execSQL("ALTER TABLE `app_settings` ADD COLUMN `enterprisePatrolPersonnelId` TEXT")
            }
        }

        private val MIGRATION_38_39 = object : Migration(38, 39) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Existing settings rows start with 0 for this flag.
                db.execSQL("ALTER TABLE `app_settings` ADD COLUMN `enterpriseNfcSyncAble` INTEGER NOT NULL DEFAULT 0")
            }
        }

        private val MIGRATION_39_40 = object : Migration(39, 40) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Nullable, so existing settings rows start with no site phone.
                db.execSQL("ALTER TABLE `app_settings` ADD COLUMN `sitePhone` TEXT")
            }
        }

        private val MIGRATION_40_41 = object : Migration(40, 41) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // The defaults form an identity transform: rotation 0, scale 1 and no translation.
                // Existing maps therefore keep their previous view.
                db.execSQL("ALTER TABLE `floor_maps` ADD COLUMN `viewRotationDeg` REAL NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE `floor_maps` ADD COLUMN `viewScale` REAL NOT NULL DEFAULT 1")
                db.execSQL("ALTER TABLE `floor_maps` ADD COLUMN `viewTranslateX` REAL NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE `floor_maps` ADD COLUMN `viewTranslateY` REAL NOT NULL DEFAULT 0")
            }
        }

        private val MIGRATION_41_42 = object : Migration(41, 42) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Every existing checkpoint starts as 'NOT_QUEUED'. MIGRATION_47_48 later reads
                // this column to set confirmedOnWeb.
                db.execSQL("ALTER TABLE `checkpoints` ADD COLUMN `syncStatus` TEXT NOT NULL DEFAULT 'NOT_QUEUED'")
            }
        }

        private val MIGRATION_42_43 = object : Migration(42, 43) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Existing settings rows default to the 'AUTOMATIC' map mode.
                db.execSQL("ALTER TABLE `app_settings` ADD COLUMN `mapMode` TEXT NOT NULL DEFAULT 'AUTOMATIC'")
            }
        }

        private val MIGRATION_43_44 = object : Migration(43, 44) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // This update has no WHERE clause, so GPS tracking is turned off for every
                // settings row, whatever its earlier value.
                db.execSQL("UPDATE `app_settings` SET `gpsTrackingEnabled` = 0")
                // All five scan columns are nullable, so scans recorded before this step have no
                // position, distance or radius.
                db.execSQL("ALTER TABLE `nfc_scans` ADD COLUMN `gpsLatitude` REAL")
                db.execSQL("ALTER TABLE `nfc_scans` ADD COLUMN `gpsLongitude` REAL")
                db.execSQL("ALTER TABLE `nfc_scans` ADD COLUMN `gpsAccuracyMeters` REAL")
                db.execSQL("ALTER TABLE `nfc_scans` ADD COLUMN `distanceFromCheckpointMeters` REAL")
                db.execSQL("ALTER TABLE `nfc_scans` ADD COLUMN `allowedRadiusMeters` REAL")
            }
        }

        private val MIGRATION_44_45 = object : Migration(44, 45) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Random patrol starts off, with a 60-minute duration ready for when it is
                // enabled.
                db.execSQL("ALTER TABLE `patrol_schedules` ADD COLUMN `randomPatrolEnabled` INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE `patrol_schedules` ADD COLUMN `randomPatrolDurationMinutes` INTEGER NOT NULL DEFAULT 60")
            }
        }
    }
}
