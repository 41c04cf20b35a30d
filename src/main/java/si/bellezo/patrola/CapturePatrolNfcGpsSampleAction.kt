/*
 * Suspending no-argument function that returns whatever MainActivity.capturePatrolNfcGpsSample
 * yields, including null.
 */
package si.bellezo.patrola

import si.bellezo.patrola.data.repository.GpsLocationSample

private class CapturePatrolNfcGpsSampleAction(
    private val activity: MainActivity,
) : suspend () -> GpsLocationSample? {
    override suspend fun invoke(): GpsLocationSample? {
        return activity.capturePatrolNfcGpsSample()
    }
}
