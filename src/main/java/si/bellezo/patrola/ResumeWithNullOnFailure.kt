/*
 * Failure listener that resumes the held continuation with null, so callers see a failure as no
 * location.
 */
package si.bellezo.patrola

import android.location.Location
import com.google.android.gms.tasks.OnFailureListener
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

private class ResumeWithNullOnFailure(
    private val continuation: CancellableContinuation<Location?>,
) : OnFailureListener {
    override fun onFailure(exception: Exception) {
        // Does nothing once the continuation is no longer active.
        if (continuation.isActive) {
            continuation.resume(null)
        }
    }
}
