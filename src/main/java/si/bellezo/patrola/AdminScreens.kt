/*
 * Builds the admin settings area with Compose. AdminSettingsScreen shows AdminSignIn until
 * loginUiState reports the ADMIN role, then a tab row that switches between the checkpoints,
 * users, schedule and advanced panels. The panels read AdminUiState and send edits back through
 * PatrolViewModel methods or the callbacks passed in, so state flows down and actions flow up.
 * AdminSection, AdminChoice and AdminField are small internal building blocks for headings,
 * radio-style choices and single-line text fields.
 */
package si.bellezo.patrola

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.PrimaryScrollableTabRow
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.foundation.selection.selectable
import androidx.compose.ui.unit.dp
import si.bellezo.patrola.data.local.DeviceUserMode
import si.bellezo.patrola.data.local.NfcPlacementType
import si.bellezo.patrola.data.local.UserLoginMethod
import si.bellezo.patrola.data.repository.GpsLocationSample
import si.bellezo.patrola.data.repository.PatrolScheduleKind
import si.bellezo.patrola.localization.GuardText
import si.bellezo.patrola.ui.patrol.AdminUiState
import si.bellezo.patrola.ui.patrol.LoginRole
import si.bellezo.patrola.ui.patrol.LoginUiState
import si.bellezo.patrola.ui.patrol.PatrolUiState
import si.bellezo.patrola.ui.patrol.PatrolViewModel

// The admin's screens in PatrolaApp: settings sign-in, the SettingsTab tabs and the advanced part.

/**
 * SETTINGS: the admin's sign-in (settings password) and, once signed in as ADMIN, the tabs of
 * SettingsTab and the advanced settings. [onSignIn] signs in with the login form's role and
 * password, [onClose] returns to FRONT.
 */
@Composable
internal fun AdminSettingsScreen(
    viewModel: PatrolViewModel,
    adminUiState: AdminUiState,
    loginUiState: LoginUiState,
    patrolUiState: PatrolUiState,
    checkpointGpsCaptureState: CheckpointGpsCaptureUiState,
    pendingWeakCheckpointGpsSample: GpsLocationSample?,
    nfcEnabled: Boolean,
    onSelectPlacement: (NfcPlacementType) -> Unit,
    onConfirmWeakGps: () -> Unit,
    onDiscardWeakGps: () -> Unit,
    onCancelCheckpointEdit: () -> Unit,
    onSignIn: () -> Unit,
    onSignOut: () -> Unit,
    onClose: () -> Unit,
) {
    // The role check runs on every recomposition. When signedInRole becomes ADMIN after onSignIn,
    // the same call falls through to the tabs without a separate navigation step.
    if (loginUiState.signedInRole != LoginRole.ADMIN) {
        AdminSignIn(viewModel, loginUiState, onSignIn)
        return
    }
    // null stands for the advanced part beside the three SettingsTab tabs.
    var tab by remember { mutableStateOf<SettingsTab?>(SettingsTab.NFC) }
    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                GuardText("Settings", style = MaterialTheme.typography.titleLarge)
                GuardText("Patrol NFC, Users, and Schedule", style = MaterialTheme.typography.bodySmall)
            }
            // Both callbacks run on one click, with the sign-out before the return to FRONT given
            // by onClose.
            TextButton(onClick = { onSignOut(); onClose() }) { GuardText("Sign Out") }
        }
        // Pairs each tab value with its label in screen order. A tab's position in this list is
        // its index in the tab row, so null, the advanced part, comes last at index 3.
        val tabs = listOf(SettingsTab.NFC to "Checkpoints", SettingsTab.USERS to "Users", SettingsTab.SCHEDULE to "Schedule", null to "Advanced")
        // indexOfFirst finds the current tab's position: for example, SettingsTab.USERS matches at
        // index 1 and null at index 3. Every value tab can hold appears once, as the exhaustive
        // when below confirms, so the index is never -1.
        PrimaryScrollableTabRow(selectedTabIndex = tabs.indexOfFirst { it.first == tab }, edgePadding = 0.dp) {
            tabs.forEach { (value, label) -> Tab(selected = tab == value, onClick = { tab = value }, text = { GuardText(label) }) }
        }
        // The admin message sits above whichever tab is open. It stays visible across tab switches
        // for as long as adminUiState carries it.
        adminUiState.message?.let { GuardText(it, Modifier.padding(horizontal = 16.dp, vertical = 8.dp), color = MaterialTheme.colorScheme.primary) }
        // One scrolling column hosts every panel. The tab composables emit their rows straight
        // into it, so they take no Modifier and share this column's 8 dp spacing.
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // This when has no else branch and is exhaustive over the three SettingsTab values
            // plus null. A new SettingsTab value will not compile until it gets a panel here, and
            // it also needs a pair in tabs to be reachable.
            when (tab) {
                // This is the only panel that takes the GPS capture state and the callbacks passed
                // into this screen; the other panels read adminUiState and call the view model
                // directly.
                SettingsTab.NFC -> AdminCheckpointsTab(
                    viewModel, adminUiState, checkpointGpsCaptureState, pendingWeakCheckpointGpsSample, nfcEnabled,
                    onSelectPlacement, onConfirmWeakGps, onDiscardWeakGps, onCancelCheckpointEdit,
                )
                SettingsTab.USERS -> AdminUsersTab(viewModel, adminUiState)
                SettingsTab.SCHEDULE -> AdminScheduleTab(viewModel, adminUiState)
                null -> AdminAdvancedTab(viewModel, adminUiState)
            }
        }
    }
}

