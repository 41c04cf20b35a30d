/*
 * No-argument function object that calls MainActivity.startCheckpointGpsCapture when invoked.
 */
package si.bellezo.patrola

private class StartCheckpointGpsCaptureAction(
    private val activity: MainActivity,
) : () -> Unit {
    override fun invoke() {
        activity.startCheckpointGpsCapture()
    }
}
