/*
 * No-argument function object that calls MainActivity.stopCheckpointGpsCapture when invoked.
 */
package si.bellezo.patrola

private class StopCheckpointGpsCaptureAction(
    private val activity: MainActivity,
) : () -> Unit {
    override fun invoke() {
        activity.stopCheckpointGpsCapture()
    }
}
