/*
 * Builds the app's single Material 3 theme from a dark color scheme mapped from the palette, a
 * custom shape scale and the shared typography, all applied through one composable wrapper. Every
 * screen wrapped in PatrolaTheme gets the same dark colors, shapes and text styles.
 */
package si.bellezo.patrola.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Error reuses the guard accent, so error states share a color with tertiary, and the transparent
 * surfaceTint stops elevated surfaces from taking a primary tint.
 */
val PatrolaColorScheme =
    darkColorScheme(
        primary = PatrolBlueSoft,
        onPrimary = PatrolBlue,
        primaryContainer = PatrolBlueLight,
        onPrimaryContainer = PatrolWhite,
        secondary = PatrolBlueMist,
        onSecondary = PatrolBlue,
        secondaryContainer = PatrolGlass,
        onSecondaryContainer = PatrolWhite,
        tertiary = PatrolaGuardAccent,
        onTertiary = PatrolBlue,
        error = PatrolaGuardAccent,
        onError = PatrolBlue,
        errorContainer = Color(0xFF49301D),
        onErrorContainer = Color(0xFFFFDBC7),
        background = PatrolBlue,
        onBackground = PatrolWhite,
        surface = PatrolGlassStrong,
        onSurface = PatrolWhite,
        surfaceVariant = PatrolGlass,
        onSurfaceVariant = PatrolBlueMist,
        surfaceTint = Color.Transparent,
        surfaceContainerLowest = PatrolBlue,
        surfaceContainerLow = Color(0xFF131E29),
        surfaceContainer = PatrolGlassStrong,
        surfaceContainerHigh = PatrolGlass,
        surfaceContainerHighest = PatrolBlueLight,
        outline = PatrolBlueSoft,
        outlineVariant = PatrolOutline,
    )

@Composable
fun PatrolaTheme(
    darkTheme: Boolean = true,
    dynamicColor: Boolean = false,
    content: @Composable () -> Unit,
) {
    // Supplies the fixed scheme, shapes and the Typography from Type.kt to all content.
    MaterialTheme(
        colorScheme = PatrolaColorScheme,
        shapes = PatrolaShapes,
        typography = Typography,
        content = content,
    )
}

/**
 * This is also the medium shape slot below, so cards and components using
 * MaterialTheme.shapes.medium get the same 10 dp corners.
 */
val PatrolaCardShape = RoundedCornerShape(10.dp)

/**
 * Corner radii grow from 6 dp to 24 dp across the five slots.
 */
private val PatrolaShapes =
    Shapes(
        extraSmall = RoundedCornerShape(6.dp),
        small = RoundedCornerShape(8.dp),
        medium = PatrolaCardShape,
        large = RoundedCornerShape(16.dp),
        extraLarge = RoundedCornerShape(24.dp),
    )
