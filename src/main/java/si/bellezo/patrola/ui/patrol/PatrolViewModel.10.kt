package si.bellezo.patrola.ui.patrol

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlin.ranges.coerceAtLeast
import si.bellezo.patrola.data.repository.AdvancedSettings
import si.bellezo.patrola.data.repository.PatrolRepository

class PatrolViewModel(
    private val repository: PatrolRepository,
) : ViewModel() {
    /**
     * Only this class writes the form. The UI reads it through adminUiState.
     */
    private val adminFormState = MutableStateFlow(AdminUiState())
    val adminUiState: StateFlow<AdminUiState> = adminFormState.asStateFlow()

    /**
     * Defaults come from the current state, so callers pass only the fields that changed. Every
     * edit marks the form unsaved and clears the last message.
     */
    fun updateReportEmailSetupForm(
        deliveryMethod: String = adminFormState.value.reportEmailDeliveryMethod,
        gmailAccountEmail: String = adminFormState.value.gmailAccountEmail,
        smtpHost: String = adminFormState.value.smtpHost,
        smtpPort: String = adminFormState.value.smtpPort,
        smtpUsername: String = adminFormState.value.smtpUsername,
        smtpPassword: String = adminFormState.value.smtpPassword,
        smtpFromEmail: String = adminFormState.value.smtpFromEmail,
    ) {
        adminFormState.value = adminFormState.value.copy(
            reportEmailDeliveryMethod = deliveryMethod,
            gmailAccountEmail = gmailAccountEmail,
            smtpHost = smtpHost,
            smtpPort = smtpPort,
            smtpUsername = smtpUsername,
            smtpPassword = smtpPassword,
            smtpFromEmail = smtpFromEmail,
            hasUnsavedChanges = true,
            adminMessage = null,
        )
    }

    fun updatePeriodicReportsForm(
        enabled: Boolean = adminFormState.value.periodicReportsEnabled,
        frequency: String = adminFormState.value.periodicReportFrequency,
        day: String = adminFormState.value.periodicReportDay,
        recipientEmail: String = adminFormState.value.periodicReportRecipientEmail,
        html: Boolean = adminFormState.value.periodicReportsHtml,
    ) {
        adminFormState.value = adminFormState.value.copy(
            periodicReportsEnabled = enabled,
            periodicReportFrequency = frequency,
            periodicReportDay = day,
            periodicReportRecipientEmail = recipientEmail,
            periodicReportsHtml = html,
            hasUnsavedChanges = true,
            adminMessage = null,
        )
    }

    fun updateIssueReportLists(
        issueOptions: String = adminFormState.value.issueReportOptions,
        urgencyOptions: String = adminFormState.value.issueUrgencyOptions,
        issuePresetUrgencies: String = adminFormState.value.issuePresetUrgencies,
        issueReportContexts: String = adminFormState.value.issueReportContexts,
        issueUrgencyActions: String = adminFormState.value.issueUrgencyActions,
    ) {
        // When this returns true, the lists, unsaved flag and message are left as they were.
        if (blockEnterprisePhoneSetup("Reports logs")) return
        adminFormState.value = adminFormState.value.copy(
            issueReportOptions = issueOptions,
            issueUrgencyOptions = urgencyOptions,
            issuePresetUrgencies = issuePresetUrgencies,
            issueReportContexts = issueReportContexts,
            issueUrgencyActions = issueUrgencyActions,
            hasUnsavedChanges = true,
            adminMessage = null,
        )
    }

    fun showPreviousReport() {
        // "Previous" raises the index by one. showNextReport lowers it.
        adminFormState.value = adminFormState.value.copy(
            reportSessionIndex = adminFormState.value.reportSessionIndex + 1,
            adminMessage = null,
        )
    }

    /**
     * The index never goes below 0. Calling this at 0 leaves it at 0.
     */
    fun showNextReport() {
        adminFormState.value = adminFormState.value.copy(
            reportSessionIndex = (adminFormState.value.reportSessionIndex - 1).coerceAtLeast(0),
            adminMessage = null,
        )
    }

    fun deleteSelectedReport() {
        // Without a selected report, nothing happens and no message is shown.
        val sessionId = adminUiState.value.selectedReportSessionId ?: return
        viewModelScope.launch {
            // A failed delete is reported the same way as a refused one.
            val deleted = runCatching { repository.deleteReportSession(sessionId) }.getOrDefault(false)
            // The message is set when the coroutine finishes, not when the call returns.
            adminFormState.value = adminFormState.value.copy(
                adminMessage = if (deleted) "Report deleted." else "Report could not be deleted.",
            )
        }
    }

    /**
     * This goes through the same checks, so it can quietly save nothing.
     */
    fun autoSaveAdvancedSettings() {
        persistAdvancedSettings()
    }

    fun updateAutoFullscreenMap(enabled: Boolean) {
        adminFormState.value = adminFormState.value.copy(
            autoFullscreenMap = enabled,
            hasUnsavedChanges = true,
            adminMessage = null,
        )
        // The toggle is saved at once. hasUnsavedChanges stays true because the save never resets
        // it.
        persistAdvancedSettings()
    }

    // Saves only when every numeric field parses and is in range; save errors are ignored.
    private fun persistAdvancedSettings() {
        // The form is captured before launching, so later edits don't change what this save
        // writes.
        val form = adminFormState.value
        val nfcLimit = form.nfcLimit.toIntOrNull()
        val usersLimit = form.usersLimit.toIntOrNull()
        val alarmBeforeMinutes = form.alarmBeforeMinutes.toIntOrNull()
        val periodicReportDay = form.periodicReportDay.toIntOrNull()
        val smtpPort = form.smtpPort.toIntOrNull()
        // A blank or non-numeric field such as "" or "abc" parses to null, and the whole save is
        // skipped.
        if (nfcLimit == null || usersLimit == null || alarmBeforeMinutes == null ||
            periodicReportDay == null || smtpPort == null
        ) return
        // Example: alarmBeforeMinutes "200", periodicReportDay "0" or smtpPort "0" blocks the
        // save. Day 31 and 0 minutes are accepted.
        if (nfcLimit <= 0 || usersLimit <= 0 || alarmBeforeMinutes !in 0..180 ||
            periodicReportDay !in 1..31 || smtpPort <= 0
        ) return
        viewModelScope.launch {
            runCatching {
                // Arguments are positional, so their order must match the AdvancedSettings
                // constructor exactly. The literals true, "ALL", 7, 15 and 40 are always written,
                // whatever the form holds.
                repository.updateAdvancedSettings(
                    AdvancedSettings(
                        form.companyProfileName,
                        form.companyEmail,
                        form.companyContact,
                        form.siteName,
                        form.siteAddress,
                        form.siteCity,
                        form.sitePostalCode,
                        form.sitePhone,
                        form.appMode,
                        form.appTheme,
                        form.reportEmail,
                        nfcLimit,
                        form.nfcRequiredScanOrder,
                        true,
                        "ALL",
                        form.nfcUserTagSharingEnabled,
                        7,
                        15,
                        40,
                        form.schedulerEnabled,
                        form.autoFullscreenMap,
                        form.alarmEnabled,
                        alarmBeforeMinutes,
                        form.alarmBeepEnabled,
                        usersLimit,
                        form.periodicReportsEnabled,
                        form.periodicReportFrequency,
                        periodicReportDay,
                        form.periodicReportRecipientEmail,
                        form.reportEmailDeliveryMethod,
                        form.gmailAccountEmail,
                        form.smtpHost,
                        smtpPort,
                        form.smtpUsername,
                        form.smtpPassword,
                        form.smtpFromEmail,
                        form.periodicReportsHtml,
                        form.countryCode,
                        form.appLanguageCode,
                        form.issueReportOptions,
                        form.issueUrgencyOptions,
                        form.issuePresetUrgencies,
                        form.issueReportContexts,
                        form.issueUrgencyActions,
                    )
                )
            }.getOrDefault(false)
        }
    }
}
