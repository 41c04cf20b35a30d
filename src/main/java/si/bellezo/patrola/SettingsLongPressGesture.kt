/*
 * Watches the first down pointer for three seconds, even if that down was already consumed. It
 * listens at the Initial pass, so it sees events before child handlers do.
 */
package si.bellezo.patrola

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputChange

// Invokes the callback only if the first pointer is still held after the timeout.
suspend fun AwaitPointerEventScope.awaitSettingsLongPress(onSettingsLongPress: () -> Unit) {
    val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
    val releasedBeforeHold = withTimeoutOrNull(3_000) {
        while (true) {
            val event = awaitPointerEvent(pass = PointerEventPass.Initial)
            val tracked = event.changes.firstOrNull { it.id == down.id }
            // A release, or the pointer vanishing from the event, ends the wait with true.
            if (tracked?.pressed != true) return@withTimeoutOrNull true
        }
    }
    // Null means the timeout fired while the pointer was still pressed.
    if (releasedBeforeHold == null) {
        onSettingsLongPress()
    }
}
