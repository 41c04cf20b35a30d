package si.bellezo.patrola.data.repository

import androidx.room.withTransaction
import java.io.IOException
import org.json.JSONArray
import org.json.JSONObject
import si.bellezo.patrola.data.local.AppSettingsDao
import si.bellezo.patrola.data.local.CheckpointDao
import si.bellezo.patrola.data.local.GuardDao
import si.bellezo.patrola.data.local.PatrolSessionDao
import si.bellezo.patrola.data.local.PatrolaDatabase
import si.bellezo.patrola.localization.GuardTranslations
import si.bellezo.patrola.security.PasswordHashes
import si.bellezo.patrola.shortCompanyName

/**
 * Holds the database next to its DAOs so that multi-table imports can run inside one Room
 * transaction.
 */
class PatrolRepository(
    private val database: PatrolaDatabase,
    private val guardDao: GuardDao,
    private val checkpointDao: CheckpointDao,
    private val patrolSessionDao: PatrolSessionDao,
    private val appSettingsDao: AppSettingsDao,
) {
    // Applies the organization's web settings to the local database inside one transaction.
    private suspend fun applyEnterpriseMobileConfig(
        syncApiBaseUrl: String?,
        syncToken: String?,
        config: JSONObject,
        expectedLocalVersion: Long?,
    ): EnterpriseMobileConfigSyncResult = database.withTransaction {
        // Guards, checkpoints and schedules are replaced below, so the import is refused while a
        // patrol session is open. Any exception thrown inside withTransaction rolls back every
        // write made here.
        val currentSession = observeActiveSessionSnapshot(patrolSessionDao)
        if (currentSession != null) {
            throw IllegalStateException("Finish the active patrol before applying changed web settings.")
        }

        val mobileConfig = config.optJSONObject("mobileConfigPackage")
        val topLevelCompany = config.optJSONObject("company")
        val packageCompany = mobileConfig?.optJSONObject("company")
        val topLevelLocation = config.optJSONObject("location")
        val packageLocation = mobileConfig?.optJSONObject("location")
        // A top-level company or location object takes precedence over the copy inside
        // mobileConfigPackage. The individual fields below follow the same order.
        val company = topLevelCompany ?: packageCompany
        val location = topLevelLocation ?: packageLocation
        val phone = config.optJSONObject("phone")
        val settings = config.optJSONObject("settings") ?: mobileConfig?.optJSONObject("settings")
        val holidayCalendar = settings?.optJSONObject("holidayCalendar")
            ?: mobileConfig?.optJSONObject("localization")?.optJSONObject("holidayCalendar")
        val reports = config.optJSONObject("reports") ?: mobileConfig?.optJSONObject("reports")
        // Either flag enables regular pairing. A missing phone object or missing flags count as
        // false, which also stores enterpriseRequiresSync as false.
        val isRegularPairing = phone?.optBoolean("isNfcSyncAble", false) == true ||
            phone?.optBoolean("isPrimaryForLocation", false) == true
        val now = System.currentTimeMillis()
        // With no settings row yet, defaults are used. Their updatedAtEpochMillis must still equal
        // expectedLocalVersion for the import to proceed.
        val current = appSettingsDao.getSettings() ?: defaultAppSettings()
        val phoneId = phone?.optCleanString("id")
        // Abort when the local settings or pending NFC uploads changed since the fetch started.
        if (
            current.enterpriseSyncToken?.trim() != syncToken ||
            expectedLocalVersion == null ||
            current.updatedAtEpochMillis != expectedLocalVersion ||
            database.syncOutboxDao().pendingNfc() != null
        ) {
            // IOException marks a retryable race: the stored token or updatedAtEpochMillis no
            // longer match what the caller fetched against, or an NFC upload is still queued. A
            // null expectedLocalVersion always aborts.
            throw IOException("Local configuration changed during synchronization. Please retry.")
        }
        // Both sync reasons block the import until local records are recovered, so organization
        // settings never overwrite them.
        if (current.enterpriseSyncReason == "legacy_standalone_recovery_required") {
            throw IllegalStateException(
                "Recover this phone's standalone records with your administrator before applying organization settings."
            )
        }
        if (current.enterpriseSyncReason == "device_not_enrolled") {
            throw IllegalStateException(
                "Device access was revoked; local history must be recovered before enrollment."
            )
        }
        // If a company id is already stored, it must equal the incoming one. A payload with no
        // company id is rejected too, because null differs from the stored value. With no stored
        // id, any company is accepted.
        val incomingCompanyId = company?.optCleanString("id")
        val localHistoryHasDifferentCompany = current.enterpriseCompanyId != null &&
            current.enterpriseCompanyId != incomingCompanyId
        if (localHistoryHasDifferentCompany) {
            throw IllegalStateException(
                "Cannot replace company configuration while local history belongs to another company."
            )
        }
        val devices = config.optJSONArray("devices") ?: mobileConfig?.optJSONArray("devices")
        // The first device entry whose serverPhoneId or id equals the phone id wins. With a null
        // or blank phone id no device matches, and device-level language and user mode are
        // skipped.
        val deviceConfig = (0 until (devices?.length() ?: 0))
            .mapNotNull { index -> devices?.optJSONObject(index) }
            .firstOrNull { candidate ->
                val serverPhoneId = candidate.optCleanString("serverPhoneId")
                val candidateId = candidate.optCleanString("id")
                !phoneId.isNullOrBlank() && (serverPhoneId == phoneId || candidateId == phoneId)
            }

        // A synced value replaces the stored list. The flag tells cleanOptions whether the text
        // came from this payload or from local settings.
        val issueOptionsFromSync = settings?.optPresentString("issueReportOptions")
        val nextIssueReportOptions = cleanOptions(
            issueOptionsFromSync ?: current.issueReportOptions,
            "Door unlocked\nLight not working\nDamage\nWindow open\nCannot access site\nEquipment issue\nBroken NFC",
            issueOptionsFromSync != null,
        )
        val nextIssueUrgencyOptions = cleanOptions(
            settings?.optCleanString("issueUrgencyOptions") ?: current.issueUrgencyOptions,
            "Low\nMedium\nHigh",
        )
        // Preset maps are cleaned against the new option lists. They are treated as synced when
        // the payload supplied them, or when the option list is blank.
        val issuePresetUrgenciesFromSync = settings?.optPresentString("issuePresetUrgencies")
        val issueReportContextsFromSync = settings?.optPresentString("issueReportContexts")

        // Most fields fall back to the stored value when the payload omits them. companyShortName,
        // restrictStartToSchedule, configRevision, mapMode, deviceUserMode and incidentRouting are
        // always taken from this payload, so an absent value resets them. Numbers are clamped or
        // rejected: for example, gpsSampleIntervalSeconds 2 becomes 5, periodicReportDay 40
        // becomes 31, and smtpPort 70000 keeps the stored port.
        appSettingsDao.upsertSettings(
            current.copy(
                adminPasswordHash = settings?.optCleanString("adminPassword")
                    ?.let { password ->
                        if (PasswordHashes.verify(password, current.adminPasswordHash)) {
                            // The synced password already matches the stored hash, so the hash is
                            // kept unchanged instead of being rehashed on every sync.
                            current.adminPasswordHash
                        } else {
                            PasswordHashes.hash(password)
                        }
                    }
                    ?: current.adminPasswordHash,
                syncSource = "Enterprise",
                companyName = topLevelCompany?.optCleanString("name")
                    ?: packageCompany?.optCleanString("name")
                    ?: current.companyName,
                companyShortName = shortCompanyName(settings?.optString("companyShortName").orEmpty()),
                restrictStartToSchedule = settings?.optBoolean("restrictStartToSchedule", false) ?: false,
                companyEmail = settings?.optCleanString("companyEmail")
                    ?: topLevelCompany?.optCleanString("email")
                    ?: packageCompany?.optCleanString("email")
                    ?: current.companyEmail,
                companyContact = topLevelLocation?.optCleanString("contact")
                    ?: packageLocation?.optCleanString("contact")
                    ?: current.companyContact,
                siteName = topLevelLocation?.optCleanString("name")
                    ?: packageLocation?.optCleanString("name")
                    ?: current.siteName,
                siteAddress = topLevelLocation?.optCleanString("address")
                    ?: packageLocation?.optCleanString("address")
                    ?: current.siteAddress,
                siteCity = topLevelLocation?.optCleanString("city")
                    ?: packageLocation?.optCleanString("city")
                    ?: current.siteCity,
                sitePostalCode = topLevelLocation?.optCleanString("postalCode")
                    ?: packageLocation?.optCleanString("postalCode")
                    ?: current.sitePostalCode,
                sitePhone = topLevelLocation?.optCleanString("phone")
                    ?: packageLocation?.optCleanString("phone")
                    ?: current.sitePhone,
                reportEmail = reports?.optCleanString("reportEmail")
                    ?: location?.optCleanString("reportEmail")
                    ?: settings?.optCleanString("reportEmail")
                    ?: current.reportEmail,
                issueReportOptions = nextIssueReportOptions,
                issueUrgencyOptions = nextIssueUrgencyOptions,
                issuePresetUrgencies = cleanPresetMap(
                    issuePresetUrgenciesFromSync ?: current.issuePresetUrgencies,
                    nextIssueReportOptions.lines(),
                    nextIssueUrgencyOptions.lines(),
                    "Door unlocked\tHigh\nLight not working\tMedium\nDamage\tHigh\nWindow open\tMedium\nCannot access site\tMedium\nEquipment issue\tLow\nBroken NFC\tMedium",
                    issuePresetUrgenciesFromSync != null || nextIssueReportOptions.isBlank(),
                ),
                issueReportContexts = cleanPresetMap(
                    issueReportContextsFromSync ?: current.issueReportContexts,
                    nextIssueReportOptions.lines(),
                    DEFAULT_ISSUE_REPORT_CONTEXT_VALUES,
                    "Door unlocked\tON_PATROL\nLight not working\tON_PATROL\nDamage\tON_PATROL\nWindow open\tON_PATROL\nCannot access site\tOFF_PATROL\nEquipment issue\tOFF_PATROL\nBroken NFC\tON_PATROL",
                    issueReportContextsFromSync != null || nextIssueReportOptions.isBlank(),
                ),
                issueUrgencyActions = cleanActionMap(
                    settings?.optCleanString("issueUrgencyActions") ?: current.issueUrgencyActions,
                    "Low\tLog in diary\nMedium\tCall during working hours\nHigh\tCall immediately",
                ),
                configRevision = mobileConfig?.optString("configRevision").orEmpty(),
                enterprisePhoneId = phoneId ?: current.enterprisePhoneId,
                enterpriseCompanyId = incomingCompanyId ?: current.enterpriseCompanyId,
                enterpriseLocationId = location?.optCleanString("id") ?: current.enterpriseLocationId,
                enterprisePatrolPersonnelId = config.optJSONObject("patrolPersonnel")?.optCleanString("id")
                    ?: current.enterprisePatrolPersonnelId,
                enterpriseRequiresSync = isRegularPairing,
                reportEmailRelayUrl = settings?.optCleanString("reportEmailRelayUrl") ?: current.reportEmailRelayUrl,
                emailReportsPerMonth = settings?.optNullableInt("emailReportsPerMonth")?.takeIf { it >= 0 }
                    ?: current.emailReportsPerMonth,
                gpsSampleIntervalSeconds = settings?.optNullableInt("gpsSampleIntervalSeconds")
                    ?.coerceAtLeast(5)
                    ?: current.gpsSampleIntervalSeconds,
                patrolStartGraceMinutes = settings?.optNullableInt("patrolStartGraceMinutes")
                    ?.coerceAtLeast(0)
                    ?: current.patrolStartGraceMinutes,
                noMovementThresholdMeters = settings?.optNullableDouble("noMovementThresholdMeters")
                    ?.toFloat()
                    ?.coerceAtLeast(0f)
                    ?: current.noMovementThresholdMeters,
                noMovementWindowMinutes = settings?.optNullableInt("noMovementWindowMinutes")
                    ?.coerceAtLeast(1)
                    ?: current.noMovementWindowMinutes,
                alertsEnabled = settings?.optNullableBoolean("alertsEnabled") ?: current.alertsEnabled,
                nfcEnabled = settings?.optNullableBoolean("nfcEnabled") ?: current.nfcEnabled,
                nfcLimit = settings?.optNullableInt("nfcLimit")?.takeIf { it > 0 } ?: current.nfcLimit,
                gpsTrackingEnabled = settings?.optNullableBoolean("gpsTrackingEnabled") ?: current.gpsTrackingEnabled,
                schedulerEnabled = settings?.optNullableBoolean("schedulerEnabled") ?: current.schedulerEnabled,
                autoFullscreenMap = settings?.optNullableBoolean("autoFullscreenMap") ?: current.autoFullscreenMap,
                alarmEnabled = settings?.optNullableBoolean("alarmEnabled") ?: current.alarmEnabled,
                alarmBeforeMinutes = settings?.optNullableInt("alarmBeforeMinutes")
                    ?.coerceAtLeast(0)
                    ?: current.alarmBeforeMinutes,
                alarmBeepEnabled = settings?.optNullableBoolean("alarmBeepEnabled") ?: current.alarmBeepEnabled,
                nfcRequiredScanOrder = settings?.optNullableBoolean("nfcRequiredScanOrder") ?: current.nfcRequiredScanOrder,
                nfcScanBeepEnabled = settings?.optNullableBoolean("nfcScanBeepEnabled") ?: current.nfcScanBeepEnabled,
                nfcLocationLockEnabled = settings?.optNullableBoolean("nfcLocationLockEnabled") ?: current.nfcLocationLockEnabled,
                nfcLocationRadiusMeters = settings?.optNullableInt("nfcLocationRadiusMeters")
                    ?.coerceAtLeast(0)
                    ?: current.nfcLocationRadiusMeters,
                nfcGpsSecureScanEnabled = settings?.optNullableBoolean("nfcGpsSecureScanEnabled") ?: current.nfcGpsSecureScanEnabled,
                nfcGpsSecureScanMode = cleanNfcGpsSecureScanMode(
                    settings?.optCleanString("nfcGpsSecureScanMode") ?: current.nfcGpsSecureScanMode
                ),
                nfcUserTagSharingEnabled = settings?.optNullableBoolean("nfcUserTagSharingEnabled") ?: current.nfcUserTagSharingEnabled,
                nfcOutdoorGpsOffsetMeters = settings?.optNullableInt("nfcOutdoorGpsOffsetMeters")
                    ?.coerceAtLeast(0)
                    ?: current.nfcOutdoorGpsOffsetMeters,
                nfcIndoorGpsOffsetMeters = settings?.optNullableInt("nfcIndoorGpsOffsetMeters")
                    ?.coerceAtLeast(0)
                    ?: current.nfcIndoorGpsOffsetMeters,
                nfcMaxGpsOffsetMeters = settings?.optNullableInt("nfcMaxGpsOffsetMeters")?.takeIf { it > 0 }
                    ?: current.nfcMaxGpsOffsetMeters,
                usersLimit = settings?.optNullableInt("usersLimit")?.takeIf { it > 0 } ?: current.usersLimit,
                periodicReportsEnabled = settings?.optNullableBoolean("periodicReportsEnabled") ?: current.periodicReportsEnabled,
                periodicReportFrequency = cleanReportFrequency(
                    settings?.optCleanString("periodicReportFrequency") ?: current.periodicReportFrequency
                ),
                periodicReportDay = settings?.optNullableInt("periodicReportDay")?.coerceIn(1, 31)
                    ?: current.periodicReportDay,
                periodicReportRecipientEmail = reports?.optCleanString("reportEmail")
                    ?: settings?.optCleanString("periodicReportRecipientEmail")
                    ?: current.periodicReportRecipientEmail,
                reportEmailDeliveryMethod = cleanReportEmailDeliveryMethod(
                    settings?.optCleanString("reportEmailDeliveryMethod") ?: current.reportEmailDeliveryMethod
                ),
                gmailAccountEmail = settings?.optCleanString("gmailAccountEmail") ?: current.gmailAccountEmail,
                smtpHost = settings?.optCleanString("smtpHost") ?: current.smtpHost,
                smtpPort = settings?.optNullableInt("smtpPort")
                    ?.takeIf { value -> value in 1..65535 }
                    ?: current.smtpPort,
                smtpUsername = settings?.optCleanString("smtpUsername") ?: current.smtpUsername,
                smtpPassword = settings?.optCleanString("smtpPassword") ?: current.smtpPassword,
                smtpFromEmail = settings?.optCleanString("smtpFromEmail") ?: current.smtpFromEmail,
                periodicReportsHtml = settings?.optNullableBoolean("periodicReportsHtml") ?: current.periodicReportsHtml,
                appTheme = cleanAppTheme(
                    settings?.optCleanString("appTheme")
                        ?: settings?.optCleanString("interfaceTheme")
                        ?: settings?.optCleanString("defaultTheme")
                        ?: current.appTheme
                ),
                mapMode = cleanPatrolMapMode(settings?.optCleanString("mapMode")),
                countryCode = cleanCountryCode(
                    settings?.optCleanString("countryCode")
                        ?: company?.optCleanString("countryCode")
                        ?: current.countryCode
                ),
                // Device-specific preference is used ahead of the organization default.
                appLanguageCode = GuardTranslations.resolveLanguage(
                    deviceConfig?.optCleanString("appLanguageCode"),
                    settings?.optCleanString("appLanguageCode"),
                    company?.optCleanString("appLanguageCode"),
                    company?.optCleanString("languageCode"),
                    current.appLanguageCode,
                ),
                userLoginMethod = (settings?.optCleanString("userLoginMethod")
                    ?: company?.optCleanString("userLoginMethod"))
                    ?.let(::cleanUserLoginMethod)
                    ?.name
                    ?: current.userLoginMethod,
                sharedUserLoginNfcTagUid = settings?.optCleanString("sharedUserLoginNfcTagUid")
                    ?: company?.optCleanString("sharedUserLoginNfcTagUid")
                    ?: current.sharedUserLoginNfcTagUid,
                // A device's own user mode overrides the organization default; shared mode otherwise.
                deviceUserMode = cleanDeviceUserModeName(
                    deviceConfig?.optCleanString("userMode")
                        ?: settings?.optCleanString("deviceUserMode")
                        ?: "SHARED"
                ),
                incidentRouting = reports
                    ?.takeIf { json ->
                        json.has("incidentNotificationPolicy") || json.has("incidentRouting")
                    }
                    ?.let { json ->
                        JSONObject().apply {
                            // JSONObject.put with a null value removes the key, so a policy or
                            // routing object missing from reports is simply left out of the stored
                            // JSON.
                            put("incidentNotificationPolicy", json.optJSONObject("incidentNotificationPolicy"))
                            put("incidentRouting", json.optJSONObject("incidentRouting"))
                        }.toString()
                    }
                    .orEmpty(),
                enterpriseSyncPending = false,
                enterpriseSyncError = null,
                enterpriseSyncedAt = now,
                enterpriseApiBaseUrl = syncApiBaseUrl,
                enterpriseSyncToken = syncToken,
                updatedAtEpochMillis = now,
            )
        )
        // This repeats the country lookup stored above, so holidays are imported for the same
        // country that was saved.
        val effectiveCountryCode = cleanCountryCode(
            settings?.optCleanString("countryCode")
                ?: company?.optCleanString("countryCode")
                ?: current.countryCode
        )
        importEnterpriseHolidayCalendar(holidayCalendar, effectiveCountryCode, now)

        // Every active guard is deactivated first. Only users present in this payload come back as
        // active, and the device user is resolved afterwards against that imported set.
        guardDao.deactivateActiveGuards(now)
        val importedPatrolUsers = importEnterprisePatrolUsers(
            config.optJSONArray("patrolUsers") ?: mobileConfig?.optJSONArray("patrolUsers"),
            now = now,
        )
        resolveEnterpriseDeviceUser(deviceConfig, now)
        val originalCheckpointsArray = config.optJSONArray("checkpoints") ?: mobileConfig?.optJSONArray("checkpoints")
        val checkpointsArray: JSONArray? = if (originalCheckpointsArray != null) {
            val packageCheckpoints = mobileConfig?.optJSONArray("checkpoints")
            // associateBy keeps the last entry per normalized tag UID. Entries without a tagUid
            // all share the null key, so a checkpoint without a tagUid can pick up that entry.
            val packageCheckpointsByTagUid = (0 until (packageCheckpoints?.length() ?: 0))
                .mapNotNull { index -> packageCheckpoints?.optJSONObject(index) }
                .associateBy { result ->
                    result.optCleanString("tagUid")?.toNormalizedTagUid()
                }
            // Fill placement fields missing from a checkpoint with the package copy of the same tag.
            val mergedCheckpoints = (0 until originalCheckpointsArray.length())
                .mapNotNull { index -> originalCheckpointsArray.optJSONObject(index) }
                .map { point ->
                    JSONObject(point.toString()).apply {
                        // This runs on a copy of each checkpoint, so the incoming array is not
                        // mutated. When only the package array exists, each point is merged with
                        // itself and nothing changes.
                        val tagUid = optCleanString("tagUid")?.toNormalizedTagUid()
                        val packagePoint = packageCheckpointsByTagUid[tagUid]
                        // Only fields absent from the checkpoint are copied. Values already
                        // present are never overwritten by the package copy.
                        listOf("placementType", "floorNumber", "order").forEach { field ->
                            if (packagePoint?.has(field) == true && !has(field)) {
                                put(field, packagePoint.get(field))
                            }
                        }
                    }
                }
                .sortedBy { point -> point.optInt("order") }
            // The merged list was sorted by order. A missing or non-numeric order reads as 0, so
            // such points come first; sortedBy is stable, so ties keep their incoming order.
            JSONArray().apply {
                mergedCheckpoints.forEach { point -> put(point) }
            }
        } else null
        val mapsArray = config.optJSONArray("maps") ?: mobileConfig?.optJSONArray("maps")
        val siteMap = config.optJSONObject("siteMap") ?: mobileConfig?.optJSONObject("siteMap")
        // Checkpoints and maps are labelled with the incoming location name, then the stored site
        // name, then "Not paired".
        val locationName = location?.optCleanString("name") ?: current.siteName ?: "Not paired"
        // Synthetic checkpoints are archived before the import, so only checkpoints recreated from
        // this payload stay current.
        checkpointDao.archiveSyntheticEnterpriseCheckpoints(now)
        val importedCheckpointIds = importEnterpriseCheckpoints(
            checkpointsArray,
            locationName,
            now,
        )
        // Maps are resolved against the merged checkpoints and the ids just imported, so this must
        // run after importEnterpriseCheckpoints.
        importEnterpriseFloorMapsAndPoints(
            mapsArray,
            siteMap,
            checkpointsArray,
            importedCheckpointIds,
            locationName,
            settings?.optCleanString("mapMode"),
            now,
        )
        // Schedules reference imported checkpoint ids, so they are imported last.
        val importedSchedulesCount = importEnterpriseSchedules(
            config.optJSONArray("schedules") ?: mobileConfig?.optJSONArray("schedules"),
            importedCheckpointIds,
            now,
        )
        // Reports counts of imported users, checkpoints and schedules together with the pairing
        // mode that was applied.
        EnterpriseMobileConfigSyncResult(
            importedPatrolUsers,
            importedCheckpointIds.size,
            importedSchedulesCount,
            isRegularPairing,
        )
    }
}
