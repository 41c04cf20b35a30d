/*
 * Immutable input for adding a floor map held behind a content URI string.
 */
package si.bellezo.patrola.data.repository

data class NewFloorMap(
    val name: String,
    val floorNumber: String,
    val contentUri: String,
    val mimeType: String?
)
