/*
 * Builds patrol map markers from the UI state and draws them either with MapLibre or on a Compose
 * Canvas followed by a list of labelled rows. patrolMapMarkers merges positioned checkpoints,
 * incidents and the device fix into one list, and color picks each marker's colour in a fixed
 * order of precedence. GuardPatrolMap chooses the renderer through the lazily evaluated
 * mapLibreRenders check. The MapLibre path keeps a remembered MapView tied to the lifecycle,
 * rebuilds a GeoJSON point collection on each update and recentres the camera.
 */
package si.bellezo.patrola

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlin.jvm.internal.Ref
import kotlin.math.cos
import kotlin.math.roundToInt
import org.json.JSONArray
import org.json.JSONObject
import org.maplibre.android.MapLibre
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapView
import org.maplibre.android.maps.Style
import org.maplibre.android.style.expressions.Expression
import org.maplibre.android.style.layers.CircleLayer
import org.maplibre.android.style.layers.PropertyFactory
import org.maplibre.android.style.sources.GeoJsonSource
import si.bellezo.patrola.data.local.NfcPlacementType
import si.bellezo.patrola.localization.GuardText
import si.bellezo.patrola.ui.patrol.GpsTrackPointUiModel
import si.bellezo.patrola.ui.patrol.LoginUiState
import si.bellezo.patrola.ui.patrol.PatrolUiState

// The patrol map: MapLibre where its native renderer loads, otherwise a plain drawing of the same
// markers with their list (the JVM has no MapLibre renderer).

private val mapLibreRenders: Boolean by lazy { runCatching { System.loadLibrary("maplibre") }.isSuccess }

// The code names no tile source, so the MapLibre map has a plain background under the markers.
private const val PATROL_MAP_STYLE = """{"version":8,"sources":{},"layers":[{"id":"background","type":"background","paint":{"background-color":"#101821"}}]}"""

/** The checkpoints with a position, the incidents and the phone's own position as map markers. */
internal fun patrolMapMarkers(state: PatrolUiState, loginUiState: LoginUiState): List<PatrolMapMarker> {
    // A checkpoint without either coordinate is dropped, so it appears neither in the drawing nor
    // in the list.
    val checkpoints = state.requiredCheckpoints.mapNotNull { checkpoint ->
        val latitude = checkpoint.latitude ?: return@mapNotNull null
        val longitude = checkpoint.longitude ?: return@mapNotNull null
        PatrolMapMarker(
            label = checkpoint.requiredOrderLabel,
            floorLabel = checkpoint.floorNumber,
            title = checkpoint.name,
            latitude = latitude,
            longitude = longitude,
            accuracyMeters = checkpoint.gpsAccuracyMeters,
            isIndoor = checkpoint.placementType == NfcPlacementType.INDOOR,
            isBroken = checkpoint.isBroken,
            isScanned = checkpoint.isNfcLogged,
        )
    }
    // Each incident keeps its urgency, which makes color and the status text treat it as an
    // incident.
    val incidents = state.incidentMarkers.map {
        PatrolMapMarker(label = "!", title = it.title, latitude = it.latitude, longitude = it.longitude, incidentUrgency = it.urgency)
    }
    val latitude = state.deviceLatitude
    val longitude = state.deviceLongitude
    // The device marker needs both coordinates and sets showAccuracyCircle. In the Canvas drawing,
    // that flag together with an accuracy value produces the translucent circle.
    val device = if (latitude != null && longitude != null) {
        PatrolMapMarker(
            label = "GPS",
            title = loginUiState.signedInName ?: state.guardName,
            latitude = latitude,
            longitude = longitude,
            accuracyMeters = state.deviceAccuracyMeters,
            showAccuracyCircle = true,
            isDevice = true,
        )
    } else {
        null
    }
    // The device comes last, so the Canvas draws it on top of the other markers. PatrolMapLibre
    // finds it by isDevice when centring the camera.
    return checkpoints + incidents + listOfNotNull(device)
}

/**
 * The first matching case wins: the device beats everything, and an incident beats broken or
 * scanned. For example, a checkpoint that is both broken and scanned gets the broken colour.
 */
