package si.bellezo.patrola.data.repository

import org.json.JSONArray

internal fun String.normalizedPhysicalNfcUid(): String? = normalizedPhysicalNfcUid(this)

/**
 * Placeholder tags the web gives checkpoints that have no physical tag yet ("WEB…"/"TAG…"), the
 * same rule as CheckpointDao.archiveSyntheticEnterpriseCheckpoints.
 */
internal fun String.isSyntheticEnterpriseCheckpointTag(): Boolean =
    toNormalizedTagUid().let { it.startsWith("WEB") || it.startsWith("TAG") }

/**
 * A map coordinate as a 0..1 fraction of the image: fractions are kept, percentages (above 1, up
 * to 100) are divided by 100; anything else is null.
 */
internal fun toMapFraction(value: Double): Float? = when {
    value in 0.0..1.0 -> value.toFloat()
    value in 0.0..100.0 -> (value / 100.0).toFloat()
    else -> null
}

/**
 * Whether any checkpoint carries a usable map position (both mapX and mapY).
 */
internal fun hasPlacedEnterpriseCheckpoints(checkpoints: JSONArray?): Boolean =
    (0 until (checkpoints?.length() ?: 0)).any { index ->
        val checkpoint = checkpoints?.optJSONObject(index) ?: return@any false
        checkpoint.optNullableDouble("mapX")?.let(::toMapFraction) != null &&
            checkpoint.optNullableDouble("mapY")?.let(::toMapFraction) != null
    }

/**
 * An indoor floor is a whole number from -10 to 50; blank counts as the ground floor (0).
 */
internal fun isValidIndoorFloor(floorNumber: String?): Boolean =
    floorNumber?.trim().orEmpty().ifBlank { "0" }.toIntOrNull()?.let { it in -10..50 } == true

/**
 * The floor as stored: " +03 " gives "3", blank gives "0"; text that is no number stays trimmed.
 */
internal fun String?.normalizedIndoorFloor(): String =
    this?.trim().orEmpty().ifBlank { "0" }.let { floor -> floor.toIntOrNull()?.toString() ?: floor }

@JvmName("normalizedIndoorFloorOf")
internal fun normalizedIndoorFloor(floorNumber: String?): String = floorNumber.normalizedIndoorFloor()
