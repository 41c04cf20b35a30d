/*
 * Holds one glyph's horizontal offset, its width and its path data string as immutable values.
 */
package si.bellezo.patrola

data class BrandGlyph(
    val x: Float,
    val width: Float,
    val pathData: String,
)
