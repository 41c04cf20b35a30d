/*
 * Turns local patrol entities into UI models and builds the labels the patrol screens show: names,
 * sites, clock times, durations, GPS quality and sync state. It also reads admin text input back
 * into values, such as HH:mm times, one-option-per-line lists and tab-separated presets. It parses
 * a pairing payload that is either JSON or a bare code. The functions share no state. Only the
 * login duration (current time) and date labels (system zone) depend on the device. The GPS
 * profile and buffer conversions use the same thresholds, so a buffer produced for a profile maps
 * back to that profile.
 */
package si.bellezo.patrola.ui.patrol

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

import org.json.JSONObject

import si.bellezo.patrola.data.local.AppSettingsEntity
import si.bellezo.patrola.data.local.AppUserEntity
import si.bellezo.patrola.data.local.AppUserRole
import si.bellezo.patrola.data.local.DeviceUserMode
import si.bellezo.patrola.data.local.FloorMapEntity
import si.bellezo.patrola.data.local.FloorMapPointEntity
import si.bellezo.patrola.data.local.LoginLogEntity
import si.bellezo.patrola.data.local.NfcPlacementType
import si.bellezo.patrola.data.local.OrderedCheckpointDetails
import si.bellezo.patrola.data.local.PatrolScheduleEntity
import si.bellezo.patrola.data.repository.PatrolScheduleKind

/**
 * 31 sets the five lowest bits, 32 the sixth and 64 the seventh; scheduleKind compares the whole
 * mask for equality against these values.
 */
private const val WEEK_DAYS_MASK = 31

private const val SATURDAY_MASK = 32

private const val SUNDAY_HOLIDAY_MASK = 64

private const val ISSUE_REPORT_CONTEXT_ON_PATROL = "ON_PATROL"

private const val ISSUE_REPORT_CONTEXT_OFF_PATROL = "OFF_PATROL"

private const val GPS_ACCURACY_OFF = "OFF"

private const val GPS_ACCURACY_HIGH = "HIGH"

private const val GPS_ACCURACY_MEDIUM = "MEDIUM"

private const val GPS_ACCURACY_LOW = "LOW"

private const val GPS_AUTOMATIC_OUTDOOR_BUFFER_METERS = 7

private const val GPS_AUTOMATIC_INDOOR_BUFFER_METERS = 15

private const val DEFAULT_ENTERPRISE_SYNC_API_BASE_URL = "https://sync.example/sync-api"

internal fun AppUserEntity.toUserUiModel(): UserUiModel {
    // detail skips null phone or email but not blank ones. hasPassword and hasUserNfcScan only
    // report whether a hash or tag is stored, never the values themselves.
    return UserUiModel(
        id = appUserId,
        firstName = firstName,
        lastName = lastName.orEmpty(),
        name = displayName(),
        company = company,
        personType = personType.orEmpty(),
        phone = phone.orEmpty(),
        email = email.orEmpty(),
        detail = listOfNotNull(phone, email).joinToString(" - "),
        hasPassword = !passwordHash.isNullOrBlank(),
        role = role,
        hasUserNfcScan = !nfcTagUid.isNullOrBlank(),
    )
}

internal fun availableLoginUsers(users: List<UserUiModel>, state: LoginUiState): List<UserUiModel> {
    // Only plain USER accounts can log in here. In PERSONAL mode the list shrinks to the one user
    // whose id equals personalDeviceUserId; if that id is null or matches nobody, the result is
    // empty.
    return users.filter { user -> user.role == AppUserRole.USER }
        .let { loginUsers ->
            if (state.deviceUserMode == DeviceUserMode.PERSONAL) {
                loginUsers.filter { user -> state.personalDeviceUserId != null && user.id == state.personalDeviceUserId }
            } else {
                loginUsers
            }
        }
}

internal fun String?.cleanDeviceUserMode(): DeviceUserMode {
    // The match is exact, so null, blank or lowercase "personal" all fall back to SHARED.
    return if (this == "PERSONAL") {
        DeviceUserMode.PERSONAL
    } else {
        DeviceUserMode.SHARED
    }
}

