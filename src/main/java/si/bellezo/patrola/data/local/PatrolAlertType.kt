/*
 * Alert kinds, stored as text through PatrolTypeConverters in patrol_alerts.
 */
package si.bellezo.patrola.data.local

enum class PatrolAlertType {
    MISSED_START,
    MISSED_CHECKPOINT,
    OUT_OF_ORDER_SCAN,
    NO_MOVEMENT,
    WRONG_LOCATION_SCAN
}
