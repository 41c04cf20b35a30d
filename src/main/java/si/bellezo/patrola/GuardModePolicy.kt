/*
 * Chooses the sync reason to keep at startup, replacing it with the legacy standalone recovery
 * marker for devices outside organization mode.
 */
package si.bellezo.patrola

import java.util.Locale

const val LEGACY_STANDALONE_RECOVERY_REQUIRED = "legacy_standalone_recovery_required"

internal fun guardStartupSyncReason(
    mode: String,
    hasOrganization: Boolean,
    currentReason: String?,
): String? {
    // Trimmed and lowercased first, so " Enterprise " matches.
    val isOrganizationMode = mode.trim().lowercase(Locale.ROOT) in setOf(
        "enterprise",
        "enterprise company",
        "enterprise security provider",
    )
    // A null currentReason is returned unchanged on this branch.
    return if (isOrganizationMode || hasOrganization || currentReason == "device_not_enrolled") {
        currentReason
    } else {
        LEGACY_STANDALONE_RECOVERY_REQUIRED
    }
}