internal fun LoginLogEntity.toLoginLogUiModel(): LoginLogUiModel {
    // Blank site parts are dropped before joining; if both are missing the label is "Site not
    // set".
    val site = listOfNotNull(
        siteName?.takeIf { it.isNotBlank() },
        siteAddress?.takeIf { it.isNotBlank() },
    ).joinToString(" - ").ifBlank { "Site not set" }
    // Active sessions have no stored duration yet, so measure up to now.
    val duration = durationMillis?.toDurationLabel()
        ?: (System.currentTimeMillis() - loginAtEpochMillis).toDurationLabel()
    // A session counts as active exactly when no logout time is stored, matching the "Active"
    // logout label.
    return LoginLogUiModel(
        id = loginLogId,
        userName = userName,
        userCompany = userCompany,
        personType = personType.orEmpty().ifBlank { "Personnel" },
        phoneName = phoneName,
        siteLabel = site,
        appMode = appMode,
        loginMethod = loginMethod,
        loginAtLabel = loginAtEpochMillis.toDateTimeLabel(),
        logoutAtLabel = logoutAtEpochMillis?.toDateTimeLabel() ?: "Active",
        durationLabel = duration,
        active = logoutAtEpochMillis == null,
    )
}

internal fun String.cleanAppMode(): String = "Enterprise"

// Accepts either a JSON pairing document or a bare provisioning code.
internal fun parseEnterprisePairingPayload(
    rawPayload: String,
    fallbackBaseUrl: String,
): EnterprisePairingPayload? {
    val trimmed = rawPayload.trim()
    if (trimmed.isBlank()) return null
    // A payload that is not a JSON object leaves json null, and the whole trimmed text is then
    // treated as the provisioning code.
    val json = runCatching { JSONObject(trimmed) }.getOrNull()
    // optString yields an empty string for a missing key, so absent keys are skipped by the
    // non-blank check. The first non-blank candidate wins, falling back to fallbackBaseUrl;
    // trailing slashes are removed. If every candidate is blank, the payload is rejected.
    val baseUrl = listOfNotNull(
        json?.optString("syncApiBaseUrl"),
        json?.optString("syncBaseUrl"),
        json?.optString("apiBaseUrl"),
        json?.optJSONObject("sync")?.optString("baseUrl"),
        fallbackBaseUrl,
    ).firstOrNull { it.isNotBlank() }
        ?.trim()
        ?.trimEnd('/')
        ?: return null
    // The bare text is only a candidate when parsing failed, so valid JSON without any code key
    // returns null rather than using the JSON text as a code.
    val provisioningCode = listOfNotNull(
        json?.optString("provisioningCode"),
        json?.optString("pairingCode"),
        json?.optJSONObject("phone")?.optString("provisioningCode"),
        json?.optJSONObject("phone")?.optString("pairingCode"),
        trimmed.takeIf { json == null },
    ).firstOrNull { it.isNotBlank() }
        ?.trim()
        ?: return null
    // The display name is optional; when no key has a non-blank value it stays null instead of
    // rejecting the payload.
    val phoneName = listOfNotNull(
        json?.optString("displayName"),
        json?.optString("phoneName"),
        json?.optJSONObject("phone")?.optString("name"),
        json?.optJSONObject("phone")?.optString("displayName"),
    ).firstOrNull { it.isNotBlank() }?.trim()

    return EnterprisePairingPayload(
        syncApiBaseUrl = baseUrl,
        provisioningCode = provisioningCode,
        displayName = phoneName,
    )
}

internal fun AppUserEntity.displayName(): String {
    // A blank last name is left out so no trailing space appears; firstName is used as stored.
    return listOfNotNull(firstName, lastName?.takeIf { it.isNotBlank() }).joinToString(" ")
}

internal fun String.matchesConfirmation(confirmation: String): Boolean {
    // Two blank inputs count as matching even when they differ, e.g. " " and "", so an empty
    // password with an empty confirmation passes.
    return (isBlank() && confirmation.isBlank()) || this == confirmation
}

