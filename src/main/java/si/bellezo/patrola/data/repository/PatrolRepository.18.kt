package si.bellezo.patrola.data.repository

import java.util.Locale
import org.json.JSONArray
import si.bellezo.patrola.data.local.AppSettingsDao
import si.bellezo.patrola.data.local.PatrolScheduleDao
import si.bellezo.patrola.data.local.PatrolScheduleEntity
import si.bellezo.patrola.data.local.ScheduleCheckpointEntity

class PatrolRepository(
    private val patrolScheduleDao: PatrolScheduleDao,
    private val appSettingsDao: AppSettingsDao
) {

    private suspend fun importEnterpriseSchedules(
        schedules: JSONArray?,
        checkpointIdsBySource: Map<String, Long>,
        now: Long
    ): Int {
        if (schedules == null) return 0
        // A null array leaves schedules untouched. An empty array is taken as "no schedules" and
        // deactivates all active ones.
        if (schedules.length() == 0) {
            patrolScheduleDao.deactivateActiveSchedules(now)
            return 0
        }
        val existingSchedules = patrolScheduleDao.getAllSchedules()
        val enterpriseScheduleIds = mutableSetOf<Long>()
        val sourceScheduleIds = mutableSetOf<String>()
        var importedCount = 0
        for (index in 0 until schedules.length()) {
            val item = schedules.optJSONObject(index) ?: continue
            val name = item.optCleanString("routeName")
                ?: item.optCleanString("name")
                ?: item.optCleanString("label")
                ?: "Web patrol ${index + 1}"
            // Items without a valid start minute are skipped entirely.
            val startMinute = item.optInt("startMinuteOfDay", -1).takeIf { it in 0..1439 } ?: continue
            val durationMinutes = item.optInt("durationMinutes", -1).takeIf { it > 0 } ?: 60
            // The derived end wraps past midnight: start 1380 plus 60 minutes gives 1440 mod 1440
            // = 0.
            val endMinute = item.optInt("endMinuteOfDay", -1).takeIf { it in 0..1439 } ?: ((startMinute + durationMinutes).mod(1440))
            val randomEnabled = item.optBoolean("randomPatrolEnabled", false)
            // The random window is capped at the duration, so with the default 60, a request of 90
            // becomes 60.
            val randomDuration = item.optInt("randomPatrolDurationMinutes", 60).coerceIn(1, durationMinutes)
            // Day-of-week bit mask: Saturday, Sunday/holiday, otherwise the five weekdays.
            val maskedDays = when (item.optCleanString("kind")?.uppercase(Locale.ROOT)) {
                "SATURDAY" -> 32
                "SUNDAY_HOLIDAY" -> 64
                else -> 31
            }
            val sourceId = item.optCleanString("id")
                ?: "legacy:$name:$maskedDays:$startMinute:$endMinute"
            // A repeated identity throws partway through, before the deactivation pass runs.
            if (!sourceScheduleIds.add(sourceId)) throw IllegalStateException("Duplicate schedule identity in web configuration.")
            // Prefer the server identity; otherwise fall back to a single unclaimed
            // local schedule with the same name, times and days.
            val existingBySource = existingSchedules.filter { it.serverScheduleId == sourceId }.singleOrNull()
            val existingByShape = existingBySource ?: existingSchedules.filter {
                // Schedules already claimed in this run are excluded so two same-shaped items
                // never update one row. Two or more matches give null, and a new row is inserted.
                it.serverScheduleId == null && it.scheduleId !in enterpriseScheduleIds &&
                    it.name.equals(name, ignoreCase = true) && it.startMinuteOfDay == startMinute &&
                    it.endMinuteOfDay == endMinute && it.daysOfWeekMask == maskedDays
            }.singleOrNull()
            val scheduleEntity = PatrolScheduleEntity(
                scheduleId = existingByShape?.scheduleId ?: 0L,
                serverScheduleId = sourceId,
                name = name,
                startMinuteOfDay = startMinute,
                endMinuteOfDay = endMinute,
                nfcRequiredScanOrder = (appSettingsDao.getSettings() ?: defaultAppSettings()).nfcRequiredScanOrder,
                checkpointCount = checkpointIdsBySource.size,
                randomPatrolEnabled = randomEnabled,
                randomPatrolDurationMinutes = randomDuration,
                daysOfWeekMask = maskedDays,
                isActive = true,
                createdAtEpochMillis = existingByShape?.createdAtEpochMillis ?: now,
                updatedAtEpochMillis = now
            )
            val scheduleId = if (existingByShape == null) {
                patrolScheduleDao.insertSchedule(scheduleEntity)
            } else {
                patrolScheduleDao.updateSchedule(scheduleEntity)
                existingByShape.scheduleId
            }
            enterpriseScheduleIds += scheduleId
            if (checkpointIdsBySource.isNotEmpty()) {
                // Duplicate checkpoint ids are dropped. Order is 1-based and follows the map's
                // iteration order.
                val checkpoints = checkpointIdsBySource.values.distinct().mapIndexed { order, checkpointId ->
                    ScheduleCheckpointEntity(scheduleId, checkpointId, order + 1)
                }
                patrolScheduleDao.replaceScheduleCheckpoints(scheduleId, checkpoints)
            } else {
                patrolScheduleDao.deleteScheduleCheckpoints(scheduleId)
            }
            importedCount += 1
        }
        // Any stored schedule not matched or inserted in this run is deactivated, local ones
        // included. So a skipped item's earlier schedule is switched off too.
        existingSchedules.filterNot { it.scheduleId in enterpriseScheduleIds }.forEach { patrolScheduleDao.updateSchedule(it.copy(isActive = false, updatedAtEpochMillis = now)) }
        return importedCount
    }

}
