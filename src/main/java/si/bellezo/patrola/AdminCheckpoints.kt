/*
 * Shows the admin NFC checkpoint screen. Either a step wizard for adding or editing a checkpoint
 * is displayed, or an add button and a reorderable checkpoint list, depending on a local adding
 * flag and state.checkpointEditorVisible. View model calls are wrapped in action objects
 * remembered per view model, so their identity stays stable across recompositions. The list keeps
 * its own order of ids while a card is dragged, sends the final index to the view model only when
 * the drag ends, and resets from the incoming list on cancel or when new data arrives. Card
 * actions that change a tag first go through one pending confirmation dialog.
 */
package si.bellezo.patrola

import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt
import kotlinx.coroutines.launch
import si.bellezo.patrola.data.local.NfcPlacementType
import si.bellezo.patrola.data.repository.GpsLocationSample
import si.bellezo.patrola.data.repository.positionDistanceMeters
import si.bellezo.patrola.localization.GuardDataText
import si.bellezo.patrola.localization.GuardText
import si.bellezo.patrola.ui.patrol.AdminCheckpointUiModel
import si.bellezo.patrola.ui.patrol.AdminUiState
import si.bellezo.patrola.ui.patrol.CheckpointWizardStep
import si.bellezo.patrola.ui.patrol.PatrolViewModel
import si.bellezo.patrola.ui.patrol.nfcCardDropTarget

/**
 * The NFC tab: the checkpoint list (hold a card to edit it, drag it to reorder) and the add/edit
 * wizard DETAILS → SCAN → REVIEW → SAVED. The tag comes from an NFC intent (MainActivity hands it
 * to the view model), the GPS fix from the activity's checkpoint GPS capture.
 */
@Composable
internal fun AdminCheckpointsTab(
    viewModel: PatrolViewModel,
    state: AdminUiState,
    capture: CheckpointGpsCaptureUiState,
    pendingWeakSample: GpsLocationSample?,
    nfcEnabled: Boolean,
    onSelectPlacement: (NfcPlacementType) -> Unit,
    onConfirmWeakGps: () -> Unit,
    onDiscardWeakGps: () -> Unit,
    onCancelCheckpointEdit: () -> Unit,
) {
    // Remembered per view model: recompositions reuse the same action, and a new view model builds
    // a new one.
    val setStep = remember(viewModel) { SetCheckpointWizardStepAction(viewModel) }
    // Keyed on the view model, so the effect restarts only when the view model changes.
    // NfcSettingsTabDisposableEffect supplies the effect's result, including what runs on dispose.
    DisposableEffect(viewModel) { NfcSettingsTabDisposableEffect(onDiscardWeakGps, setStep) }
    // Plain remember, so this flag is lost on configuration change. The wizard then stays open
    // only if state.checkpointEditorVisible is still true.
    var adding by remember { mutableStateOf(false) }
    // Only a warning: the wizard or the list below still renders.
    if (!nfcEnabled) GuardText("NFC is turned off on this device. Turn on NFC before scanning checkpoints.")
    // The wizard opens for a local add or for an edit that the state marks visible.
    if (adding || state.checkpointEditorVisible) {
        // Both callbacks cancel the current edit first. "Add another" then keeps the wizard open
        // by setting adding, while close clears it.
        CheckpointWizard(
            viewModel, state, capture, onSelectPlacement, setStep,
            onAnother = { onCancelCheckpointEdit(); adding = true },
            onClose = { onCancelCheckpointEdit(); adding = false },
        )
    } else {
        Button(onClick = { adding = true }) { GuardText("Add checkpoint") }
        CheckpointList(viewModel, state.checkpoints)
    }
    // The dialog shows while a weak GPS sample is pending. A null accuracy prints "?", and 23.6 m
    // rounds to "24 m".
    pendingWeakSample?.let { sample ->
        ModernAlertDialog(
            onDismissRequest = onDiscardWeakGps,
            title = "GPS signal bad",
            message = "Best GPS precision is ${sample.accuracyMeters?.roundToInt() ?: "?"} m. Save this position anyway?",
            confirmText = "Use this position",
            onConfirm = onConfirmWeakGps,
            dismissText = "Cancel",
        )
    }
}

