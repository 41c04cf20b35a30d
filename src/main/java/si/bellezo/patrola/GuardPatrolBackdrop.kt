/*
 * Paints a dark backdrop with a soft radial glow at the top-left and two thin tilted translucent
 * bars. Every size and offset is scaled from the smaller screen dimension, so the pattern keeps
 * its proportions. The background string picks a strength factor that multiplies each alpha.
 */
package si.bellezo.patrola

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.math.min
import si.bellezo.patrola.ui.theme.PatrolaTheme

@Composable
fun GuardPatrolBackdrop(modifier: Modifier = Modifier, background: String = "MEDIUM") {
    // The user's background level (APP_BACKGROUND_STYLES): LOW draws the glow and bars weaker, HIGH stronger.
    val strength = when (background) { "LOW" -> 0.5f; "HIGH" -> 1.6f; else -> 1f }
    BoxWithConstraints(
        modifier = modifier
            .fillMaxSize()
            .background(Color(0xFF101821)),
    ) {
        val width = maxWidth
        val height = maxHeight
        // Uses 900 dp as the reference size, so a 360×800 dp screen gives 0.4 and 480f.scaled()
        // gives 192 dp.
        val scale = min(width.value, height.value) / 900f
        fun Float.scaled(): Dp = (this * scale).dp

        // The negative offset pushes the glow partly off the top-left corner. With HIGH its inner
        // alpha is 0.18 × 1.6 = 0.288.
        Box(
            modifier = Modifier
                .size(480f.scaled())
                .align(Alignment.TopStart)
                .offset((-88f).scaled(), (-52f).scaled())
                .background(
                    brush = Brush.radialGradient(
                        colors = listOf(
                            Color(0xFF2A7E88).copy(alpha = 0.18f * strength),
                            Color.Transparent,
                        ),
                    ),
                ),
        )

        // graphicsLayer comes before offset, so the 42-unit shift runs along the rotated bar's
        // axis instead of the screen's x axis. Only x is given, so the y offset is zero.
        Box(
            modifier = Modifier
                .size(353f.scaled(), 16f.scaled())
                .align(Alignment.CenterEnd)
                .graphicsLayer {
                    rotationZ = -26.6f
                }
                .offset(42f.scaled())
                .background(Color(0xFF0E2932).copy(alpha = 0.38f * strength)),
        )

        // Same rotate-then-offset order as the bar above; at HIGH its alpha is 0.30 × 1.6 = 0.48.
        Box(
            modifier = Modifier
                .size(280f.scaled(), 12f.scaled())
                .align(Alignment.Center)
                .graphicsLayer {
                    rotationZ = -8f
                }
                .offset(178f.scaled(), 34f.scaled())
                .background(Color(0xFF123942).copy(alpha = 0.30f * strength)),
        )
    }
}

@Preview
@Composable
private fun GuardPatrolBackdropPreview() {
    // The preview uses the default "MEDIUM" background, so its strength is 1.
    PatrolaTheme {
        GuardPatrolBackdrop()
    }
}
