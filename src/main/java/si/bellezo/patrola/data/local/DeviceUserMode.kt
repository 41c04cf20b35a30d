/*
 * Enum with two constants, SHARED and PERSONAL.
 */
package si.bellezo.patrola.data.local

enum class DeviceUserMode {
    SHARED,
    PERSONAL
}