internal fun OrderedCheckpointDetails.toAdminCheckpointUiModel(users: List<AppUserEntity>): AdminCheckpointUiModel {
    val placement = when (placementType) {
        // An indoor checkpoint with floor "2" reads "Indoor floor 2"; without a floor it is just
        // "Indoor".
        NfcPlacementType.INDOOR -> buildString {
            append("Indoor")
            floorNumber?.let { floor -> append(" floor $floor") }
        }
        NfcPlacementType.OUTDOOR -> "Outdoor"
    }
    // An unset id and an id not found in users both give "None".
    val assignedUserLabel = assignedUserId?.let { userId ->
        users.firstOrNull { it.appUserId == userId }?.displayName() ?: "None"
    } ?: "None"
    // Both coordinates are needed for GPS to count as available. Accuracy is rounded to whole
    // metres, e.g. 12.4f gives "GPS ±12 m - Good".
    val gpsLabel = if (gpsLatitude != null && gpsLongitude != null) {
        gpsAccuracyMeters?.let { accuracy ->
            "GPS ±${String.format("%.0f", accuracy)} m - ${accuracy.nfcGpsAccuracyLabel()}"
        } ?: "GPS available"
    } else {
        "GPS not available"
    }
    val syncLabel = syncStatus.toCheckpointSyncStatusLabel()

    return AdminCheckpointUiModel(
        id = checkpointId,
        tagUid = tagUid,
        name = name,
        location = locationLabel,
        placementType = placementType,
        floorNumber = floorNumber.orEmpty(),
        placement = placement,
        description = description.orEmpty(),
        assignedUserId = assignedUserId,
        assignedUserLabel = assignedUserLabel,
        gpsLatitude = gpsLatitude,
        gpsLongitude = gpsLongitude,
        gpsAccuracyMeters = gpsAccuracyMeters,
        gpsLabel = gpsLabel,
        mandatory = mandatory,
        broken = broken,
        syncStatus = syncStatus,
        syncStatusLabel = syncLabel,
        orderLabel = requiredOrder?.let { "Scan order $it" } ?: "Not in route",
        confirmedOnWeb = confirmedOnWeb,
        damageProposed = damageProposed,
    )
}

private fun String.toCheckpointSyncStatusLabel(): String {
    // Any unrecognised status also reads "Not queued".
    return when (this) {
        "QUEUED" -> "Queued"
        "ACTIVE" -> "Active"
        "NOT_QUEUED" -> "Not queued"
        else -> "Not queued"
    }
}

private fun Float.nfcGpsAccuracyLabel(): String {
    // The bounds are exclusive, so exactly 20 m is "Usable" and exactly 50 m is "Low".
    return when {
        this < 20f -> "Good"
        this < 50f -> "Usable"
        else -> "Low"
    }
}

internal fun FloorMapEntity.toFloorMapUiModel(): FloorMapUiModel {
    return FloorMapUiModel(
        id = floorMapId,
        name = name,
        floorNumber = floorNumber,
        contentUri = contentUri,
        mimeType = mimeType,
        viewRotationDeg = viewRotationDeg,
        viewScale = viewScale,
        viewTranslateX = viewTranslateX,
        viewTranslateY = viewTranslateY,
    )
}

internal fun FloorMapPointEntity.toFloorMapPointUiModel(): FloorMapPointUiModel {
    return FloorMapPointUiModel(
        floorMapId = floorMapId,
        checkpointId = checkpointId,
        imageXFraction = imageXFraction,
        imageYFraction = imageYFraction,
    )
}

internal fun PatrolScheduleEntity.toAdminScheduleUiModel(): AdminScheduleUiModel {
    val duration = durationMinutes()
    val kind = scheduleKind()
    return AdminScheduleUiModel(
        id = scheduleId,
        name = name,
        group = kind,
        groupLabel = kind.toLabel(),
        startLabel = startMinuteOfDay.toClockLabel(),
        durationLabel = duration.toDurationLabel(),
        windowLabel = "${startMinuteOfDay.toClockLabel()} - ${endMinuteOfDay.toClockLabel()}",
    )
}

private fun PatrolScheduleEntity.scheduleKind(): PatrolScheduleKind {
    // Only an exact single-group mask is recognised; a combined mask such as 96 (Saturday plus
    // Sunday) is shown as WEEK.
    return when (daysOfWeekMask) {
        SATURDAY_MASK -> PatrolScheduleKind.SATURDAY
        SUNDAY_HOLIDAY_MASK -> PatrolScheduleKind.SUNDAY_HOLIDAY
        WEEK_DAYS_MASK -> PatrolScheduleKind.WEEK
        else -> PatrolScheduleKind.WEEK
    }
}

