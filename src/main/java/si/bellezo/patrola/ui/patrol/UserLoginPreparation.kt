/*
 * Prepares the user login by refreshing data and tracking progress in a shared LoginUiState flow.
 * refreshBeforeSignIn runs a refresh inline, while open launches one in a scope. Both set
 * userLoginSyncInProgress while working and clear it in a finally block. open also issues a rising
 * request id on each call.
 */
package si.bellezo.patrola.ui.patrol

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

internal class UserLoginPreparation(private val state: MutableStateFlow<LoginUiState>) {
    /**
     * A local copy keeps ids rising even if the state's id is later lowered.
     */
    private var lastOpenRequestId = state.value.userLoginOpenRequestId
    private var refreshJob: Job? = null

    suspend fun refreshBeforeSignIn(refresh: suspend () -> Boolean): Boolean {
        // While a refresh from either path is running, this returns false without refreshing.
        if (state.value.userLoginSyncInProgress) return false
        state.update { current ->
            current.copy(
                userLoginSyncInProgress = true
            )
        }
        return try {
            refresh()
        } finally {
            state.update { current ->
                current.copy(
                    userLoginSyncInProgress = false
                )
            }
        }
    }

    fun open(scope: CoroutineScope, refresh: suspend () -> Unit) {
        if (!scope.isActive || state.value.signedInRole != null) return

        // The larger id plus one: a local 3 and a state 5 give 6.
        val requestId = maxOf(
            lastOpenRequestId,
            state.value.userLoginOpenRequestId
        ) + 1
        lastOpenRequestId = requestId
        val activeJob = refreshJob
        if (activeJob?.isActive == true) {
            // A refresh from an earlier open is still running; only reopen the user login.
            state.update { state ->
                state.copy(
                    selectedRole = LoginRole.USER,
                    userLoginOpenRequestId = requestId
                )
            }
            return
        }
        // The password and old message are cleared, and the flag is set before launching so
        // observers see it at once.
        state.update { state ->
            state.copy(
                selectedRole = LoginRole.USER,
                loginPassword = "",
                userLoginOpenRequestId = requestId,
                userLoginSyncInProgress = true,
                message = null
            )
        }
        refreshJob = scope.launch {
            try {
                refresh()
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                state.update { state ->
                    state.copy(
                        message = "Could not refresh login data. Please try again."
                    )
                }
            } finally {
                state.update { state ->
                    state.copy(
                        userLoginSyncInProgress = false
                    )
                }
            }
        }
    }
}
