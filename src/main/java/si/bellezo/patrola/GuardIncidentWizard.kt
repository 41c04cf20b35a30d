/*
 * Runs a three-step incident report as one composable. The step, choices and notes are held in
 * rememberSaveable state, so they survive configuration changes, while the dialog state does not.
 * Incident types are filtered to the current context, on or off patrol, and for Broken NFC the
 * GPS-nearest of the admin state's checkpoints is suggested. The action shown and saved is the
 * urgency's predefined action or, when that is blank, the label from resolveIncidentAction over
 * the incident policy. Saving calls onSubmitReport with every choice and the current time, then
 * onClose; call and SMS go through Android intents after a confirmation dialog.
 */
package si.bellezo.patrola

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt
import si.bellezo.patrola.data.repository.positionDistanceMeters
import si.bellezo.patrola.localization.GuardDataText
import si.bellezo.patrola.localization.GuardText
import si.bellezo.patrola.localization.GuardTranslations
import si.bellezo.patrola.localization.LocalGuardLanguage
import si.bellezo.patrola.ui.patrol.AdminUiState
import si.bellezo.patrola.ui.patrol.IncidentCheckpointCandidate
import si.bellezo.patrola.ui.patrol.NfcCheckpointSuggestion
import si.bellezo.patrola.ui.patrol.PatrolRunState
import si.bellezo.patrola.ui.patrol.PatrolUiState

/**
 * The incident report in three steps: 1 the incident type; 2 the urgency, notes and, for a broken
 * NFC, the affected checkpoint (the GPS-nearest one suggested); 3 review, the action the incident
 * policy gives (call, SMS after no answer, e-mail by the server) and save.
 */
