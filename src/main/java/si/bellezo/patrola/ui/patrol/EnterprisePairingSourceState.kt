/*
 * Immutable snapshot of enterprise pairing inputs: startup, app mode, saved-token and in-progress
 * flags, plus Long sequence and request ids defaulting to zero.
 */
package si.bellezo.patrola.ui.patrol

data class EnterprisePairingSourceState(
    val startupInitialized: Boolean = false,
    val appMode: String = "Enterprise",
    val syncTokenSaved: Boolean = false,
    val pairingInProgress: Boolean = false,
    val tokenLoading: Boolean = false,
    val publicCheckSequence: Long = 0L,
    val tokenSequence: Long = 0L,
    val pairingCompletionId: Long = 0L,
    val reenrollmentRequestId: Long = 0L
)
