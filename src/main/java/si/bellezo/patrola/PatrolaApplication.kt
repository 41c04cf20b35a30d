/*
 * At app launch, starts a coroutine that watches the database and reschedules patrol reminders
 * whenever settings, active schedules, holiday dates or sessions change. The combined values are
 * thrown away, and each emission only triggers a new reschedule.
 */
package si.bellezo.patrola

import android.app.Application
import android.util.Log
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import si.bellezo.patrola.data.local.PatrolaDatabase
import si.bellezo.patrola.reminder.PatrolReminderScheduler

class PatrolaApplication : Application() {
    /**
     * SupervisorJob keeps one failing child from cancelling the whole scope, and the IO dispatcher
     * runs the database flows off the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onCreate() {
        super.onCreate()
        val db = PatrolaDatabase.getInstance(this)
        scope.launch {
            // Settings feed combine directly and also pick the holiday country; flatMapLatest
            // drops the old country's query when it changes, and null settings fall back to "SI".
            val settings = db.appSettingsDao().observeSettings()
            // Ob vsaki spremembi nastavitev, urnikov, praznikov ali sej ponovno razporedi opomnike.
            combine(
                settings,
                db.patrolScheduleDao().observeActiveSchedules(),
                settings.flatMapLatest { s ->
                    db.holidayDateDao().observeHolidayDatesForCountry(s?.countryCode ?: "SI")
                },
                db.patrolSessionDao().observeAllSessions(),
            ) { _, _, _, _ -> }.collect {
                // Only cancellation propagates; other failures are logged so one failed
                // reschedule doesn't end collection.
                try {
                    // Combine emits only after all four flows have produced a value, so the first
                    // reschedule waits for each of them.
                    PatrolReminderScheduler.reschedule(this@PatrolaApplication)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    Log.e("PatrolaApplication", "Reminder reschedule failed", e)
                }
            }
        }
    }
}
