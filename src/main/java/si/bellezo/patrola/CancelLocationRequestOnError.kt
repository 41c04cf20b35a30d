/*
 * Error handler that ignores the Throwable it receives and only cancels the held
 * CancellationTokenSource.
 */
package si.bellezo.patrola

import com.google.android.gms.tasks.CancellationTokenSource

private class CancelLocationRequestOnError(
    private val cancellation: CancellationTokenSource,
) : (Throwable) -> Unit {
    override fun invoke(throwable: Throwable) {
        cancellation.cancel()
    }
}
