/*
 * Floor map display data: image content URI, nullable MIME type and the view's stored rotation,
 * scale and translation.
 */
package si.bellezo.patrola.ui.patrol

data class FloorMapUiModel(
    val id: Long,
    val name: String,
    val floorNumber: String,
    val contentUri: String,
    val mimeType: String?,
    val viewRotationDeg: Float,
    val viewScale: Float,
    val viewTranslateX: Float,
    val viewTranslateY: Float
)
