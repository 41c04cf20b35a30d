package si.bellezo.patrola

/**
 * True only when both previous ids are non-blank and equal the target ids.
 */
internal fun canReconnectEnterpriseHistory(
    previousCompanyId: String?,
    previousLocationId: String?,
    targetCompanyId: String?,
    targetLocationId: String?,
): Boolean =
    !previousCompanyId.isNullOrBlank() &&
        !previousLocationId.isNullOrBlank() &&
        previousCompanyId == targetCompanyId &&
        previousLocationId == targetLocationId
