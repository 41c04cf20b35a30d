/*
 * Links a checkpoint to a floor map at a float x/y image position.
 */
package si.bellezo.patrola.ui.patrol

data class FloorMapPointUiModel(
    val floorMapId: Long,
    val checkpointId: Long,
    val imageXFraction: Float,
    val imageYFraction: Float
)
