/*
 * Resumes the held continuation with the delivered location, which may be null.
 */
package si.bellezo.patrola

import android.location.Location
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

private class ResumeWithLocation(
    private val continuation: CancellableContinuation<Location?>,
) : (Location?) -> Unit {
    override fun invoke(location: Location?) {
        // Skips the resume when the continuation was already cancelled or already resumed.
        if (continuation.isActive) {
            continuation.resume(location)
        }
    }
}
