/*
 * Shows a floating button and a dialog that let the user finish a pending login method change
 * while no patrol is active. Three flows on PatrolViewModel drive it: the change payload as a JSON
 * object, a flag for an NFC scan in progress, and a status message. The payload's status and
 * method decide which text and controls appear. Submitting the password, plus a chosen user for
 * PERSONAL_NFC, calls prepareLoginMethodScan. cancelLoginMethodScan runs whenever the effect's
 * keys change or the prompt leaves composition.
 */
package si.bellezo.patrola

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp

import si.bellezo.patrola.localization.GuardText
import si.bellezo.patrola.ui.patrol.PatrolViewModel

@Composable
fun LoginMethodChangePrompt(
    viewModel: PatrolViewModel,
    patrolActive: Boolean
) {
    val payload by viewModel.loginMethodChange.collectAsState()
    val scanWaiting by viewModel.loginMethodScanWaiting.collectAsState()
    val message by viewModel.loginMethodChangeMessage.collectAsState()
    // A null payload renders nothing, and the change id keys all local state below, so a new
    // change starts fresh.
    val changeId = payload?.optString("id") ?: return
    // Because this is keyed only on changeId, a newly arrived change opens the dialog again even
    // if the user closed the previous one.
    var isOpen by remember(changeId) { mutableStateOf(true) }
    // Keying on isOpen as well clears the typed password each time the dialog is closed or
    // reopened.
    var password by remember(changeId, isOpen) { mutableStateOf("") }
    var selectedUserId by remember(changeId) { mutableStateOf("") }

    // This is registered before the early returns so it stays in composition while a patrol is
    // active. Changing any key disposes the old effect: closing the dialog or starting a patrol
    // cancels a waiting scan.
    DisposableEffect(changeId, isOpen, patrolActive) {
        onDispose {
            viewModel.cancelLoginMethodScan()
        }
    }

    if (patrolActive) return
    // Re-reading the payload into a non-null local gives the smart cast the JSON reads below need.
    val change = payload ?: return
    val verified = change.optString("status") == "verified"
    val expired = change.optString("status") == "expired"
    // Every method other than USER_PASSWORD counts as needing a scan, including PERSONAL_NFC and
    // any unrecognised value.
    val requiresScan = change.optString("method") != "USER_PASSWORD"
    val requiresUser = change.optString("method") == "PERSONAL_NFC"

    Box(
        modifier = Modifier.fillMaxSize().padding(end = 16.dp, bottom = 96.dp),
        contentAlignment = Alignment.BottomEnd
    ) {
        Button(onClick = { isOpen = true }) {
            GuardText("Security change")
        }
    }

    // The floating button is still drawn when the dialog is closed, so the user can reopen it.
    if (!isOpen) return

    AlertDialog(
        onDismissRequest = { isOpen = false },
        confirmButton = {
            if (!verified && !expired && requiresScan) {
                // The button is enabled only when no scan is waiting, the password is not blank
                // and, for PERSONAL_NFC, a user is selected. For example, a typed password with no
                // selected user keeps it disabled. The password is cleared once the request is
                // handed to the view model.
                Button(
                    onClick = {
                        viewModel.prepareLoginMethodScan(password, selectedUserId)
                        password = ""
                    },
                    enabled = !scanWaiting &&
                        password.isNotBlank() &&
                        (!requiresUser || selectedUserId.isNotBlank())
                ) {
                    GuardText(if (scanWaiting) "Waiting for NFC..." else "Scan login NFC")
                }
            }
        },
        dismissButton = {
            TextButton(onClick = { isOpen = false }) {
                GuardText("Close")
            }
        },
        title = { GuardText("Login method change") },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Expired is checked first, so a change that is both verified and expired shows
                // the expiry text.
                GuardText(
                    if (expired) {
                        "Login change expired. Request a new change on the web. Your current login method remains active."
                    } else if (!requiresScan) {
                        "Login change is ready. Waiting for activation on the web. No NFC scan is required."
                    } else if (verified) {
                        "NFC verified. Waiting for activation on the web."
                    } else {
                        "Scan the required login NFC tags. Your current login method remains active until the web administrator activates the change."
                    }
                )
                if (requiresScan && !expired) {
                    GuardText("The NFC request expires 1 hour after it is created. Scan and activate it before then.")
                }
                if (!verified && !expired && requiresScan) {
                    OutlinedTextField(
                        value = password,
                        onValueChange = { password = it },
                        enabled = !scanWaiting,
                        label = { GuardText("Password") },
                        visualTransformation = PasswordVisualTransformation(),
                        singleLine = true
                    )

                    if (requiresUser) {
                        val users = change.optJSONArray("users")
                        val captures = change.optJSONObject("captures")
                        // A missing users array yields zero rows, and entries that are not JSON
                        // objects are skipped.
                        for (index in 0 until (users?.length() ?: 0)) {
                            val user = users?.optJSONObject(index) ?: continue
                            val userId = user.optString("id")
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                RadioButton(
                                    selected = selectedUserId == userId,
                                    onClick = { selectedUserId = userId },
                                    enabled = !scanWaiting
                                )
                                Text(user.optString("name"), modifier = Modifier.weight(1f))
                                // A user is marked verified when their id appears as a key in the
                                // captures object.
                                if (captures?.has(userId) == true) {
                                    GuardText("Verified")
                                }
                            }
                        }
                    }
                }

                // The view model's message is hidden once the change has expired.
                if (!expired) {
                    message?.let { GuardText(it) }
                }
            }
        }
    )
}
