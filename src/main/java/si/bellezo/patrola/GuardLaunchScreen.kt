/*
 * Builds the launch screen: a full-screen dark box that draws GuardAnimatedBrand and passes it
 * onFinished, then a dimmed credit line above it at the bottom. It also defines a layout modifier
 * that fixes a child's height to a share of the parent's bounds, and a thin wrapper around
 * GuardBrandCanvas.
 */
package si.bellezo.patrola

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.layout
import androidx.compose.ui.unit.dp
import si.bellezo.patrola.localization.GuardText

@Composable
fun GuardLaunchScreen(
    onFinished: () -> Unit,
) {
    val patrolNavy = Color(0xFF121416)
    val alabaster = Color(0xFFF3F6F8)

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(patrolNavy),
    ) {
        GuardAnimatedBrand(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 20.dp),
            onFinished = onFinished,
        )

        // Declared after the brand so the Box draws it on top; navigationBarsPadding keeps it
        // above the system navigation bar.
        GuardText(
            text = "Example Studio™",
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .navigationBarsPadding()
                .padding(bottom = 24.dp),
            color = alabaster.copy(alpha = 0.72f),
            style = MaterialTheme.typography.labelLarge,
        )
    }
}

fun Modifier.compactDashboardHero(): Modifier {
    // Only the height constraints change; width constraints pass through untouched, so the child
    // keeps its own width rules.
    return layout { measurable, constraints ->
        // Fix the height to 80% of the bounded maximum, or the minimum when unbounded.
        val scaledMaxHeight = if (constraints.hasBoundedHeight) {
            (constraints.maxHeight * 0.80f).toInt()
        } else {
            constraints.minHeight
        }
        // With a bounded maxHeight of 1000 px, min and max both become 800 px, so the child cannot
        // choose another height.
        val placeable = measurable.measure(
            constraints.copy(
                minHeight = scaledMaxHeight,
                maxHeight = scaledMaxHeight,
            ),
        )
        layout(placeable.width, placeable.height) {
            // placeRelative mirrors x in right-to-left layouts, so 0 is always the start edge.
            placeable.placeRelative(0, 0)
        }
    }
}

@Composable
fun GuardBrandMark(modifier: Modifier = Modifier) {
    GuardBrandCanvas(modifier = modifier)
}
