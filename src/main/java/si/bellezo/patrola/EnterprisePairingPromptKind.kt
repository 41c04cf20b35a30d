/*
 * Tells apart the two pairing prompts: first enrollment and re-enrollment.
 */
package si.bellezo.patrola

internal enum class EnterprisePairingPromptKind {
    FIRST_ENROLLMENT,
    REENROLLMENT,
}