@Composable
internal fun GuardIncidentWizard(
    state: PatrolUiState,
    adminUiState: AdminUiState,
    onSubmitReport: (Long?, String, String, String, String, Double?, Double?, String, Boolean, Long) -> Unit,
    onClose: () -> Unit,
) {
    val context = LocalContext.current
    val language = LocalGuardLanguage.current
    // Only an Active run state counts as during patrol; any other state files the report as
    // OFF_PATROL.
    val duringPatrol = state.runState is PatrolRunState.Active
    val reportContext = if (duringPatrol) "ON_PATROL" else "OFF_PATROL"
    // An incident type set up for the other context is not offered.
    val options = state.issueOptions.filter { (state.issueContexts[it] ?: reportContext) == reportContext }
    // Step 1 and step 2 have their own branches, and any other value shows the review. The buttons
    // below keep step within 1..3.
    var step by rememberSaveable { mutableIntStateOf(1) }
    var issue by rememberSaveable { mutableStateOf("") }
    var urgency by rememberSaveable { mutableStateOf("") }
    var notes by rememberSaveable { mutableStateOf("") }
    var checkpointId by rememberSaveable { mutableStateOf<Long?>(null) }
    var actionTaken by rememberSaveable { mutableStateOf(false) }
    // The pending dialog and the last status line use plain remember, so unlike the form fields
    // they reset after a configuration change.
    var contactDialog by remember { mutableStateOf<String?>(null) }
    var actionStatus by remember { mutableStateOf<String?>(null) }
    // Broken NFC is matched by exact text, so only a type spelled exactly this way gets the
    // checkpoint section and the extra Next condition.
    val brokenNfc = issue == "Broken NFC"
    val candidates = adminUiState.checkpoints.map {
        IncidentCheckpointCandidate(it.id, it.name, it.gpsLatitude, it.gpsLongitude, it.floorNumber)
    }
    val latitude = state.deviceLatitude
    val longitude = state.deviceLongitude
    // The suggestion is the closest candidate among those with both coordinates: for example,
    // checkpoints 40 m and 12 m away give the 12 m one. It is null without a device fix or without
    // any positioned checkpoint.
    val suggestion = if (latitude != null && longitude != null) {
        candidates.mapNotNull { candidate ->
            val candidateLatitude = candidate.latitude ?: return@mapNotNull null
            val candidateLongitude = candidate.longitude ?: return@mapNotNull null
            NfcCheckpointSuggestion(candidate, positionDistanceMeters(latitude, longitude, candidateLatitude, candidateLongitude))
        }.minByOrNull { it.distanceMeters }
    } else {
        null
    }
    // An urgency missing from urgencyActions, including the empty starting urgency, gives an empty
    // string here. Every use below then falls back to the resolved action's label.
    val predefinedAction = state.urgencyActions[urgency].orEmpty()
    // This is recomputed on each recomposition, so changing the urgency in step 2 changes the
    // action label and the call and e-mail parts of step 3.
    val action = resolveIncidentAction(state.incidentPolicyJson, urgency, predefinedAction)
    val phone = adminUiState.sitePhone
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        GuardText(if (duringPatrol) "Incident (During Patrol)" else "Incident (Outside Patrol)", style = MaterialTheme.typography.titleLarge)
        if (latitude == null) GuardText("Incident - GPS unavailable")
        when (step) {
            1 -> {
                GuardText("1. Select incident", style = MaterialTheme.typography.titleMedium)
                GuardText("Incident type", style = MaterialTheme.typography.labelLarge)
                if (options.isEmpty()) GuardText("No incident types are configured for this site.")
                options.forEach { option ->
                    IncidentChoice(option, issue == option) {
                        // Picking a type sets the urgency to that type's preset or else the first
                        // urgency option. It also clears the checkpoint, so one chosen for Broken
                        // NFC does not carry over to another type.
                        issue = option
                        urgency = state.issuePresetUrgencies[option] ?: state.urgencyOptions.first()
                        checkpointId = null
                    }
                }
            }
            2 -> {
                GuardText(if (brokenNfc) "2. Select NFC checkpoint" else "2. Notification and notes", style = MaterialTheme.typography.titleMedium)
                if (brokenNfc) {
                    GuardText("Affected NFC checkpoint", style = MaterialTheme.typography.labelLarge)
                    // There are three cases: no checkpoints at all, checkpoints without a GPS
                    // suggestion, or the suggestion card. The manual list below appears after each
                    // of them.
                    when {
                        candidates.isEmpty() -> GuardText("No NFC checkpoints are available on this phone. Sync checkpoints before reporting Broken NFC.")
                        suggestion == null -> GuardText("GPS suggestion is unavailable. Select the affected NFC checkpoint below.")
                        else -> Card(Modifier.fillMaxWidth()) {
                            Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                                GuardText("Nearest checkpoint by GPS", style = MaterialTheme.typography.labelLarge)
                                Text(suggestion.checkpoint.name)
                                if (suggestion.checkpoint.floorNumber.isNotBlank()) GuardText("Floor: ${suggestion.checkpoint.floorNumber}")
                                GuardText("Distance: ${suggestion.distanceMeters.roundToInt()} m")
                                GuardText("Check the name and floor before confirming. GPS cannot distinguish floors.")
                                // Only sets checkpointId; the guard still presses Next, so a wrong
                                // suggestion can be replaced from the list first.
                                Button(onClick = { checkpointId = suggestion.checkpoint.id }) { GuardText("Use suggested checkpoint") }
                            }
                        }
                    }
                    GuardText("Select affected checkpoint", style = MaterialTheme.typography.labelLarge)
                    candidates.forEach { candidate -> IncidentChoice(candidate.name, checkpointId == candidate.id) { checkpointId = candidate.id } }
                    if (checkpointId != null) GuardText("This checkpoint will be linked to the incident.")
                }
                GuardText("Urgency level (predefined)", style = MaterialTheme.typography.labelLarge)
                state.urgencyOptions.forEach { option -> IncidentChoice(option, urgency == option) { urgency = option } }
                GuardText("Action to be taken (predefined)", style = MaterialTheme.typography.labelLarge)
                // Shows the predefined action if one exists, else the policy label. The same
                // expression is what the save button submits.
                GuardDataText(predefinedAction.ifBlank { action.label })
                OutlinedTextField(notes, { notes = it }, Modifier.fillMaxWidth(), label = { GuardText("Notes (optional)") })
            }
            else -> {
                GuardText("3. Review and confirm", style = MaterialTheme.typography.titleMedium)
                GuardDataText(issue, style = MaterialTheme.typography.titleMedium)
                GuardText(urgency)
                // The linked checkpoint is found again by id; with no id chosen, nothing is shown.
                candidates.firstOrNull { it.id == checkpointId }?.let { Text(it.name) }
                if (notes.isNotBlank()) Text(notes)
                GuardText(action.label, style = MaterialTheme.typography.labelLarge)
                // The call and SMS buttons appear only when the resolved action calls and a site
                // phone is set. Each button only opens its confirmation dialog.
                if (action.calls) {
                    if (phone.isBlank()) {
                        GuardText("No incident phone number is configured. Contact your administrator.")
                    } else {
                        Button(onClick = { contactDialog = "call" }) { GuardText("Call $phone") }
                        OutlinedButton(onClick = { contactDialog = "sms" }) { GuardText("No answer · send SMS") }
                    }
                }
                if (action.emails) GuardText("Email is sent by the server after the incident is synchronized.")
                actionStatus?.let { GuardText(it) }
                // toggleable makes the whole row the click target. The Checkbox's null handler
                // keeps it from handling the same click as well.
                Row(Modifier.toggleable(actionTaken) { actionTaken = it }, verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(checked = actionTaken, onCheckedChange = null)
                    GuardText("Confirm action was taken")
                }
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // On step 1 this cancels the whole wizard; on later steps it moves back one step and
            // keeps every choice.
            OutlinedButton(onClick = { if (step == 1) onClose() else step-- }) { GuardText(if (step == 1) "Cancel" else "Back") }
            if (step < 3) {
                // Next needs an incident type on every step, and on step 2 a Broken NFC report
                // also needs a checkpoint. For example, step 2 with Broken NFC and checkpointId
                // null gives false, so the button is disabled.
                Button(
                    onClick = { step++ },
                    enabled = issue.isNotBlank() && (step == 1 || !brokenNfc || checkpointId != null),
                ) { GuardText("Next") }
            } else {
                // Saves with the time of the tap and closes at once. actionTaken is passed exactly
                // as the guard ticked it.
                Button(onClick = {
                    onSubmitReport(
                        checkpointId, reportContext, issue, urgency, notes, latitude, longitude,
                        predefinedAction.ifBlank { action.label }, actionTaken, System.currentTimeMillis(),
                    )
                    onClose()
                }) { GuardText("Save incident") }
            }
        }
    }
    // The dialog sits outside the column and is driven by contactDialog. Each confirm or dismiss
    // clears it and sets the status line that step 3 shows.
    when (contactDialog) {
        "call" -> ModernAlertDialog(
            onDismissRequest = { contactDialog = null },
            title = "Call incident contact?",
            message = "Call $phone",
            confirmText = "Call",
            onConfirm = {
                contactDialog = null
                actionStatus = "Call opened"
                context.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phone")))
            },
            dismissText = "Cancel",
            onDismiss = { contactDialog = null; actionStatus = "Call cancelled" },
        )
        "sms" -> ModernAlertDialog(
            onDismissRequest = { contactDialog = null },
            title = "Send SMS after no answer?",
            message = "Patrola incident: $issue ($urgency).",
            confirmText = "Open SMS",
            onConfirm = {
                contactDialog = null
                actionStatus = "SMS opened after no answer"
                context.startActivity(
                    Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:$phone"))
                        .putExtra("sms_body", GuardTranslations.translate("Patrola incident: $issue ($urgency).", language))
                )
            },
            dismissText = "Cancel",
            onDismiss = { contactDialog = null; actionStatus = "SMS cancelled" },
        )
    }
}

@Composable
private fun IncidentChoice(label: String, selected: Boolean, onSelect: () -> Unit) {
    Row(Modifier.fillMaxWidth().selectable(selected, onClick = onSelect), verticalAlignment = Alignment.CenterVertically) {
        // The radio and the row both call onSelect, so tapping either one selects the option.
        RadioButton(selected = selected, onClick = onSelect)
        // Incident types and checkpoint names come from the organisation.
        GuardDataText(label)
    }
}
