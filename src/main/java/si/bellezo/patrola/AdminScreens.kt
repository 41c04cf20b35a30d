package si.bellezo.patrola

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import si.bellezo.patrola.data.local.NfcPlacementType
import si.bellezo.patrola.data.repository.GpsLocationSample
import si.bellezo.patrola.localization.GuardText
import si.bellezo.patrola.ui.patrol.AdminUiState
import si.bellezo.patrola.ui.patrol.LoginUiState
import si.bellezo.patrola.ui.patrol.PatrolUiState
import si.bellezo.patrola.ui.patrol.PatrolViewModel

// The admin's screens in PatrolaApp (the admin screens' issue fills the body).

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
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        GuardText("Settings")
        adminUiState.message?.let { GuardText(it) }
    }
}
