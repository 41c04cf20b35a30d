package si.bellezo.patrola

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import si.bellezo.patrola.localization.GuardText

/** A Material 3 alert dialog whose English texts are shown in the current UI language. */
@Composable
fun ModernAlertDialog(
    onDismissRequest: () -> Unit,
    title: String,
    message: String,
    confirmText: String,
    onConfirm: () -> Unit,
    dismissText: String? = null,
    onDismiss: () -> Unit = onDismissRequest,
) {
    AlertDialog(
        onDismissRequest = onDismissRequest,
        title = { GuardText(title) },
        text = { GuardText(message) },
        confirmButton = { TextButton(onClick = onConfirm) { GuardText(confirmText) } },
        dismissButton = dismissText?.let { text -> { TextButton(onClick = onDismiss) { GuardText(text) } } },
    )
}
