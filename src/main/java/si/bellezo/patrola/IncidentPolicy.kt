/*
 * Decides how an incident of a given priority is announced, from a JSON reports configuration or,
 * when that is blank, from a legacy label. A base action comes from the per-priority notification
 * policy. A version 1 routing block can then replace it, depending on whether the moment falls
 * inside or outside the weekly working hours. incidentWorkingPeriod classifies that moment against
 * seven days parsed from the JSON. Malformed input yields RECORD.
 */
package si.bellezo.patrola

import java.time.Instant
import java.time.ZoneId
import org.json.JSONObject

// Returns "inside", "outside" or "unknown" for the given moment against a Monday-first week of working days.
internal fun incidentWorkingPeriod(days: List<IncidentWorkingDay>, instant: Instant, timezone: String): String {
    // Only a full Monday-first week can be indexed by day of week, and an unparseable timezone id
    // also gives unknown instead of throwing.
    if (days.size != 7) return "unknown"
    val local = runCatching { instant.atZone(ZoneId.of(timezone)) }.getOrNull() ?: return "unknown"
    val index = local.dayOfWeek.value - 1
    val today = days[index]
    // Adding 6 wraps Monday (index 0) back to Sunday (index 6).
    val yesterday = days[(index + 6) % 7]
    val minute = local.hour * 60 + local.minute
    // Previous day's hours that run past midnight
    if (yesterday.mode == "hours" && yesterday.end < yesterday.start && minute < yesterday.end) return "inside"
    if (today.mode == "all_day") return "inside"
    // When end is below start the range runs overnight, so only the start bound limits today's
    // part.
    if (today.mode == "hours" && minute >= today.start && (today.end < today.start || minute < today.end)) return "inside"
    // A closed day counts as outside, but an unset today or yesterday makes the answer unknown.
    return if (today.mode != "unset" && yesterday.mode != "unset") "outside" else "unknown"
}

internal fun resolveIncidentAction(reportsJson: String, priority: String, legacy: String, instant: Instant = Instant.now()): IncidentAction {
    if (priority !in listOf("Low", "Medium", "High")) return IncidentAction.RECORD
    // The legacy label is matched exactly first, then any case-insensitive "call" in it gives
    // CALL.
    if (reportsJson.isBlank()) return IncidentAction.entries.firstOrNull { it.label == legacy } ?: if (legacy.contains("call", true)) IncidentAction.CALL else IncidentAction.RECORD
    // Any JSON or require failure inside this block becomes RECORD.
    return runCatching {
        // Parses "HH:mm" into minutes since midnight
        fun minute(value: String): Int {
            require(Regex("(?:[01][0-9]|2[0-3]):[0-5][0-9]").matches(value))
            // Example: "07:30" gives 7*60+30 = 450, while the regex rejects "24:00" and one-digit
            // hours.
            return value.substring(0, 2).toInt() * 60 + value.substring(3).toInt()
        }
        val root = JSONObject(reportsJson)
        var action = root.optJSONObject("incidentNotificationPolicy")?.optJSONObject(priority)?.let {
            when {
                // Call confirmation outranks email alone, and both flags together give CALL_EMAIL.
                it.optBoolean("callConfirmation") -> if (it.optBoolean("automaticEmail")) IncidentAction.CALL_EMAIL else IncidentAction.CALL
                it.optBoolean("automaticEmail") -> IncidentAction.EMAIL
                it.optString("action") == "nothing" -> IncidentAction.NOTHING
                else -> IncidentAction.RECORD
            }
        } ?: IncidentAction.RECORD
        // Routing must be version 1, and the return inside this inline lambda exits the whole
        // function with RECORD.
        root.optJSONObject("incidentRouting")?.let { routing ->
            if (routing.optInt("version") != 1) return IncidentAction.RECORD
            val hours = routing.getJSONObject("workingHours")
            val days = listOf("mon", "tue", "wed", "thu", "fri", "sat", "sun").map { key ->
                val obj = hours.getJSONObject(key)
                obj.getString("mode").also { mode -> require(mode in listOf("unset", "closed", "all_day", "hours")) }.let { mode ->
                    val start = if (mode == "hours") minute(obj.getString("start")) else 0
                    val end = if (mode == "hours") minute(obj.getString("end")) else 0
                    // An hours range whose start equals its end is rejected.
                    require(mode != "hours" || start != end)
                    IncidentWorkingDay(mode, start, end)
                }
            }
            val period = incidentWorkingPeriod(days, instant, routing.getString("timezone"))
            // An unknown period keeps the base action, otherwise the priority's rules are read
            // under the key "inside" or "outside".
            val destination = if (period == "unknown") "inherit" else routing.getJSONObject("rules").getJSONObject(priority).getString(period)
            // An unrecognised destination code falls back to RECORD.
            if (destination != "inherit") action = IncidentAction.fromCode(destination) ?: IncidentAction.RECORD
        }
        action
    }.getOrDefault(IncidentAction.RECORD)
}
