/*
 * Plays a brand animation: GuardAnimatedBrand drives a progress value from 0 to 1 over a 1650 ms
 * linear timeline and passes it as a lambda to GuardBrandCanvas, which redraws both words on each
 * frame. The canvas turns progress into elapsed milliseconds and asks guardLaunchFrame for
 * positions, sizes and tail alpha. It then draws the glyph paths, a highlight that sweeps across
 * them, and a separate laser point with a trail. The animation pauses whenever the lifecycle drops
 * below RESUMED and continues from where it stopped, and onFinished runs after progress reaches 1.
 */
package si.bellezo.patrola

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.asComposePath
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.core.graphics.PathParser
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle

@Composable
fun GuardAnimatedBrand(modifier: Modifier = Modifier, onFinished: () -> Unit) {
    // Kept across recompositions, so a pause keeps the value already reached and the next resume
    // continues from it instead of from 0.
    val progress = remember { Animatable(0f) }
    // The effect is keyed only on lifecycle, so reading the latest callback through this state
    // avoids restarting the animation when the caller passes a new lambda.
    val currentOnFinished by rememberUpdatedState(onFinished)
    val lifecycle = LocalLifecycleOwner.current.lifecycle

    LaunchedEffect(lifecycle) {
        // Leaving RESUMED cancels this block and the animateTo inside it, which leaves progress
        // where it stopped; returning to RESUMED runs the block again.
        lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            // Resume from the current progress with the remaining share of the 1650 ms timeline.
            val remaining = (1650 * (1f - progress.value)).toInt().coerceAtLeast(1)
            // At progress 0.4 the remaining time is 1650 × 0.6 = 990 ms; the 1 ms floor keeps the
            // duration valid when progress is already 1.
            progress.animateTo(
                targetValue = 1f,
                animationSpec = tween(durationMillis = remaining, easing = LinearEasing),
            )
            currentOnFinished()
        }
    }
    // Progress is passed as a lambda so the value is read in the draw scope, letting each
    // animation frame redraw the canvas without recomposing it.
    GuardBrandCanvas(modifier = modifier, progress = { progress.value })
}

@Composable
fun GuardBrandCanvas(modifier: Modifier = Modifier, progress: () -> Float = { 1f }) {
    // Parsed once, and the !! throws if any path data fails to parse. Each list matches its glyph
    // list index by index, which drawWord relies on.
    val guardPaths = remember { GuardBrandGeometry.guard.map { PathParser.createPathFromPathData(it.pathData)!!.asComposePath() } }
    val patrolaPaths = remember { GuardBrandGeometry.patrola.map { PathParser.createPathFromPathData(it.pathData)!!.asComposePath() } }

    Canvas(modifier.clipToBounds().semantics { contentDescription = "GuardPatrola" }) {
        val frame = guardLaunchFrame(progress(), size.width, size.height, density)
        val centerY = size.height / 2f
        // Elapsed time in ms: the laser sweeps from 700 to 1300 and fades out by 1500.
        val t = 1650f * progress().coerceIn(0f, 1f)
        // Example: progress 0.5 gives t = 825 and laserProgress = (825 − 700) / 600 ≈ 0.21.
        val laserProgress = ((t - 700f) / 600f).coerceIn(0f, 1f)
        val laserEnd = frame.patrolaX + frame.textHeight * 4.621339f
        val laserX = frame.guardX + (laserEnd - frame.guardX) * laserProgress

        fun drawWord(glyphs: List<BrandGlyph>, paths: List<androidx.compose.ui.graphics.Path>, x: Float, color: Color) {
            paths.forEachIndexed { index, path ->
                val alpha = if (index == 0) 1f else frame.tailAlpha
                if (alpha <= 0f) return@forEachIndexed
                val glyphHeight = if (index == 0) frame.letterHeight else frame.textHeight
                val glyphLeft = x + glyphs[index].x * frame.textHeight
                val glyphTop = centerY - glyphHeight / 2f
                withTransform({
                    translate(glyphLeft, glyphTop)
                    // Scaling by the glyph height makes path coordinates fractions of that height,
                    // while glyph x offsets are measured in textHeight.
                    scale(glyphHeight, glyphHeight, Offset.Zero)
                }) {
                    drawPath(path, color, alpha = alpha)
                    if (t in 700f..1500f && glyphHeight > 0f) {
                        // Converts the laser's x position into this glyph's scaled units, so the
                        // gradient peaks under the laser and spans 0.65 glyph heights on each
                        // side.
                        val fraction = (laserX - x - glyphs[index].x * frame.textHeight) / glyphHeight
                        // Full strength until 1300 ms, then falls linearly to 0 at 1500 ms; for
                        // example, t = 1400 gives 0.5.
                        val laserAlpha = ((1500f - t) / 200f).coerceIn(0f, 1f)
                        drawPath(
                            path = path,
                            brush = Brush.linearGradient(
                                colors = listOf(Color.Transparent, Color.White.copy(alpha = laserAlpha * 0.85f), Color.Transparent),
                                start = Offset(fraction - 0.65f, 0f),
                                end = Offset(fraction + 0.65f, 0f),
                            ),
                        )
                    }
                }
            }
        }

        drawWord(GuardBrandGeometry.guard, guardPaths, frame.guardX, Color(0xFFF58A28))
        drawWord(GuardBrandGeometry.patrola, patrolaPaths, frame.patrolaX, Color(0xFFF3F6F8))

        if (t in 700f..1500f && frame.textHeight > 0f) {
            // Uses the same sweep and fade as the glyph highlight, so from 1300 ms the point stays
            // at the end while it fades.
            val progressLaser = ((t - 700f) / 600f).coerceIn(0f, 1f)
            val fade = ((1500f - t) / 200f).coerceIn(0f, 1f)
            val start = frame.guardX
            val end = frame.patrolaX + frame.textHeight * 4.621339f
            val laserPoint = Offset(start + (end - start) * progressLaser, centerY + frame.textHeight * 0.55f)
            // The tail trails the point by 22% of the sweep length but never starts before the
            // sweep start, so at the very beginning tail equals the point and no trail is drawn.
            val tail = Offset((laserPoint.x - (end - start) * 0.22f).coerceAtLeast(start), laserPoint.y)
            val color = lerp(Color(0xFFFFB866), Color(0xFFB8DCFF), progressLaser)
            if (laserPoint.x > tail.x) {
                val trail = Brush.linearGradient(listOf(Color.Transparent, color.copy(alpha = fade)), tail, laserPoint)
                // A wide, faint stroke draws the glow, then a thin full-alpha core is drawn with
                // the same gradient.
                drawLine(
                    trail,
                    tail,
                    laserPoint,
                    strokeWidth = density * 5f,
                    cap = StrokeCap.Round,
                    alpha = 0.18f,
                )
                drawLine(
                    trail,
                    tail,
                    laserPoint,
                    strokeWidth = density * 1.3f,
                    cap = StrokeCap.Round,
                )
            }
            // A soft radial halo and a small white dot mark the laser point, with sizes multiplied
            // by density to get pixels.
            drawCircle(Brush.radialGradient(listOf(color.copy(alpha = fade * 0.75f), Color.Transparent), laserPoint, density * 9f), density * 9f, laserPoint)
            drawCircle(Color.White.copy(alpha = fade), density * 1.7f, laserPoint)
        }
    }
}
