package si.bellezo.patrola.data.repository

import java.time.Instant
import org.json.JSONObject

/**
 * Trimmed text of the key, or null when it is absent, JSON null or blank. Numbers come back as
 * their text, e.g. "id": 12 gives "12".
 */
internal fun JSONObject.optCleanString(key: String): String? =
    if (isNull(key)) null else optString(key).cleanOptional()

@JvmName("optCleanStringOf")
internal fun optCleanString(json: JSONObject, key: String): String? = json.optCleanString(key)

/**
 * The text of a key that is present, blank included; null when absent or JSON null.
 */
internal fun JSONObject.optPresentString(key: String): String? =
    if (isNull(key)) null else optString(key)

/**
 * A JSON number, or a text holding one; null when absent, JSON null or not a number.
 */
internal fun JSONObject.optNullableInt(key: String): Int? = when (val value = opt(key)) {
    is Number -> value.toInt()
    is String -> value.trim().toIntOrNull()
    else -> null
}

internal fun JSONObject.optNullableDouble(key: String): Double? = when (val value = opt(key)) {
    is Number -> value.toDouble()
    is String -> value.trim().toDoubleOrNull()
    else -> null
}

@JvmName("optNullableDoubleOf")
internal fun optNullableDouble(json: JSONObject, key: String): Double? = json.optNullableDouble(key)

/**
 * A JSON boolean, or the text "true"/"false" in any case; null otherwise.
 */
internal fun JSONObject.optNullableBoolean(key: String): Boolean? = when (val value = opt(key)) {
    is Boolean -> value
    is String -> value.trim().lowercase().toBooleanStrictOrNull()
    else -> null
}

/**
 * Whether the web has already built the phone's configuration package.
 */
internal fun hasWebMobileConfigPackage(config: JSONObject): Boolean =
    config.optJSONObject("mobileConfigPackage") != null

/**
 * ISO-8601 UTC instant, e.g. 0 gives "1970-01-01T00:00:00Z".
 */
internal fun toIsoInstant(epochMillis: Long): String = Instant.ofEpochMilli(epochMillis).toString()
