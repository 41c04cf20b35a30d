/*
 * Tracks the pairing flow's active prompt and its last handled ids, which all start null, false or
 * zero.
 */
package si.bellezo.patrola

import java.io.Serializable

/**
 * Implements java.io.Serializable, so every field type must stay serializable.
 */
internal data class EnterprisePairingFlowState(
    val activePrompt: EnterprisePairingPromptKind? = null,
    val firstEnrollmentHandled: Boolean = false,
    val handledReenrollmentRequestId: Long = 0L,
    val handledPairingCompletionId: Long = 0L,
    val requiredSystemSetupReady: Boolean = false,
    val pairingRequired: Boolean = false,
) : Serializable
