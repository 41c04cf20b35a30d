/*
 * Handles reminder broadcasts by passing the intent action to `PatrolReminderScheduler.receive` on
 * an IO coroutine, with `goAsync` keeping the broadcast open until that work ends.
 */
package si.bellezo.patrola.reminder

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class PatrolReminderReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val result = goAsync()
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            // `finish` runs in `finally`, so the broadcast is released even if `receive` throws.
            try { PatrolReminderScheduler.receive(context.applicationContext, intent.action) } finally { result.finish() }
        }
    }
}
