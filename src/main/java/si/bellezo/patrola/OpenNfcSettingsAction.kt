/*
 * No-argument function object that calls MainActivity.openNfcSettings when invoked.
 */
package si.bellezo.patrola

private class OpenNfcSettingsAction(
    private val activity: MainActivity,
) : () -> Unit {
    override fun invoke() {
        activity.openNfcSettings()
    }
}
