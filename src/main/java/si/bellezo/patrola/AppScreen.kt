/*
 * Names the three app screens as enum constants, whose ordinals follow declaration order.
 */
package si.bellezo.patrola

enum class AppScreen {
    FRONT,
    SETTINGS,
    USER_SETTINGS,
}
