package si.bellezo.patrola.data.repository

import kotlinx.coroutines.flow.first
import si.bellezo.patrola.data.local.AppSettingsDao
import si.bellezo.patrola.data.local.AppUserDao
import si.bellezo.patrola.data.local.AppUserRole
import si.bellezo.patrola.data.local.PatrolScheduleDao

class PatrolRepository(
    private val appUserDao: AppUserDao,
    private val patrolScheduleDao: PatrolScheduleDao,
    private val appSettingsDao: AppSettingsDao,
) {
    // Saves advanced settings and propagates company and scan-order changes to users and schedules.
    suspend fun updateAdvancedSettings(settings: AdvancedSettings): Boolean {
        // All checks run before any read or write, so a false return leaves settings, users and
        // schedules untouched. Zero is allowed for the alarm lead time and the outdoor and indoor
        // offsets, but not for the limits, the maximum offset or the port. The report day must be
        // 1 to 31.
        val validProfile = settings.nfcLimit > 0 &&
            settings.usersLimit > 0 &&
            settings.alarmBeforeMinutes >= 0 &&
            settings.nfcOutdoorGpsOffsetMeters >= 0 &&
            settings.nfcIndoorGpsOffsetMeters >= 0 &&
            settings.nfcMaxGpsOffsetMeters > 0 &&
            settings.smtpPort > 0 &&
            settings.periodicReportDay in 1..31
        if (!validProfile) return false

        // With no stored row, defaults are used, and the upsert below creates the first row.
        val current = appSettingsDao.getSettings() ?: defaultAppSettings()
        val nextAppMode = cleanAppMode(settings.appMode)
        // In enterprise mode the stored company and site details are kept as they are.
        val enterpriseManagedProfile = cleanAppMode(current.appMode) == "Enterprise" || nextAppMode == "Enterprise"
        // This is true if either the stored mode or the requested mode is Enterprise. A save that
        // switches into or out of Enterprise therefore keeps the stored company and site fields
        // and ignores the submitted ones.
        val companyName = if (enterpriseManagedProfile) current.companyName else cleanOptional(settings.companyName)
        val companyEmail = if (enterpriseManagedProfile) current.companyEmail else cleanOptional(settings.companyEmail)
        val companyContact = if (enterpriseManagedProfile) current.companyContact else cleanOptional(settings.companyContact)
        val siteName = if (enterpriseManagedProfile) current.siteName else cleanOptional(settings.siteName)
        val siteAddress = if (enterpriseManagedProfile) current.siteAddress else cleanOptional(settings.siteAddress)
        val siteCity = if (enterpriseManagedProfile) current.siteCity else cleanOptional(settings.siteCity)
        val sitePostalCode = if (enterpriseManagedProfile) current.sitePostalCode else cleanOptional(settings.sitePostalCode)
        val sitePhone = if (enterpriseManagedProfile) current.sitePhone else cleanOptional(settings.sitePhone)
        val reportEmail = if (enterpriseManagedProfile) current.reportEmail else cleanOptional(settings.reportEmail)
        // This can only be true outside enterprise mode. Because the fields are compared after
        // cleaning, whitespace-only edits that clean to the stored value do not count as a change.
        val companyProfileChanged = !enterpriseManagedProfile && (
            current.companyName != companyName ||
                current.companyEmail != companyEmail ||
                current.companyContact != companyContact ||
                current.siteName != siteName ||
                current.siteAddress != siteAddress ||
                current.siteCity != siteCity ||
                current.sitePostalCode != sitePostalCode ||
                current.sitePhone != sitePhone ||
                current.reportEmail != reportEmail
            )
        // Fields not listed keep their stored values. GPS verification is always forced on, and
        // the urgency list is always fixed, whatever the input says. The preset and context maps
        // are keyed by the same cleaned issue list that is saved, so their keys line up with the
        // saved options.
        val next = current.copy(
            appTheme = cleanAppTheme(settings.appTheme),
            appMode = nextAppMode,
            companyName = companyName,
            companyEmail = companyEmail,
            companyContact = companyContact,
            siteName = siteName,
            siteAddress = siteAddress,
            siteCity = siteCity,
            sitePostalCode = sitePostalCode,
            sitePhone = sitePhone,
            reportEmail = reportEmail,
            alarmEnabled = settings.alarmEnabled,
            alarmBeforeMinutes = settings.alarmBeforeMinutes,
            alarmBeepEnabled = settings.alarmBeepEnabled,
            schedulerEnabled = settings.schedulerEnabled,
            autoFullscreenMapEnabled = settings.autoFullscreenMap,
            nfcLimit = settings.nfcLimit,
            nfcRequiredScanOrder = settings.nfcRequiredScanOrder,
            nfcGpsVerificationEnabled = true,
            nfcGpsSecureScanMode = cleanNfcGpsSecureScanMode(settings.nfcGpsSecureScanMode),
            nfcUserTagSharingEnabled = settings.nfcUserTagSharingEnabled,
            nfcOutdoorGpsOffsetMeters = settings.nfcOutdoorGpsOffsetMeters,
            nfcIndoorGpsOffsetMeters = settings.nfcIndoorGpsOffsetMeters,
            nfcMaxGpsOffsetMeters = settings.nfcMaxGpsOffsetMeters,
            usersLimit = settings.usersLimit,
            periodicReportFrequency = cleanReportFrequency(settings.periodicReportFrequency),
            periodicReportDay = settings.periodicReportDay,
            periodicReportRecipientEmail = cleanOptional(settings.periodicReportRecipientEmail),
            reportEmailDeliveryMethod = cleanReportEmailDeliveryMethod(settings.reportEmailDeliveryMethod),
            gmailAccountEmail = cleanOptional(settings.gmailAccountEmail),
            smtpHost = cleanOptional(settings.smtpHost),
            smtpPort = settings.smtpPort,
            smtpUsername = cleanOptional(settings.smtpUsername),
            smtpPassword = cleanOptional(settings.smtpPassword),
            smtpFromEmail = cleanOptional(settings.smtpFromEmail),
            periodicReportsHtml = settings.periodicReportsHtml,
            countryCode = cleanCountryCode(settings.countryCode),
            appLanguageCode = cleanAppLanguageCode(settings.appLanguageCode),
            issueReportOptions = cleanOptions(
                settings.issueReportOptions,
                "Door unlocked\nLight not working\nDamage\nWindow open\nCannot access site\nEquipment issue\nBroken NFC",
            ),
            issueUrgencyOptions = "Low\nMedium\nHigh",
            issuePresetUrgencies = cleanPresetMap(
                rawValue = settings.issuePresetUrgencies,
                keys = cleanOptions(
                    settings.issueReportOptions,
                    "Door unlocked\nLight not working\nDamage\nWindow open\nCannot access site\nEquipment issue\nBroken NFC",
                ).lines(),
                fallbackValues = "Low\nMedium\nHigh".lines(),
                defaultRawValue = "Door unlocked\tHigh\nLight not working\tMedium\nDamage\tHigh\nWindow open\tMedium\nCannot access site\tMedium\nEquipment issue\tLow\nBroken NFC\tMedium",
            ),
            issueReportContexts = cleanPresetMap(
                rawValue = settings.issueReportContexts,
                keys = cleanOptions(
                    settings.issueReportOptions,
                    "Door unlocked\nLight not working\nDamage\nWindow open\nCannot access site\nEquipment issue\nBroken NFC",
                ).lines(),
                fallbackValues = DEFAULT_ISSUE_REPORT_CONTEXT_VALUES,
                defaultRawValue = "Door unlocked\tON_PATROL\nLight not working\tON_PATROL\nDamage\tON_PATROL\nWindow open\tON_PATROL\nCannot access site\tOFF_PATROL\nEquipment issue\tOFF_PATROL\nBroken NFC\tON_PATROL",
            ),
            issueUrgencyActions = cleanActionMap(
                settings.issueUrgencyActions,
                "Low\tLog in diary\nMedium\tCall during working hours\nHigh\tCall immediately",
            ),
            enterpriseSyncPending = current.enterpriseSyncPending || companyProfileChanged,
            enterpriseSyncReason = if (companyProfileChanged) "company_profile_changed" else current.enterpriseSyncReason,
            updatedAt = System.currentTimeMillis(),
        )
        appSettingsDao.upsertSettings(next)
        val resolvedUserCompany = toUserCompanyName(companyName)
        // This takes one snapshot of active users. Only users with the USER role are rewritten,
        // and only when their company differs, so repeated saves do not rewrite unchanged users.
        appUserDao.observeActiveUsers().first()
            .filter { it.role == AppUserRole.USER && it.company != resolvedUserCompany }
            .forEach { user ->
                appUserDao.updateUser(
                    user.copy(
                        company = resolvedUserCompany,
                        updatedAt = System.currentTimeMillis(),
                    ),
                )
            }
        // Every active schedule is rewritten on each successful save, even when allowExtraScans is
        // unchanged, so its updatedAt always moves.
        patrolScheduleDao.getActiveSchedules().forEach { schedule ->
            patrolScheduleDao.updateSchedule(
                schedule.copy(
                    allowExtraScans = settings.nfcRequiredScanOrder,
                    updatedAt = System.currentTimeMillis(),
                ),
            )
        }
        // True is returned only after the settings, user and schedule writes have all completed.
        return true
    }

}
