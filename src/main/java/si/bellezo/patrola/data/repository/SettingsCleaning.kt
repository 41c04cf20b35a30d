package si.bellezo.patrola.data.repository

import java.util.Locale
import si.bellezo.patrola.data.local.AppSettingsEntity
import si.bellezo.patrola.data.local.DeviceUserMode
import si.bellezo.patrola.data.local.NfcGpsSecureScanMode
import si.bellezo.patrola.data.local.PeriodicReportFrequency
import si.bellezo.patrola.data.local.ReportEmailDeliveryMethod
import si.bellezo.patrola.data.local.UserLoginMethod

// Unsalted upper-case hex SHA-256 of "admin", the same value MIGRATION_2_3 stores; the first
// successful admin sign-in replaces it with a modern hash (PasswordHashes.needsUpgrade).
private const val DEFAULT_ADMIN_PASSWORD_HASH =
    "8C6976E5B5410415BDE908BD4DEE15DFB167A9C873FC4BB8A81F6F2AB448A918"

internal val DEFAULT_ISSUE_REPORT_CONTEXT_VALUES: List<String> = listOf("ON_PATROL", "OFF_PATROL")

/**
 * The settings row used before one is stored: entity defaults, the default admin password hash
 * and the current time as its version.
 */
internal fun defaultAppSettings(): AppSettingsEntity = AppSettingsEntity(
    adminPasswordHash = DEFAULT_ADMIN_PASSWORD_HASH,
    updatedAtEpochMillis = System.currentTimeMillis(),
)

// Case and surrounding spaces are ignored; an unknown name gives the default's name.
private inline fun <reified E : Enum<E>> cleanEnumName(value: String?, default: E): String {
    val name = value?.trim()?.uppercase(Locale.ROOT)
    return enumValues<E>().firstOrNull { it.name == name }?.name ?: default.name
}

/**
 * "GRAPHITE" or, for anything else, "SILVER".
 */
internal fun String.cleanAppTheme(): String =
    if (trim().uppercase(Locale.ROOT) == "GRAPHITE") "GRAPHITE" else "SILVER"

@JvmName("cleanAppThemeValue")
internal fun cleanAppTheme(appTheme: String): String = appTheme.cleanAppTheme()

internal fun cleanNfcGpsSecureScanMode(mode: String): String =
    cleanEnumName(mode, NfcGpsSecureScanMode.ALL)

internal fun cleanReportFrequency(frequency: String): String =
    cleanEnumName(frequency, PeriodicReportFrequency.DAILY)

internal fun cleanReportEmailDeliveryMethod(method: String): String =
    cleanEnumName(method, ReportEmailDeliveryMethod.SMTP)

internal fun cleanDeviceUserModeName(mode: String?): String =
    cleanEnumName(mode, DeviceUserMode.SHARED)

internal fun cleanIssueReportContext(context: String?): String =
    DEFAULT_ISSUE_REPORT_CONTEXT_VALUES.firstOrNull { it == context?.trim()?.uppercase(Locale.ROOT) }
        ?: "OFF_PATROL"

/**
 * AUTOMATIC is the only map mode the app knows.
 */
internal fun cleanPatrolMapMode(mapMode: String?): String = "AUTOMATIC"

internal fun String.cleanUserLoginMethod(): UserLoginMethod =
    UserLoginMethod.valueOf(cleanEnumName(this, UserLoginMethod.USER_PASSWORD))

@JvmName("cleanUserLoginMethodValue")
internal fun cleanUserLoginMethod(method: String): UserLoginMethod = method.cleanUserLoginMethod()

/**
 * Two upper-case letters, e.g. " si " gives "SI"; anything else gives "SI".
 */
internal fun String.cleanCountryCode(): String =
    trim().uppercase(Locale.ROOT).takeIf { code -> code.length == 2 && code.all { it in 'A'..'Z' } } ?: "SI"

@JvmName("cleanCountryCodeValue")
internal fun cleanCountryCode(countryCode: String): String = countryCode.cleanCountryCode()

/**
 * Newline list, each line trimmed, blanks and repeats dropped. A blank local list falls back to
 * defaultRawValue; a list that came from the web (fromSync) is kept even when it is empty.
 */
internal fun cleanOptions(rawValue: String, defaultRawValue: String, fromSync: Boolean = false): String {
    val options = rawValue.lines().map { it.trim() }.filter { it.isNotBlank() }.distinct()
    return if (options.isEmpty() && !fromSync) defaultRawValue else options.joinToString("\n")
}

private fun String.toPairLines(): List<Pair<String, String>> = lines().mapNotNull { line ->
    val parts = line.split("\t", limit = 2)
    val key = parts[0].trim()
    val value = parts.getOrNull(1)?.trim().orEmpty()
    if (key.isBlank() || value.isBlank()) null else key to value
}

/**
 * "label\tvalue" lines, one per label in keys (first line wins) whose value is one of
 * fallbackValues. A local map left empty falls back to defaultRawValue; a map that came from the
 * web (fromSync) is kept even when it is empty.
 */
internal fun cleanPresetMap(
    rawValue: String,
    keys: List<String>,
    fallbackValues: List<String>,
    defaultRawValue: String,
    fromSync: Boolean = false,
): String {
    val entries = rawValue.toPairLines()
        .filter { (key, value) -> key in keys && value in fallbackValues }
        .distinctBy { it.first }
    return if (entries.isEmpty() && !fromSync) {
        defaultRawValue
    } else {
        entries.joinToString("\n") { (key, value) -> "$key\t$value" }
    }
}

/**
 * "urgency\taction" lines, trimmed, first line per urgency; blank gives defaultRawValue.
 */
internal fun cleanActionMap(rawValue: String, defaultRawValue: String): String =
    rawValue.toPairLines()
        .distinctBy { it.first }
        .joinToString("\n") { (urgency, action) -> "$urgency\t$action" }
        .ifBlank { defaultRawValue }
