/*
 * Tears down a MapLibre view when its Compose effect leaves. It detaches the lifecycle observer
 * and the touch listener, undoes only the start or resume steps that the shared flags record, and
 * then destroys the view.
 */
package si.bellezo.patrola

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import kotlin.jvm.internal.Ref
import org.maplibre.android.maps.MapView

class PatrolMapLibreDisposableEffect(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
    private val mapView: MapView,
    private val started: Ref.BooleanRef,
    private val resumed: Ref.BooleanRef,
) : DisposableEffectResult {
    override fun dispose() {
        // Detached first, so lifecycle events during teardown no longer reach the observer.
        lifecycle.removeObserver(observer)
        mapView.setOnTouchListener(null)
        stopMap(started, mapView, resumed)
        mapView.onDestroy()
    }
}

// Pauses and stops the map where it was resumed or started, clearing both flags.
internal fun stopMap(started: Ref.BooleanRef, mapView: MapView, resumed: Ref.BooleanRef) {
    // The view is paused before it is stopped, the reverse of how it was started and resumed.
    if (resumed.element) {
        mapView.onPause()
        resumed.element = false
    }
    if (started.element) {
        mapView.onStop()
        started.element = false
    }
}