// Schedules ending at or before their start wrap past midnight.
private fun PatrolScheduleEntity.durationMinutes(): Int {
    // Example: start 1320 (22:00) and end 360 (06:00) wrap to (1440 - 1320) + 360 = 480, labelled
    // "8h". Equal start and end give a full 24h.
    return if (endMinuteOfDay > startMinuteOfDay) {
        endMinuteOfDay - startMinuteOfDay
    } else {
        (24 * 60 - startMinuteOfDay) + endMinuteOfDay
    }
}

private fun PatrolScheduleKind.toLabel(): String {
    return when (this) {
        PatrolScheduleKind.WEEK -> "Week schedule"
        PatrolScheduleKind.SATURDAY -> "Saturday schedule"
        PatrolScheduleKind.SUNDAY_HOLIDAY -> "Sunday/holiday schedule"
    }
}

private fun Int.toClockLabel(): String {
    // Expects minutes within one day; 545 becomes "09:05".
    val hours = this / 60
    val minutes = this % 60
    return String.format("%02d:%02d", hours, minutes)
}

private fun Int.toDurationLabel(): String {
    // 90 gives "1h 30m", 120 gives "2h", and 0 gives "0m".
    val hours = this / 60
    val minutes = this % 60
    return when {
        hours > 0 && minutes > 0 -> "${hours}h ${minutes}m"
        hours > 0 -> "${hours}h"
        else -> "${minutes}m"
    }
}

private fun Long.toDateTimeLabel(): String {
    // The month name follows the default locale, and the time is shown in the device's current
    // zone.
    val formatter = DateTimeFormatter.ofPattern("dd MMM yyyy HH:mm")
    return Instant.ofEpochMilli(this)
        .atZone(ZoneId.systemDefault())
        .format(formatter)
}

private fun Long.toDurationLabel(): String {
    // Seconds are truncated and negative spans clamp to zero, so 119999 ms reads "1m" and a login
    // stamped in the future reads "0m".
    val minutes = (this / 60_000L).coerceAtLeast(0L)
    val hours = minutes / 60L
    val remainingMinutes = minutes % 60L
    return when {
        hours > 0L && remainingMinutes > 0L -> "${hours}h ${remainingMinutes}m"
        hours > 0L -> "${hours}h"
        else -> "${remainingMinutes}m"
    }
}

internal fun AppSettingsEntity.formatLocationAddress(): String {
    val street = siteAddress?.takeIf { it.isNotBlank() }
    // Postal code and city are joined by a space and street and that part by ", ". Either part may
    // be missing, and with neither the result is "Not set".
    val postalCity = listOfNotNull(
        sitePostalCode?.takeIf { it.isNotBlank() },
        siteCity?.takeIf { it.isNotBlank() },
    ).joinToString(" ").takeIf { it.isNotBlank() }
    return listOfNotNull(street, postalCity).joinToString(", ").ifBlank { "Not set" }
}

internal fun String.toMinuteOfDayOrNull(): Int? {
    // Only the whole string is trimmed, so "9 : 30" fails while "09:30" gives 570. "24:00", "7:60"
    // and "7" all return null.
    val parts = trim().split(":")
    if (parts.size != 2) return null
    val hours = parts[0].toIntOrNull() ?: return null
    val minutes = parts[1].toIntOrNull() ?: return null
    return if (hours in 0..23 && minutes in 0..59) {
        (hours * 60) + minutes
    } else {
        null
    }
}

internal fun Int.toGpsAccuracyProfile(isIndoor: Boolean): String {
    // Zero or negative buffers mean GPS checking is off.
    if (this <= 0) return GPS_ACCURACY_OFF
    // Indoor and outdoor use separate bounds. Indoor 15 m lies between 8 and 25, so it is MEDIUM;
    // outdoor 15 m is at or above 12, so it is LOW.
    return when {
        isIndoor && this <= 8 -> GPS_ACCURACY_HIGH
        isIndoor && this >= 25 -> GPS_ACCURACY_LOW
        !isIndoor && this <= 3 -> GPS_ACCURACY_HIGH
        !isIndoor && this >= 12 -> GPS_ACCURACY_LOW
        else -> GPS_ACCURACY_MEDIUM
    }
}

