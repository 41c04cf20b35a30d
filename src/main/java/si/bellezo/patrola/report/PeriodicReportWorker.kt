/*
 * Sends a scheduled report email from a WorkManager worker. It reads the settings row, then stops
 * with success if reports are off, no recipient is set, the mail settings are incomplete or the
 * report is not yet due. When all checks pass, it builds the latest report through the repository
 * and sends it over SMTP. It stores the send time in SharedPreferences, and that time drives later
 * due checks. Skipped runs return success, and only a failure while sending or recording asks
 * WorkManager to retry.
 */
package si.bellezo.patrola.report

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import java.time.Instant
import java.time.ZoneId
import java.util.Locale
import si.bellezo.patrola.data.local.PatrolaDatabase
import si.bellezo.patrola.data.repository.PatrolRepository

class PeriodicReportWorker(
    appContext: Context,
    workerParams: WorkerParameters
) : CoroutineWorker(appContext, workerParams) {

    override suspend fun doWork(): Result {
        val database = PatrolaDatabase.getInstance(applicationContext)
        // A missing settings row counts as nothing to do, and returning success keeps WorkManager
        // from retrying it.
        val settings = database.appSettingsDao().getSettings() ?: return Result.success()
        if (!settings.periodicReportsEnabled) {
            return Result.success()
        }

        val recipient = settings.periodicReportRecipientEmail
            ?.trim()
            .orEmpty()
        if (recipient.isBlank()) {
            return Result.success()
        }

        val directConfig = settings.toDirectEmailConfigOrNull() ?: return Result.success()
        if (settings.reportEmailDeliveryMethod == "GMAIL" &&
            settings.gmailAccountEmail.isNullOrBlank()
        ) {
            return Result.success()
        }
        if (!isReportDue(settings.periodicReportFrequency, settings.periodicReportDay)) {
            return Result.success()
        }

        val repository = PatrolRepository(
            database,
            database.appUserDao(),
            database.guardDao(),
            database.checkpointDao(),
            database.floorMapDao(),
            database.floorMapPointDao(),
            database.patrolScheduleDao(),
            database.patrolSessionDao(),
            database.gpsTrackPointDao(),
            database.nfcScanDao(),
            database.patrolAlertDao(),
            database.issueReportDao(),
            database.appSettingsDao(),
            database.holidayCountryDao(),
            database.holidayDateDao(),
            database.loginLogDao()
        )
        val payload = repository.buildLatestReportEmailPayload() ?: return Result.success()

        // markReportSent runs only after the send returns. A failed send therefore leaves the
        // stored time unchanged, so the report is still due on the retry.
        return runCatching {
            sendEmailDirect(directConfig, recipient, payload, settings.periodicReportsHtml)
            markReportSent()
            Result.success()
        }.getOrElse {
            Result.retry()
        }
    }

    private fun isReportDue(frequency: String, day: Int): Boolean {
        val prefs = applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val now = Instant.now().atZone(ZoneId.systemDefault())
        // A stored value of 0, or no value at all, means no report has been sent yet.
        val lastSent = prefs.getLong(KEY_LAST_SENT_AT, 0L)
            .takeIf { it > 0L }
            ?.let { Instant.ofEpochMilli(it).atZone(ZoneId.systemDefault()) }

        return when (frequency.uppercase(Locale.ROOT)) {
            "WEEKLY" -> {
                // Day numbers follow ISO weekdays, where 1 is Monday and 7 is Sunday. Values
                // outside that range are clamped, so 9 becomes Sunday.
                val dueToday = now.dayOfWeek.value == day.coerceIn(1, 7)
                dueToday && lastSent?.toLocalDate() != now.toLocalDate()
            }

            "MONTHLY" -> {
                // Clamping to the month length moves late days to the last day. For example, day
                // 31 in a 28-day February becomes the 28th.
                val dueDay = day.coerceIn(1, now.toLocalDate().lengthOfMonth())
                val dueToday = now.dayOfMonth == dueDay
                // This allows at most one send per calendar month, and the year is compared so
                // that the same month in a later year still counts.
                dueToday && (lastSent == null || lastSent.year != now.year || lastSent.monthValue != now.monthValue)
            }

            else -> lastSent?.toLocalDate() != now.toLocalDate()
        }
    }

    /**
     * apply() writes asynchronously, so the time is committed in the background.
     */
    private fun markReportSent() {
        applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putLong(KEY_LAST_SENT_AT, System.currentTimeMillis())
            .apply()
    }

    companion object {
        private const val PREFS_NAME = "periodic_report_worker"
        private const val KEY_LAST_SENT_AT = "last_sent_at"
    }
}
