package si.bellezo.patrola

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.delay
import si.bellezo.patrola.ui.patrol.AdminCheckpointUiModel

// A card held without being moved ends the drag, resets the order and opens the card for editing.
suspend fun reorderNfcCardAfterDelay(
    id: Long,
    draggedId: MutableState<Long?>,
    moved: MutableState<Boolean>,
    currentCheckpoints: State<List<AdminCheckpointUiModel>>,
    order: MutableState<List<Long>>,
    currentOnEdit: State<(Long) -> Unit>,
) {
    // A card must be held for 500 ms before it opens for editing.
    delay(500)
    // Skipped if another card is now dragged, the drag ended, or the card moved.
    if (draggedId.value == id && !moved.value) {
        draggedId.value = null
        val checkpoints = currentCheckpoints.value
        // Restores the checkpoint list order, dropping any partial drag order.
        order.value = checkpoints.map { it.id }
        currentOnEdit.value(id)
    }
}
