/*
 * Closed set of three modes; OUTDOOR shares its name with NfcPlacementType.OUTDOOR.
 */
package si.bellezo.patrola.data.local

enum class NfcGpsSecureScanMode {
    ALL,
    OUTDOOR,
    OFF
}