internal fun String.toGpsAccuracyBufferMeters(indoor: Boolean): Int {
    // The profile is matched case-insensitively. MEDIUM and any unknown text use the automatic
    // buffers, 15 m indoors and 7 m outdoors; these fall inside the MEDIUM range of
    // toGpsAccuracyProfile.
    return when (uppercase()) {
        GPS_ACCURACY_OFF -> 0
        GPS_ACCURACY_HIGH -> if (indoor) 8 else 3
        GPS_ACCURACY_LOW -> if (indoor) 25 else 12
        else -> if (indoor) GPS_AUTOMATIC_INDOOR_BUFFER_METERS else GPS_AUTOMATIC_OUTDOOR_BUFFER_METERS
    }
}

internal fun defaultIssueOptions(): List<String> {
    // These names are the keys of the default urgency and context maps and must match them
    // exactly; "Broken NFC" is also matched literally by the marker and incident helpers below.
    return listOf(
        "Door unlocked",
        "Light not working",
        "Damage",
        "Window open",
        "Cannot access site",
        "Equipment issue",
        "Broken NFC",
    )
}

internal fun defaultUrgencyOptions(): List<String> = listOf("Low", "Medium", "High")

internal fun defaultIssuePresetUrgencies(): Map<String, String> {
    return mapOf(
        "Door unlocked" to "High",
        "Light not working" to "Medium",
        "Damage" to "High",
        "Window open" to "Medium",
        "Cannot access site" to "Medium",
        "Equipment issue" to "Low",
        "Broken NFC" to "Medium",
    )
}

internal fun defaultIssueContexts(): Map<String, String> {
    return mapOf(
        "Door unlocked" to ISSUE_REPORT_CONTEXT_ON_PATROL,
        "Light not working" to ISSUE_REPORT_CONTEXT_ON_PATROL,
        "Damage" to ISSUE_REPORT_CONTEXT_ON_PATROL,
        "Window open" to ISSUE_REPORT_CONTEXT_ON_PATROL,
        "Cannot access site" to ISSUE_REPORT_CONTEXT_OFF_PATROL,
        "Equipment issue" to ISSUE_REPORT_CONTEXT_OFF_PATROL,
        "Broken NFC" to ISSUE_REPORT_CONTEXT_ON_PATROL,
    )
}

internal fun defaultUrgencyActions(): Map<String, String> {
    return mapOf(
        "Low" to "Log in diary",
        "Medium" to "Call during working hours",
        "High" to "Call immediately",
    )
}

internal fun String.toOptionList(defaults: List<String>): List<String> {
    // Lines are trimmed, blank ones dropped and repeats removed keeping first order. Text with no
    // usable line falls back to defaults rather than giving an empty list.
    val options = lines()
        .map { it.trim() }
        .filter { it.isNotBlank() }
        .distinct()
    return options.ifEmpty { defaults }
}

// Each line is "key<TAB>value"; parsed entries override the defaults.
internal fun String.toPresetMap(defaults: Map<String, String>): Map<String, String> {
    val parsedValues = lines()
        .mapNotNull { line ->
            val parts = line.split("\t", limit = 2)
            val key = parts.getOrNull(0)?.trim().orEmpty()
            val value = parts.getOrNull(1)?.trim().orEmpty()
            if (key.isBlank() || value.isBlank()) null else key to value
        }
        .toMap()
    // The right-hand map wins, so parsed entries replace defaults. A default key absent from the
    // text stays, so text cannot remove a default entry.
    return defaults + parsedValues
}

// Checks the wizard's details; the tag, placement and level are checked again when saving.
internal fun checkpointDetailsError(state: AdminUiState): String? = when {
    state.checkpointName.isBlank() -> "Enter the NFC checkpoint name."
    state.checkpointLocation.isBlank() -> "Set the site name in Site Details."
    else -> null
}

// A broken NFC belongs to its checkpoint's marker, so it gets no marker of its own.
internal fun hasStandaloneIncidentMapMarker(issue: String): Boolean = issue != "Broken NFC"

/**
 * The entry is appended at the end only when missing, so an existing position is kept and no
 * duplicate is added.
 */
internal fun withBrokenNfcIncident(options: List<String>): List<String> =
    if ("Broken NFC" in options) options else options + "Broken NFC"
