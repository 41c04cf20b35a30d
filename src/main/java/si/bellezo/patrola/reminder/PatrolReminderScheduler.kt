/*
 * Keeps one patrol reminder alarm armed and turns its firing into a notification. Both reschedule
 * and receive run under one mutex, so recomputing the next reminder, writing the
 * "patrola_reminders" preferences and arming or cancelling the alarm never interleave.
 * scheduleNext stores the chosen reminder's key, name, start and remind times. receive checks a
 * firing against those stored values and a fresh recomputation before notifying, records the key
 * as delivered, then always arms the next alarm.
 */
package si.bellezo.patrola.reminder

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlin.math.max
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import si.bellezo.patrola.MainActivity
import si.bellezo.patrola.R
import si.bellezo.patrola.data.local.PatrolaDatabase
import si.bellezo.patrola.localization.GuardTranslations

object PatrolReminderScheduler {
  private const val ACTION = "si.bellezo.patrola.PATROL_REMINDER"
  private val mutex = Mutex()
  private fun prefs(context: Context) = context.getSharedPreferences("patrola_reminders", Context.MODE_PRIVATE)
  private fun alarm(context: Context) = context.getSystemService(AlarmManager::class.java)!!
  /**
   * Request code 41 with a fixed action yields the same PendingIntent on every call, so a new
   * alarm replaces the previous one and cancel finds it.
   */
  private fun intent(context: Context) = PendingIntent.getBroadcast(context, 41, Intent(context, PatrolReminderReceiver::class.java).setAction(ACTION), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

  suspend fun reschedule(context: Context) = mutex.withLock { scheduleNext(context) }

  private suspend fun scheduleNext(context: Context) {
    val db = PatrolaDatabase.getInstance(context)
    val settings = db.appSettingsDao().getSettings()
    // Missing settings, a disabled scheduler or a non-enrolled device clears both the alarm and
    // the stored key, so a late firing cannot match in receive.
    if (settings == null || !settings.schedulerEnabled || settings.enterpriseSyncReason == "device_not_enrolled") {
      alarm(context).cancel(intent(context)); prefs(context).edit().remove("key").apply(); return
    }
    val delivered = prefs(context).getStringSet("delivered", emptySet()).orEmpty()
    // Keys already delivered are passed to the calculation, which skips them.
    val reminder = nextPatrolReminder(db.patrolScheduleDao().getActiveSchedules(), db.holidayDateDao().observeHolidayDatesForCountry(settings.countryCode).first().toSet(), settings.alarmBeforeMinutes, System.currentTimeMillis(), delivered = delivered, sessions = db.patrolSessionDao().observeAllSessions().first())
    if (reminder == null) { alarm(context).cancel(intent(context)); if (prefs(context).getString("key", null) !in delivered) { context.getSystemService(NotificationManager::class.java)!!.cancel(42); prefs(context).edit().remove("key").apply() }; return }
    // Schedule 7 starting at 1700000000000 gives "7:1700000000000". receive compares the
    // recomputed reminder against this string.
    val key = "${reminder.scheduleId}:${reminder.startAt}"
    prefs(context).edit().putString("key", key).putString("name", reminder.name).putLong("start", reminder.startAt).putLong("remind", reminder.remindAt).apply()
    // A remind time already in the past is moved to half a second from now, so a late reminder
    // still fires promptly instead of being set in the past.
    val trigger = max(reminder.remindAt, System.currentTimeMillis() + 500)
    if (Build.VERSION.SDK_INT >= 31 && !alarm(context).canScheduleExactAlarms()) {
      // Fall back to an inexact alarm when exact alarms aren't allowed.
      alarm(context).setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, trigger, intent(context))
    } else {
      // Exact scheduling can still throw SecurityException, and that case falls back to the same
      // inexact call as above.
      try { alarm(context).setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, trigger, intent(context)) } catch (_: SecurityException) { alarm(context).setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, trigger, intent(context)) }
    }
  }

  suspend fun receive(context: Context, action: String?) = mutex.withLock {
    val prefs = prefs(context); val now = System.currentTimeMillis(); val expected = prefs.getString("key", null); val delivered = prefs.getStringSet("delivered", emptySet()).orEmpty()
    val db = PatrolaDatabase.getInstance(context)
    val settings = db.appSettingsDao().getSettings()
    // Recompute the next reminder so a stale alarm doesn't notify about a reminder
    // that no longer exists.
    val current = settings?.let {
      nextPatrolReminder(
        db.patrolScheduleDao().getActiveSchedules(),
        db.holidayDateDao().observeHolidayDatesForCountry(it.countryCode).first().toSet(),
        it.alarmBeforeMinutes,
        now,
        delivered = delivered,
        sessions = db.patrolSessionDao().observeAllSessions().first()
      )
    }
    // Deliver only between the reminder time and one minute after the patrol start;
    // otherwise the alarm is ignored and replaced by the next one.
    val active = action == ACTION && expected != null && expected !in delivered && now in prefs.getLong("remind", Long.MAX_VALUE)..(prefs.getLong("start", 0L) + 60_000L)
    if (active && settings != null && settings.schedulerEnabled && settings.enterpriseSyncReason != "device_not_enrolled" && current?.let { "${it.scheduleId}:${it.startAt}" } == expected) {
      // Keeps at most 63 earlier keys plus the new one, so the set never exceeds 64 entries.
      prefs.edit().putStringSet("delivered", (delivered.toList().takeLast(63) + expected).toSet()).apply()
      val userSettingsPrefs = context.getSharedPreferences("patrola_user_settings", Context.MODE_PRIVATE)
      val userKey = userSettingsPrefs.getString("reminder-user-key", null)
      // When a user key is stored, that user's sound preference (default true) takes precedence
      // over the database beep setting.
      val sound = if (userKey != null) userSettingsPrefs.getBoolean("$userKey:scheduler-sound", true) else settings.alarmBeepEnabled
      showNotification(context, prefs.getString("name", "Patrol").orEmpty(), prefs.getLong("start", now), sound, settings.appLanguageCode)
    }
    // Runs whether or not a notification was shown, so an ignored or stale alarm is still replaced
    // by the next one.
    scheduleNext(context)
  }

  private fun showNotification(context: Context, name: String, start: Long, sound: Boolean, language: String?) {
    // Without notification permission on API 33+, the method returns silently, and the reminder
    // stays marked as delivered.
    if (Build.VERSION.SDK_INT >= 33 && ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return
    val manager = context.getSystemService(NotificationManager::class.java)!!
    // A channel's sound can't be changed once it is created, so sound and silent reminders use
    // separate channel ids.
    val channelId = if (sound) "patrol-reminders-sound-v1" else "patrol-reminders-visual-v1"
    manager.createNotificationChannel(NotificationChannel(channelId, GuardTranslations.translate(if (sound) "Patrol reminders with sound" else "Visual patrol reminders", language), NotificationManager.IMPORTANCE_HIGH).apply { enableVibration(sound); setSound(if (sound) RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION) else null, AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build()) })
    val open = PendingIntent.getActivity(context, 42, Intent(context, MainActivity::class.java), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    val time = Instant.ofEpochMilli(start).atZone(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("HH:mm"))
    // The public version shows only a generic title on a locked screen, which hides the patrol
    // name and time.
    val notification = NotificationCompat.Builder(context, channelId).setSmallIcon(R.drawable.ic_guard_notification).setContentTitle(GuardTranslations.translate("Upcoming patrol · $time", language)).setContentText(name).setContentIntent(open).setAutoCancel(true).setCategory(NotificationCompat.CATEGORY_REMINDER).setVisibility(NotificationCompat.VISIBILITY_PRIVATE).setPublicVersion(NotificationCompat.Builder(context, channelId).setSmallIcon(R.drawable.ic_guard_notification).setContentTitle(GuardTranslations.translate("Patrola reminder", language)).build()).build()
    // The fixed id 42 makes each reminder replace the previous one, and scheduleNext cancels this
    // id when no reminder remains and the stored one was not delivered.
    manager.notify(42, notification)
  }
}