/** Hold Settings, then the settings password; a wrong one shows the view model's message. */
@Composable
private fun AdminSignIn(viewModel: PatrolViewModel, loginUiState: LoginUiState, onSignIn: () -> Unit) {
    // Runs each time the sign-in form enters composition. It switches the shared login form to
    // ADMIN, so onSignIn, which signs in with the form's role, attempts an admin sign-in.
    LaunchedEffect(Unit) { viewModel.selectLoginRole(LoginRole.ADMIN) }
    // Leaving without signing in hands the login form back to the users.
    DisposableEffect(Unit) {
        // Reads the view model's current value rather than the loginUiState parameter, which is
        // the snapshot from the last composition. After a successful sign-in this form is disposed
        // while the role is already ADMIN, and the check then leaves that role in place.
        onDispose { if (viewModel.loginUiState.value.signedInRole != LoginRole.ADMIN) viewModel.selectLoginRole(LoginRole.USER) }
    }
    Column(Modifier.fillMaxSize().padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        GuardText("Settings", style = MaterialTheme.typography.headlineSmall)
        // The text lives in the view model through updateLoginPassword and loginPassword. That
        // stored value is what onSignIn submits, not local field state.
        OutlinedTextField(
            value = loginUiState.loginPassword,
            onValueChange = viewModel::updateLoginPassword,
            label = { GuardText("Setting password*") },
            visualTransformation = PasswordVisualTransformation(),
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        // The error colour here differs from the primary colour used for the admin message on the
        // tabs.
        loginUiState.message?.let { GuardText(it, color = MaterialTheme.colorScheme.error) }
        Button(onClick = onSignIn, modifier = Modifier.fillMaxWidth()) { GuardText("Sign In") }
    }
}

/** Users arrive with the mobile config: the list is read-only and edits get the web message. */
@Composable
private fun AdminUsersTab(viewModel: PatrolViewModel, state: AdminUiState) {
    GuardText("Users are managed on the web. This list is read-only.")
    // This is only a hint: the Add User button and the settings below still appear when the list
    // is empty.
    if (state.users.isEmpty()) GuardText("No synced users yet.")
    state.users.forEach { user ->
        Card(Modifier.fillMaxWidth()) {
            Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(user.name, style = MaterialTheme.typography.titleSmall)
                    Text(user.detail, style = MaterialTheme.typography.bodySmall)
                }
                // Passes only the user's id, and the view model decides how to respond.
                TextButton(onClick = { viewModel.editUser(user.id) }) { GuardText("Edit") }
            }
        }
    }
    Button(onClick = viewModel::addUser) { GuardText("Add User") }
    AdminSection("User login method")
    listOf(
        UserLoginMethod.USER_PASSWORD to "User + password",
        UserLoginMethod.PERSONAL_NFC to "Personal NFC",
        UserLoginMethod.SHARED_NFC_USER_SELECT to "Shared NFC + user selection",
    ).forEach { (method, label) -> AdminChoice(label, state.userLoginMethod == method) { viewModel.updateUserLoginMethod(method) } }
    AdminSection("Device user mode")
    // Shared mode passes null as the user, so no single user is tied to the device.
    AdminChoice("Shared device", state.deviceUserMode == DeviceUserMode.SHARED) { viewModel.updateDeviceUserMode(DeviceUserMode.SHARED, null) }
    AdminChoice("Personal device", state.deviceUserMode == DeviceUserMode.PERSONAL) {
        // Keeps the personal user already chosen, otherwise the first listed user. With no users
        // and no earlier choice, both are null and the view model receives null.
        viewModel.updateDeviceUserMode(DeviceUserMode.PERSONAL, state.personalDeviceUserId ?: state.users.firstOrNull()?.id)
    }
    AdminSection("Shared login NFC")
    // Shows only whether a tag is stored, never the UID itself. A blank value, including
    // whitespace only, reads as not set.
    GuardText(if (state.sharedUserLoginNfcTagUid.isBlank()) "Not set" else "Set")
    // The label switches to the waiting text while waitingForSharedUserLoginNfcScan is true in the
    // state.
    Button(onClick = viewModel::requestSharedUserLoginNfcScan) {
        GuardText(if (state.waitingForSharedUserLoginNfcScan) "Waiting for shared NFC..." else "Scan shared login NFC")
    }
}

