package si.bellezo.patrola

/**
 * True only when both existing ids are non-blank and equal the provisioned ids.
 */
internal fun canReconnectEnterpriseHistory(
    existingCompanyId: String?,
    existingLocationId: String?,
    provisionedCompanyId: String?,
    provisionedLocationId: String?,
): Boolean =
    !existingCompanyId.isNullOrBlank() &&
        !existingLocationId.isNullOrBlank() &&
        existingCompanyId == provisionedCompanyId &&
        existingLocationId == provisionedLocationId
