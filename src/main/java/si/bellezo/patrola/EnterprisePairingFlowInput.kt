/*
 * An immutable snapshot of startup, mode, sync-token and pairing flags plus request ids; hasUsers
 * defaults to true, so callers may omit it.
 */
package si.bellezo.patrola

internal data class EnterprisePairingFlowInput(
    val startupInitialized: Boolean,
    val appModeSelected: Boolean,
    val appMode: String,
    val syncTokenSaved: Boolean,
    val pairingInProgress: Boolean,
    val pairingCompletionId: Long,
    val reenrollmentRequestId: Long,
    val hasUsers: Boolean = true,
)
