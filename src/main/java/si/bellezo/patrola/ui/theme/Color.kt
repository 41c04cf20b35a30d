/*
 * Defines the app's fixed palette as ARGB colors, where later values alias earlier ones, so
 * editing a base color such as PatrolaGuardAccent also changes every alias built on it.
 */
package si.bellezo.patrola.ui.theme

import androidx.compose.ui.graphics.Color

val PatrolWhite = Color(0xFFF3F6F8)

val PatrolaGuardAccent = Color(0xFFC77A43)

val PatrolaTimeAccent = Color(0xFF75D3A5)

val PatrolSuccess = Color(0xFF35A66D)

val PatrolStop = Color(0xFFD75D64)

/**
 * Danger, warning and error all resolve to the guard accent, so they render identically.
 */
val PatrolDanger = PatrolaGuardAccent

val PatrolWarning = PatrolaGuardAccent

val PatrolError = PatrolDanger

val PatrolBlue = Color(0xFF101821)

val PatrolBlueDark = Color(0xFF101821)

val PatrolBlueLight = Color(0xFF263F56)

val PatrolBlueSoft = Color(0xFF7E9DB8)

val PatrolBlueMist = Color(0xFFA7B7C5)

val PatrolGlass = Color(0xFF1D2D3B)

val PatrolGlassStrong = Color(0xFF172431)

val PatrolOutline = Color(0xFF314657)

val PatrolLightBackground = PatrolBlue

val PatrolLightSurface = PatrolGlassStrong

val PatrolLightSurfaceVariant = PatrolGlass

val PatrolLightText = PatrolWhite

val PatrolLightMuted = PatrolBlueMist

val PatrolLightOutline = PatrolOutline
