package si.bellezo.patrola

import android.content.Context
import org.robolectric.RuntimeEnvironment
import si.bellezo.patrola.data.local.PatrolaDatabase

/**
 * The app's database for a test: getInstance keeps one instance per process, and Robolectric gives
 * every test a new application, so the instance of an earlier test is closed and dropped first.
 */
fun freshDatabase(context: Context = RuntimeEnvironment.getApplication()): PatrolaDatabase {
    val instance = PatrolaDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }
    (instance.get(null) as PatrolaDatabase?)?.close()
    instance.set(null, null)
    return PatrolaDatabase.getInstance(context)
}