/**
 * Draws the step named by state.checkpointWizardStep, and each form edit sends the full current
 * checkpoint fields through updateForm.
 */
@Composable
private fun CheckpointWizard(
    viewModel: PatrolViewModel,
    state: AdminUiState,
    capture: CheckpointGpsCaptureUiState,
    onSelectPlacement: (NfcPlacementType) -> Unit,
    setStep: (CheckpointWizardStep) -> Unit,
    onAnother: () -> Unit,
    onClose: () -> Unit,
) {
    val updateForm = remember(viewModel) { UpdateCheckpointFormAction(viewModel) }
    val requestScan = remember(viewModel) { RequestCheckpointNfcScanAction(viewModel) }
    val selectPlacement = remember(viewModel) { SelectCheckpointPlacementAction(viewModel) }
    val addCheckpoint = remember(viewModel) { AddCheckpointAction(viewModel) }
    // Called with latitude then longitude when a typed map position is saved in REVIEW.
    val draftPosition = LocalCheckpointDraftPosition.current
    // A new checkpoint belongs to the site of Site Details.
    val location = state.checkpointLocation.ifBlank { state.siteName }
    // Always resends tagUid, location and placementType from state. Only name, floor and
    // description come from the caller, so each field handler passes the other two current values.
    val update = { name: String, floor: String, description: String ->
        updateForm(state.tagUid, name, location, state.placementType, floor, description)
    }
    val step = state.checkpointWizardStep
    GuardText(
        if (state.editingCheckpointId == null) "Add Patrol NFC checkpoint" else "Edit Patrol NFC checkpoint",
        style = MaterialTheme.typography.titleMedium,
    )
    // The step bar lists only three steps, so no label is highlighted at SAVED.
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        listOf(CheckpointWizardStep.DETAILS to "Details", CheckpointWizardStep.SCAN to "NFC and GPS", CheckpointWizardStep.REVIEW to "Review")
            .forEach { (value, label) -> GuardText(label, color = if (value == step) MaterialTheme.colorScheme.primary else Color.Unspecified) }
    }
    when (step) {
        // The floor is not edited here. Its field appears in SCAN once an indoor placement is
        // chosen.
        CheckpointWizardStep.DETAILS -> {
            GuardText("Name the checkpoint and choose where it is installed.")
            AdminField("Name*", state.checkpointName) { update(it, state.floorNumber, state.checkpointDescription) }
            GuardText("Site from Site Details*", style = MaterialTheme.typography.labelMedium)
            GuardDataText(location.ifBlank { "Not set" })
            AdminField("Description", state.checkpointDescription) { update(state.checkpointName, state.floorNumber, it) }
            // Moving on to SCAN does not require a name at this point.
            Button(onClick = { setStep(CheckpointWizardStep.SCAN) }) { GuardText("Continue to NFC scan") }
        }
        CheckpointWizardStep.SCAN -> {
            // The order of the branches matters: a pending scan wins over an existing tag, so
            // "Scan again" shows the waiting text instead of the old UID.
            when {
                state.waitingForCheckpointNfcScan -> {
                    GuardText("Hold the phone against the NFC tag.")
                    GuardText("Waiting for checkpoint...")
                }
                state.tagUid.isBlank() -> {
                    GuardText("Ready to scan NFC")
                    Button(onClick = requestScan) { GuardText("Scan Checkpoint") }
                }
                else -> {
                    GuardText("NFC tag captured", style = MaterialTheme.typography.titleSmall)
                    GuardText("ID tag*", style = MaterialTheme.typography.labelMedium)
                    Text(state.tagUid)
                    TextButton(onClick = requestScan) { GuardText("Scan again") }
                }
            }
            // GPS and placement controls appear only after a tag is captured and no scan is
            // pending.
            if (state.tagUid.isNotBlank() && !state.waitingForCheckpointNfcScan) {
                GuardText("GPS accuracy", style = MaterialTheme.typography.labelMedium)
                GuardText(capture.currentAccuracyLabel)
                // The best sample's accuracy is shown only when both the sample and its accuracy
                // are present.
                capture.bestSample?.accuracyMeters?.let { GuardText("GPS available ±${it.roundToInt()} m") }
                GuardText("Keep location turned on while scanning NFC.")
                GuardText("Choose Indoor or Outdoor to complete this NFC checkpoint.")
                listOf(NfcPlacementType.INDOOR to "Indoor", NfcPlacementType.OUTDOOR to "Outdoor").forEach { (type, label) ->
                    // The GPS fix goes with the placement; without one the placement is chosen alone.
                    AdminChoice(label, state.placementTypeSelected && state.placementType == type) {
                        if (capture.bestSample != null) onSelectPlacement(type) else selectPlacement(type)
                    }
                }
                // The floor field appears only after Indoor is explicitly selected.
                if (state.placementTypeSelected && state.placementType == NfcPlacementType.INDOOR) {
                    // The -10 to 50 range appears only in the label.
                    AdminField("Indoor level/floor (-10 to 50)*", state.floorNumber, number = true) {
                        update(state.checkpointName, it, state.checkpointDescription)
                    }
                }
                if (state.checkpointGpsLatitude != null) GuardText("Checkpoint GPS set.")
                // Reaching REVIEW does not require a placement or a GPS fix.
                Button(onClick = { setStep(CheckpointWizardStep.REVIEW) }) { GuardText("Review checkpoint") }
            }
        }
        CheckpointWizardStep.REVIEW -> {
            GuardText("Check the details before saving.")
            Text(state.checkpointName, style = MaterialTheme.typography.titleSmall)
            Text(location)
            // Any placement other than INDOOR, including one never chosen, reads "Outdoor".
            GuardText(if (state.placementType == NfcPlacementType.INDOOR) "Indoor" else "Outdoor")
            if (state.placementType == NfcPlacementType.INDOOR) GuardText("Floor: ${state.floorNumber}")
            // Copying into locals lets the null check below smart-cast both values.
            val latitude = state.checkpointGpsLatitude
            val longitude = state.checkpointGpsLongitude
            if (latitude != null && longitude != null) {
                GuardText(state.checkpointGpsAccuracyMeters?.let { "GPS available ±${it.roundToInt()} m" } ?: "GPS available")
                GuardText("Captured GPS (unchanged)", style = MaterialTheme.typography.labelMedium)
                Text("$latitude, $longitude")
                // The map's crosshair position, typed as "latitude, longitude".
                var position by remember(latitude, longitude) {
                    mutableStateOf(state.checkpointCorrectedPosition?.let { "${it.first}, ${it.second}" } ?: "$latitude, $longitude")
                }
                AdminField("Selected NFC position at map centre", position) { position = it }
                // The text is split on commas, trimmed, and non-numbers are dropped. Exactly two
                // numbers are required: "10.5, 20.25" calls draftPosition(10.5, 20.25), while
                // decimal commas such as "10,5, 20,25" yield four numbers and nothing is saved.
                Button(onClick = {
                    val parts = position.split(",").mapNotNull { it.trim().toDoubleOrNull() }
                    if (parts.size == 2) draftPosition(parts[0], parts[1])
                }) { GuardText("Save position") }
                // Shows the rounded metres between the captured fix and the corrected position.
                state.checkpointCorrectedPosition?.let { (correctedLatitude, correctedLongitude) ->
                    GuardText("Offset from GPS: ${positionDistanceMeters(latitude, longitude, correctedLatitude, correctedLongitude).roundToInt()} m")
                }
            } else {
                // Saving is still allowed without GPS. The message only warns about the outdoor
                // map.
                GuardText("No GPS position was saved. This checkpoint cannot be shown on the outdoor map.")
            }
            // Disabled while a save is running, so a second tap cannot submit twice.
            Button(onClick = addCheckpoint, enabled = !state.checkpointSaving) {
                GuardText(if (state.checkpointSaving) "Saving checkpoint..." else "Confirm and save")
            }
        }
        // SAVED offers its own Done and Add another, which is why the shared Cancel below is
        // hidden here.
        CheckpointWizardStep.SAVED -> {
            GuardText("Checkpoint saved", style = MaterialTheme.typography.titleSmall)
            GuardText("Saved on this phone.")
            Button(onClick = onAnother) { GuardText("Add another checkpoint") }
            Button(onClick = onClose) { GuardText("Done") }
        }
    }
    // Cancel uses the same close path as Done.
    if (step != CheckpointWizardStep.SAVED) TextButton(onClick = onClose) { GuardText("Cancel") }
}

