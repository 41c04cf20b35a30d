/*
 * Lists where patrol map coordinates came from, including a value for none.
 */
package si.bellezo.patrola

enum class PatrolMapCoordinateSource { CONFIRMED_MAP, PHONE_GPS, DERIVED_GPS, NONE }
