package si.bellezo.patrola

import android.content.Context
import kotlinx.coroutines.sync.Mutex
import org.robolectric.RuntimeEnvironment
import si.bellezo.patrola.data.local.PatrolaDatabase
import si.bellezo.patrola.data.repository.PatrolRepository

/**
 * The app's database for a test: getInstance keeps one instance per process, and Robolectric gives
 * every test a new application, so the instance of an earlier test is closed and dropped first.
 * The repository's upload locks are process-wide too: an upload that an earlier test left suspended
 * on its paused main looper would hold one for good, so it is released.
 */
fun freshDatabase(context: Context = RuntimeEnvironment.getApplication()): PatrolaDatabase {
    val instance = PatrolaDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }
    (instance.get(null) as PatrolaDatabase?)?.close()
    instance.set(null, null)
    listOf("uploadMutex", "nfcUploadMutex").forEach { name ->
        val lock = PatrolRepository::class.java.getDeclaredField(name).apply { isAccessible = true }.get(null) as Mutex
        if (lock.isLocked) lock.unlock()
    }
    return PatrolaDatabase.getInstance(context)
}