/** Patrol schedules arrive with the mobile config: read-only list; adding or removing gets the web message. */
@Composable
private fun AdminScheduleTab(viewModel: PatrolViewModel, state: AdminUiState) {
    GuardText("Patrol schedules are managed on the web. This list is read-only.")
    if (state.schedules.isEmpty()) GuardText("No patrol times configured.")
    state.schedules.forEach { schedule ->
        Card(Modifier.fillMaxWidth()) {
            Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    GuardText(schedule.groupLabel, style = MaterialTheme.typography.titleSmall)
                    // The window and duration labels arrive ready-made in the state; this row only
                    // joins them.
                    GuardText("${schedule.windowLabel} - Duration ${schedule.durationLabel}")
                }
                TextButton(onClick = { viewModel.deletePatrolSchedule(schedule.id) }) { GuardText("Delete") }
            }
        }
    }
    AdminSection("Add Schedule")
    // Each control passes only its own field, by name, to updateScheduleForm, and the selected
    // kind is read back from state.scheduleKind.
    listOf(PatrolScheduleKind.WEEK to "Week", PatrolScheduleKind.SATURDAY to "Saturday", PatrolScheduleKind.SUNDAY_HOLIDAY to "Sun/Holiday")
        .forEach { (kind, label) -> AdminChoice(label, state.scheduleKind == kind) { viewModel.updateScheduleForm(kind = kind) } }
    AdminField("Start time HH:mm*", state.scheduleStartTime) { viewModel.updateScheduleForm(startTime = it) }
    // number = true only picks a numeric keyboard. The entry is still passed on as text, so any
    // parsing is left to the view model.
    AdminField("Duration minutes*", state.scheduleDurationMinutes, number = true) { viewModel.updateScheduleForm(durationMinutes = it) }
    // The button passes no arguments because the form values are already held in the view model
    // from the field callbacks above.
    Button(onClick = viewModel::addPatrolSchedule) { GuardText("Confirm Schedule") }
}

/**
 * Heading for a group of controls. The top padding adds to the parent column's spacing to separate
 * it from the group above.
 */
@Composable
internal fun AdminSection(text: String) {
    GuardText(text, Modifier.padding(top = 12.dp), style = MaterialTheme.typography.titleMedium)
}

@Composable
internal fun AdminChoice(label: String, selected: Boolean, onClick: () -> Unit) {
    // selectable makes the whole row the click target. The RadioButton gets onClick = null, so it
    // only draws the state and does not take a second, separate click.
    Row(Modifier.selectable(selected = selected, onClick = onClick), verticalAlignment = Alignment.CenterVertically) {
        RadioButton(selected = selected, onClick = null)
        GuardText(label)
    }
}

/**
 * Shared single-line text field: number switches to a numeric keyboard, password masks the text,
 * and both are off by default.
 */
@Composable
internal fun AdminField(label: String, value: String, number: Boolean = false, password: Boolean = false, onValueChange: (String) -> Unit) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { GuardText(label) },
        singleLine = true,
        keyboardOptions = if (number) KeyboardOptions(keyboardType = KeyboardType.Number) else KeyboardOptions.Default,
        visualTransformation = if (password) PasswordVisualTransformation() else VisualTransformation.None,
        modifier = Modifier.fillMaxWidth(),
    )
}
