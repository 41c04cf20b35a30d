/*
 * Draws the admin "Advanced" tab from a single AdminUiState and sends every edit back to
 * PatrolViewModel, whose new state then recomposes the tab. Text fields and choices call
 * update…Form methods with only the changed value, and nothing is stored until a button calls a
 * save, sync, delete, add or pair method. Read-only rows render state values directly. AdminSwitch
 * is the row helper behind the on/off settings.
 */
package si.bellezo.patrola

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import si.bellezo.patrola.localization.GuardDataText
import si.bellezo.patrola.localization.GuardText
import si.bellezo.patrola.ui.patrol.AdminUiState
import si.bellezo.patrola.ui.patrol.PatrolViewModel

/**
 * "Advanced": site details, admin password, country/language/holidays, limits, incident setup,
 * patrol and login logs, periodic e-mail reports, site maps and the pairing form. What the
 * mobile config sets is shown read-only; editing it gets the view model's web-managed message.
 */
@Composable
internal fun AdminAdvancedTab(viewModel: PatrolViewModel, state: AdminUiState) {
    GuardText("Advanced settings", style = MaterialTheme.typography.titleMedium)
    GuardText("Device, localization, patrol logs, and limits")

    AdminSection("Site Details")
    GuardText("Site data is read-only on the phone and is edited from the web interface.")
    // Label/value pairs rendered as read-only rows. ifBlank also treats whitespace-only values as
    // unset, so they show "Not set".
    listOf(
        "Site name *" to state.siteName, "Address" to state.siteAddress, "Postal code" to state.sitePostalCode,
        "City" to state.siteCity, "Email address (reports) *" to state.reportEmail, "Site phone" to state.sitePhone,
        "Contact person" to state.companyContact,
    ).forEach { (label, value) ->
        Row {
            GuardText(label, Modifier.weight(1f), style = MaterialTheme.typography.labelMedium)
            GuardDataText(value.ifBlank { "Not set" })
        }
    }

    AdminSection("Admin password")
    GuardText("Admin login password")
    // Each field passes only its own value by name and leaves the other parameter to the method.
    AdminField("Password*", state.settingsPassword, password = true) { viewModel.updateSettingsPasswordForm(password = it) }
    AdminField("Confirm Password*", state.settingsPasswordConfirmation, password = true) { viewModel.updateSettingsPasswordForm(confirmation = it) }
    // The two password fields are only form state until this button calls saveSettingsPassword.
    Button(onClick = viewModel::saveSettingsPassword) { GuardText("Save admin password") }

    AdminSection("Country and app language")
    GuardText("Country, language, and holiday calendar are synced from the web interface.")
    // Looks up the display name by code and falls back to the raw code. For example, code "XX"
    // with no matching entry shows "Selected country: XX (XX)".
    val country = state.holidayCountries.firstOrNull { it.countryCode == state.countryCode }?.name ?: state.countryCode
    GuardText("Selected country: $country (${state.countryCode})")
    // Same lookup for the language: an unknown code is shown as the code itself.
    val language = state.translatedLanguages.firstOrNull { it.code == state.appLanguageCode }?.name ?: state.appLanguageCode
    GuardText("Selected language: $language (web synced)")
    // One choice per translated language. The selected choice is the one whose code equals
    // appLanguageCode, and tapping a choice sends its code.
    state.translatedLanguages.forEach { AdminChoice(it.name, it.code == state.appLanguageCode) { viewModel.updateAppLanguageCode(it.code) } }
    GuardText(state.holidaySyncLabel)
    // Each holiday is printed with plain Text as "date name".
    state.holidayDates.forEach { Text("${it.date} ${it.name}") }
    // Holiday data changes here only when syncHolidays is called.
    TextButton(onClick = viewModel::syncHolidays) { GuardText("Sync") }

    AdminSection("Device and login")
    // Numeric fields carry the state's text value, and each keystroke goes to
    // updateAdvancedSettingsForm.
    AdminField("NFC limit", state.nfcLimit, number = true) { viewModel.updateAdvancedSettingsForm(nfcLimit = it) }
    AdminSwitch("Required scan order", state.nfcRequiredScanOrder) { viewModel.updateAdvancedSettingsForm(nfcRequiredScanOrder = it) }
    AdminSwitch("NFC scan beep", state.nfcScanBeepEnabled) { viewModel.updateAdvancedSettingsForm(nfcScanBeepEnabled = it) }
    GuardText("GPS Secure NFC", style = MaterialTheme.typography.labelMedium)
    // Exact string match against three fixed modes, so a stored value outside the list leaves no
    // choice highlighted.
    listOf("ALL", "OUTDOOR", "OFF").forEach { mode ->
        AdminChoice(mode, state.nfcGpsSecureScanMode == mode) { viewModel.updateAdvancedSettingsForm(nfcGpsSecureScanMode = mode) }
    }
    // Both placements show the same four profiles. Each pair holds the placement label and its
    // currently selected profile.
    listOf("Outdoor" to state.nfcOutdoorGpsProfile, "Indoor" to state.nfcIndoorGpsProfile).forEach { (placement, selected) ->
        GuardText(placement, style = MaterialTheme.typography.labelMedium)
        listOf("OFF", "LOW", "MEDIUM", "HIGH").forEach { profile ->
            AdminChoice(profile, selected == profile) {
                // The branch tests the display label, so the label "Outdoor" here must match the
                // one in the list above, or outdoor taps would update the indoor profile.
                if (placement == "Outdoor") viewModel.updateAdvancedSettingsForm(nfcOutdoorGpsProfile = profile)
                else viewModel.updateAdvancedSettingsForm(nfcIndoorGpsProfile = profile)
            }
        }
    }
    AdminField("Users limit", state.usersLimit, number = true) { viewModel.updateAdvancedSettingsForm(usersLimit = it) }
    AdminSection("Scheduler reminder")
    AdminSwitch("Scheduler alarm", state.alarmEnabled) { viewModel.updateAdvancedSettingsForm(alarmEnabled = it) }
    AdminField("Minutes before patrol", state.alarmBeforeMinutes, number = true) { viewModel.updateAdvancedSettingsForm(alarmBeforeMinutes = it) }
    // The 0–180 range appears only in this text. Nothing in this composable checks it.
    GuardText("0–180 minutes. Sound is selected in each patrol user's settings.")

    // Periodic report fields go to updatePeriodicReportsForm, and each call names only the field
    // that changed.
    AdminSwitch("Periodic reports", state.periodicReportsEnabled) { viewModel.updatePeriodicReportsForm(enabled = it) }
    AdminField("Email", state.periodicReportRecipientEmail) { viewModel.updatePeriodicReportsForm(recipientEmail = it) }
    // Frequencies are fixed strings compared with periodicReportFrequency.
    listOf("DAILY", "WEEKLY", "MONTHLY").forEach { frequency ->
        AdminChoice(frequency, state.periodicReportFrequency == frequency) { viewModel.updatePeriodicReportsForm(frequency = frequency) }
    }
    AdminField("Day", state.periodicReportDay, number = true) { viewModel.updatePeriodicReportsForm(day = it) }
    // SMTP fields use a separate updater, updateReportEmailSetupForm.
    AdminField("SMTP host", state.smtpHost) { viewModel.updateReportEmailSetupForm(smtpHost = it) }
    AdminField("SMTP port", state.smtpPort, number = true) { viewModel.updateReportEmailSetupForm(smtpPort = it) }
    AdminField("SMTP username", state.smtpUsername) { viewModel.updateReportEmailSetupForm(smtpUsername = it) }
    AdminField("SMTP password", state.smtpPassword, password = true) { viewModel.updateReportEmailSetupForm(smtpPassword = it) }
    AdminField("SMTP from email", state.smtpFromEmail) { viewModel.updateReportEmailSetupForm(smtpFromEmail = it) }
    // One save for the whole form: limits, reminder and reports.
    Button(onClick = viewModel::autoSaveAdvancedSettings) { GuardText("Save") }

    AdminSection("Incident setup")
    GuardText("Incident setup is managed for the specific company in the web interface.")
    // Each line of the options text becomes its own read-only row.
    state.issueReportOptions.lines().forEach { GuardDataText(it) }
    TextButton(onClick = { viewModel.updateIssueReportLists() }) { GuardText("Manage incidents") }

    AdminSection("Patrol logs")
    Text(state.latestReportText)
    Row(verticalAlignment = Alignment.CenterVertically) {
        // reportSessionIndex is zero-based and is shown plus one, so index 0 of 3 sessions reads
        // "1 / 3". The arrows are enabled by the state's canShow flags.
        TextButton(onClick = viewModel::showPreviousReport, enabled = state.canShowPreviousReport) { GuardText("←") }
        GuardText("${state.reportSessionIndex + 1} / ${state.reportSessionCount}")
        TextButton(onClick = viewModel::showNextReport, enabled = state.canShowNextReport) { GuardText("→") }
        // Delete is enabled only when a report session is selected.
        TextButton(onClick = viewModel::deleteSelectedReport, enabled = state.selectedReportSessionId != null) { GuardText("Delete") }
    }

    AdminSection("Login logs")
    GuardText("Guard and personnel device working time")
    // The empty message sits above the loop, which then draws nothing.
    if (state.loginLogs.isEmpty()) GuardText("No guard or personnel device logins yet.")
    // One card per login log, with an "Active" line only for sessions flagged active.
    state.loginLogs.forEach { log ->
        Card(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(12.dp)) {
                Text(log.userName, style = MaterialTheme.typography.titleSmall)
                GuardText("Phone: ${log.phoneName}")
                GuardText("Site: ${log.siteLabel}")
                GuardText("${log.loginAtLabel} - ${log.logoutAtLabel} (${log.durationLabel})")
                if (log.active) GuardText("Active")
            }
        }
    }

    AdminSection("Site map")
    state.floorMaps.forEach { Text(it.name) }
    // The context serves both the map picker's content resolver and the MainActivity cast in the
    // pairing button.
    val context = LocalContext.current
    // The picker returns null when the user cancels, and then nothing happens. The MIME type from
    // the content resolver may be null and is passed on as is.
    val pickMap = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri: Uri? ->
        uri?.let { viewModel.addFloorMapFromUri(it.toString(), context.contentResolver.getType(it)) }
    }
    // The document picker offers only images and PDFs.
    Button(onClick = { pickMap.launch(arrayOf("image/*", "application/pdf")) }) { GuardText("Add") }

    AdminSection("GuardPatrola phone setup")
    // Each field sends both values, the edited one plus the other taken from current state, so the
    // form is always updated as a pair.
    AdminField("Sync API URL", state.enterpriseSyncApiBaseUrl) { viewModel.updateEnterprisePairingForm(it, state.enterprisePairingPayload) }
    AdminField("Pairing payload", state.enterprisePairingPayload) { viewModel.updateEnterprisePairingForm(state.enterpriseSyncApiBaseUrl, it) }
    // The cast requires this tab to be hosted in MainActivity. The button is disabled while
    // pairing is in progress, so a second request cannot start.
    Button(
        onClick = {
            viewModel.pairEnterprisePhoneFromPayload(state.enterprisePairingPayload, (context as MainActivity).currentPhoneIdentity("Enterprise"))
        },
        enabled = !state.enterprisePairingInProgress,
    ) { GuardText(if (state.enterprisePairingInProgress) "Connecting GuardPatrola phone..." else "CONNECT TO ORGANIZATION") }
}

/**
 * The whole row is the toggle target. The Switch has no handler of its own, so a tap anywhere on
 * the row calls onCheckedChange with the flipped value.
 */
@Composable
private fun AdminSwitch(label: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    Row(
        Modifier.fillMaxWidth().toggleable(value = checked, onValueChange = onCheckedChange),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        GuardText(label, Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = null)
    }
}
