package si.bellezo.patrola

/**
 * Placeholder glyphs of the launch wordmark ("Guard" and "patrola"): one solid bar per letter, no
 * artwork. Path data is in units of glyph height; x offsets are in units of text height, and the
 * "patrola" word spans 4.621339 text heights, as GuardBrandCanvas expects.
 */
object GuardBrandGeometry {
    private const val GLYPH_WIDTH = 0.55f
    private const val GLYPH_STEP = (4.621339f - GLYPH_WIDTH) / 6f
    private fun word(letters: Int) = List(letters) { index ->
        BrandGlyph(x = index * GLYPH_STEP, width = GLYPH_WIDTH, pathData = "M0,0H${GLYPH_WIDTH}V1H0Z")
    }

    val guard: List<BrandGlyph> = word(5)
    val patrola: List<BrandGlyph> = word(7)
    val guardWidth: Float = 4 * GLYPH_STEP + GLYPH_WIDTH
}

/** Where the two words stand and how far the launch animation has drawn them. */
data class GuardLaunchFrame(
    val guardX: Float,
    val patrolaX: Float,
    val textHeight: Float,
    val letterHeight: Float,
    val tailAlpha: Float,
)

/**
 * The frame at [progress] (0..1 of the 1650 ms timeline): both words centred on one line, the first
 * letters grow during the first 400 ms and the other letters fade in from 300 to 700 ms.
 */
fun guardLaunchFrame(progress: Float, width: Float, height: Float, density: Float): GuardLaunchFrame {
    val gap = 0.3f
    val wordsWidth = GuardBrandGeometry.guardWidth + gap + 4.621339f
    val textHeight = minOf(width / wordsWidth, height * 0.12f, density * 48f)
    val guardX = (width - wordsWidth * textHeight) / 2f
    val t = 1650f * progress.coerceIn(0f, 1f)
    return GuardLaunchFrame(
        guardX = guardX,
        patrolaX = guardX + (GuardBrandGeometry.guardWidth + gap) * textHeight,
        textHeight = textHeight,
        letterHeight = textHeight * (t / 400f).coerceIn(0f, 1f),
        tailAlpha = ((t - 300f) / 400f).coerceIn(0f, 1f),
    )
}