/** A held card opens for editing (reorderNfcCardAfterDelay); a held and dragged card moves in the scan order. */
@Composable
private fun CheckpointList(viewModel: PatrolViewModel, checkpoints: List<AdminCheckpointUiModel>) {
    // Each action is remembered per view model, like the wizard's actions.
    val editCheckpoint = remember(viewModel) { EditCheckpointAction(viewModel) }
    val moveCheckpoint = remember(viewModel) { MoveCheckpointToIndexAction(viewModel) }
    val deleteCheckpoint = remember(viewModel) { DeleteCheckpointAction(viewModel) }
    val markBroken = remember(viewModel) { MarkCheckpointBrokenAction(viewModel) }
    val replaceCheckpoint = remember(viewModel) { ReplaceCheckpointAction(viewModel) }
    // Local display order of ids. Dragging rewrites it directly, and the view model is told only
    // on drop.
    val order = remember { mutableStateOf(checkpoints.map { it.id }) }
    // Runs whenever the checkpoints list changes, replacing the local order with the incoming one,
    // even during a drag.
    LaunchedEffect(checkpoints) { order.value = checkpoints.map { it.id } }
    // draggedId is the card being dragged, or null when none is. moved records whether any drag
    // motion happened since the long press. Both are shared with reorderNfcCardAfterDelay and
    // onDragEnd.
    val draggedId = remember { mutableStateOf<Long?>(null) }
    val moved = remember { mutableStateOf(false) }
    // Maps id to (top y in parent, height), filled on layout. It is a plain map, so updates do not
    // trigger recomposition. nfcCardDropTarget reads it to find where the dragged centre lands.
    val bounds = remember { mutableMapOf<Long, Pair<Float, Float>>() }
    // The drag callbacks and the delayed coroutine outlive recompositions, so they read the newest
    // list and edit callback through these holders rather than captured values.
    val currentCheckpoints = rememberUpdatedState(checkpoints)
    val currentOnEdit = rememberUpdatedState<(Long) -> Unit>(editCheckpoint)
    // The pointer's y in parent coordinates. A card with top 200 touched at offset 30 starts at
    // 230, and dragging down 50 moves it to 280.
    var dragCenter by remember { mutableFloatStateOf(0f) }
    // Coroutines launched here are cancelled when the list leaves composition.
    val scope = rememberCoroutineScope()
    // A card action waiting for its confirmation.
    var confirm by remember { mutableStateOf<CardConfirmation?>(null) }

    GuardText("NFC list", style = MaterialTheme.typography.titleMedium)
    GuardText("Hold a card and drag to change the order.")
    if (checkpoints.isEmpty()) GuardText("No Patrol NFC checkpoints configured yet.")
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Cards render in local order. Ids that are no longer in checkpoints are skipped, and new
        // checkpoints appear once the effect above resyncs the order.
        order.value.mapNotNull { id -> checkpoints.firstOrNull { it.id == id } }.forEach { checkpoint ->
            key(checkpoint.id) {
                Card(
                    Modifier.fillMaxWidth()
                        .onGloballyPositioned { bounds[checkpoint.id] = it.positionInParent().y to it.size.height.toFloat() }
                        .pointerInput(checkpoint.id) {
                            // Starting a drag marks this card and launches
                            // reorderNfcCardAfterDelay. Each drag step moves the card when
                            // nfcCardDropTarget returns a non-negative index different from its
                            // current one. On end, moveCheckpoint is called only if this card was
                            // dragged and actually moved, with its final index. On cancel, the
                            // order reverts to the latest checkpoints.
                            detectDragGesturesAfterLongPress(
                                onDragStart = { offset ->
                                    draggedId.value = checkpoint.id
                                    moved.value = false
                                    dragCenter = (bounds[checkpoint.id]?.first ?: 0f) + offset.y
                                    scope.launch { reorderNfcCardAfterDelay(checkpoint.id, draggedId, moved, currentCheckpoints, order, currentOnEdit) }
                                },
                                onDrag = { change, amount ->
                                    change.consume()
                                    moved.value = true
                                    dragCenter += amount.y
                                    val from = order.value.indexOf(checkpoint.id)
                                    val target = nfcCardDropTarget(order.value, checkpoint.id, dragCenter, bounds)
                                    if (target >= 0 && target != from) {
                                        // removeAt runs before the insert. From order [A, B, C],
                                        // moving A (from 0) to target 2 gives [B, C] and then [B,
                                        // C, A].
                                        order.value = order.value.toMutableList().apply { add(target, removeAt(from)) }
                                    }
                                },
                                onDragEnd = {
                                    if (draggedId.value == checkpoint.id && moved.value) moveCheckpoint(checkpoint.id, order.value.indexOf(checkpoint.id))
                                    draggedId.value = null
                                },
                                onDragCancel = {
                                    draggedId.value = null
                                    order.value = currentCheckpoints.value.map { it.id }
                                },
                            )
                        },
                ) {
                    Column(Modifier.padding(12.dp)) {
                        Text(checkpoint.name, style = MaterialTheme.typography.titleSmall)
                        GuardText(checkpoint.placement)
                        GuardText(checkpoint.gpsLabel)
                        GuardText(checkpoint.orderLabel)
                        GuardText(checkpoint.syncStatusLabel)
                        // Damage status takes precedence over web confirmation, and any other case
                        // falls back to pending.
                        GuardText(
                            when {
                                checkpoint.damageProposed || checkpoint.broken -> "Damage reported. Waiting for web approval."
                                checkpoint.confirmedOnWeb -> "Confirmed on web. Phone editing is locked."
                                else -> "Pending web confirmation. Hold to edit or drag to change its order."
                            },
                            style = MaterialTheme.typography.bodySmall,
                        )
                        Row {
                            // Scanning goes straight to the view model with the card's id and
                            // location, without confirmation.
                            TextButton(onClick = { viewModel.requestEnterpriseCheckpointNfcPairing(checkpoint.id, checkpoint.location) }) {
                                GuardText("Scan Checkpoint")
                            }
                            // Each of these actions only stages a confirmation. The view model is
                            // called when the dialog is confirmed.
                            TextButton(onClick = {
                                confirm = CardConfirmation("Replace NFC", "Are you sure you want to replace this NFC tag?", "Confirm", { replaceCheckpoint(checkpoint.id) })
                            }) { GuardText("Replace NFC") }
                        }
                        Row {
                            // markBroken's second argument is false for "not working" and true for
                            // "missing". Both use the same title.
                            TextButton(onClick = {
                                confirm = CardConfirmation("Mark NFC not working", "Are you sure you want to report this NFC tag as not working?", "Confirm", { markBroken(checkpoint.id, false) })
                            }) { GuardText("Not working") }
                            TextButton(onClick = {
                                confirm = CardConfirmation("Mark NFC not working", "Are you sure you want to report this NFC tag as missing?", "Confirm", { markBroken(checkpoint.id, true) })
                            }) { GuardText("Missing") }
                            // Delete uses its own confirm label.
                            TextButton(onClick = {
                                confirm = CardConfirmation("Delete patrol checkpoint?", "Are you sure you want to delete this patrol NFC checkpoint?", "Delete", { deleteCheckpoint(checkpoint.id) })
                            }) { GuardText("Delete") }
                        }
                    }
                }
            }
        }
    }
    // Only one confirmation can be pending, and a newer one replaces it. Confirming clears it
    // before running the action.
    confirm?.let { (title, message, confirmText, action) ->
        ModernAlertDialog(
            onDismissRequest = { confirm = null },
            title = title,
            message = message,
            confirmText = confirmText,
            onConfirm = { confirm = null; action() },
            dismissText = "Cancel",
        )
    }
}

/**
 * Being a data class gives the destructuring used by the dialog above.
 */
private data class CardConfirmation(val title: String, val message: String, val confirmText: String, val action: () -> Unit)