private fun PatrolMapMarker.color(): Color = when {
    isDevice -> Color(0xFF42A5F5)
    incidentUrgency != null -> Color(0xFFE53935)
    isBroken -> Color(0xFFC77A43)
    isScanned -> Color(0xFF4CAF50)
    else -> Color(0xFFB0BEC5)
}

@Composable
internal fun GuardPatrolMap(
    markers: List<PatrolMapMarker>,
    track: List<GpsTrackPointUiModel>,
    headingDegrees: Float?,
    observeDeviceRotation: () -> Unit,
    modifier: Modifier,
) {
    // Starts rotation observation once each time the map enters composition.
    LaunchedEffect(Unit) { observeDeviceRotation() }
    // mapLibreRenders is evaluated only once per process, at first use, by trying to load the
    // native library.
    if (mapLibreRenders) {
        PatrolMapLibre(markers, track, headingDegrees, modifier)
        return
    }
    // Rotating the whole layer by minus the heading turns the direction the phone faces to the top
    // of the drawing. With no heading, the drawing stays north-up.
    Canvas(modifier.graphicsLayer { rotationZ = -(headingDegrees ?: 0f) }) {
        val points = markers.map { it.latitude to it.longitude } + track.map { it.latitude to it.longitude }
        if (points.isEmpty()) return@Canvas
        // The centre is the midpoint of the bounding box of markers and track, not their average.
        val midLatitude = (points.minOf { it.first } + points.maxOf { it.first }) / 2
        val midLongitude = (points.minOf { it.second } + points.maxOf { it.second }) / 2
        // A degree of longitude shrinks with the cosine of latitude. At 46° the factor is about
        // 0.69, so east-west offsets are scaled down to match north-south ones.
        val longitudeScale = cos(Math.toRadians(midLatitude))
        // Degrees across the drawing, at least about 20 m, so a single point sits in the middle.
        val span = points.maxOf { maxOf(kotlin.math.abs(it.first - midLatitude), kotlin.math.abs(it.second - midLongitude) * longitudeScale) }
            .coerceAtLeast(0.0002) * 2.2
        // Maps a position to pixels so that the span in degrees covers size.minDimension, with y
        // subtracted so north is up. Example: the minimum span of 0.00044 (0.0002 × 2.2) on a 440
        // px side puts a point 0.0001° north of the middle 100 px above the centre.
        fun at(latitude: Double, longitude: Double) = Offset(
            center.x + ((longitude - midLongitude) * longitudeScale / span * size.minDimension).toFloat(),
            center.y - ((latitude - midLatitude) / span * size.minDimension).toFloat(),
        )
        // The track is drawn first, as segments between consecutive points, so the markers sit on
        // top of it. A track with one point draws nothing.
        track.zipWithNext { a, b -> drawLine(Color(0xFF2A7E88), at(a.latitude, a.longitude), at(b.latitude, b.longitude), 3.dp.toPx()) }
        markers.forEach { marker ->
            val position = at(marker.latitude, marker.longitude)
            val accuracy = marker.accuracyMeters
            // Example: 20 m accuracy is about 0.00018°, so with a span of 0.00044 on a 440 px side
            // the circle's radius is about 180 px.
            if (marker.showAccuracyCircle && accuracy != null) {
                // Metres to degrees of latitude (about 111 km each).
                val radius = (accuracy / 111_000.0 / span * size.minDimension).toFloat()
                drawCircle(marker.color().copy(alpha = 0.25f), radius, position)
            }
            drawCircle(marker.color(), 6.dp.toPx(), position)
            // Indoor markers get a thin white ring over the filled dot.
            if (marker.isIndoor) drawCircle(Color.White, 6.dp.toPx(), position, style = Stroke(1.dp.toPx()))
        }
    }
    // The list is a separate sibling of the Canvas, so it is not rotated with the drawing.
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        markers.forEach { marker ->
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                Text("${marker.label} ${marker.title}", color = marker.color(), style = MaterialTheme.typography.bodySmall)
                // The floor appears only for indoor markers whose floor label is not blank.
                marker.floorLabel?.takeIf { marker.isIndoor && it.isNotBlank() }?.let { GuardText("Floor: $it", style = MaterialTheme.typography.bodySmall) }
                // The status follows the same precedence as color, so a row's text and colour
                // agree.
                val status = when {
                    marker.isDevice -> marker.accuracyMeters?.let { "${it.roundToInt()} m" }
                    marker.incidentUrgency != null -> marker.incidentUrgency
                    marker.isBroken -> "Broken"
                    marker.isScanned -> "Completed"
                    else -> null
                }
                status?.let { GuardText(it, style = MaterialTheme.typography.bodySmall) }
                if (marker.isDevice && headingDegrees != null) Text("${headingDegrees.roundToInt()}°", style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

// The MapLibre map view, kept in step with the activity's lifecycle and torn down with the
// PatrolMapLibreDisposableEffect.
@Composable
private fun PatrolMapLibre(markers: List<PatrolMapMarker>, track: List<GpsTrackPointUiModel>, headingDegrees: Float?, modifier: Modifier) {
    val context = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // remember keeps one MapView for as long as this map stays in composition.
    // MapLibre.getInstance runs before the view is built, and onCreate(null) passes no saved
    // state.
    val mapView = remember {
        MapLibre.getInstance(context)
        MapView(context).apply { onCreate(null) }
    }
    DisposableEffect(lifecycle, mapView) {
        // These flags record whether onStart and onResume have run. They are shared with stopMap
        // and PatrolMapLibreDisposableEffect, so those calls see the same values.
        val started = Ref.BooleanRef()
        val resumed = Ref.BooleanRef()
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_START -> { mapView.onStart(); started.element = true }
                Lifecycle.Event.ON_RESUME -> { mapView.onResume(); resumed.element = true }
                // Any event other than start, resume and stop falls to the else branch here;
                // stopping is handed to stopMap along with both flags.
                Lifecycle.Event.ON_STOP -> stopMap(started, mapView, resumed)
                else -> Unit
            }
        }
        lifecycle.addObserver(observer)
        // PatrolMapLibreDisposableEffect supplies the DisposableEffectResult that ends this
        // effect, given the observer, the view and the flags.
        PatrolMapLibreDisposableEffect(lifecycle, observer, mapView, started, resumed)
    }
    // factory returns the remembered view, so the same MapView is reused across recompositions.
    // update rebuilds the features from the current markers, track and heading each time it runs.
    AndroidView(factory = { mapView }, modifier = modifier, update = { view ->
        val features = JSONArray()
        fun point(latitude: Double, longitude: Double, color: Color) = features.put(
            JSONObject().put("type", "Feature")
                .put("geometry", JSONObject().put("type", "Point").put("coordinates", JSONArray().put(longitude).put(latitude)))
                .put("properties", JSONObject().put("color", "#%06X".format(color.toArgb() and 0xFFFFFF)))
        )
        track.forEach { point(it.latitude, it.longitude, Color(0xFF2A7E88)) }
        markers.forEach { point(it.latitude, it.longitude, it.color()) }
        val geoJson = JSONObject().put("type", "FeatureCollection").put("features", features).toString()
        view.getMapAsync { map ->
            val style = map.style
            // The first update has no style yet, so it loads the plain style and adds the patrol
            // source and one circle layer coloured from each feature's color property. For
            // example, 0xFF42A5F5 masked to its lower 24 bits becomes "#42A5F5". Later updates
            // only replace the GeoJSON.
            if (style == null) {
                map.setStyle(Style.Builder().fromJson(PATROL_MAP_STYLE)) { loaded ->
                    loaded.addSource(GeoJsonSource("patrol", geoJson))
                    loaded.addLayer(
                        CircleLayer("patrol", "patrol").withProperties(
                            PropertyFactory.circleColor(Expression.get("color")),
                            PropertyFactory.circleRadius(6f),
                        )
                    )
                }
            } else {
                // If no patrol source is found, getSourceAs gives null and the data update is
                // skipped, while the camera below still moves.
                style.getSourceAs<GeoJsonSource>("patrol")?.setGeoJson(geoJson)
            }
            // Centred on the phone (else the first marker), turned with the heading.
            (markers.firstOrNull { it.isDevice } ?: markers.firstOrNull())?.let { centre ->
                map.cameraPosition = CameraPosition.Builder()
                    .target(LatLng(centre.latitude, centre.longitude))
                    .zoom(17.0)
                    .bearing((headingDegrees ?: 0f).toDouble())
                    .build()
            }
        }
    })
}
