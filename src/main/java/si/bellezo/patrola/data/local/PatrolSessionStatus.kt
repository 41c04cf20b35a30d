/*
 * Lists the lifecycle and outcome states a patrol session's status can hold.
 */
package si.bellezo.patrola.data.local

enum class PatrolSessionStatus {
    SCHEDULED,
    ACTIVE,
    COMPLETED,
    INCOMPLETE,
    MISSED,
    FAILED,
    SUSPICIOUS,
}
