/*
 * Defines exactly two login roles, ADMIN and USER, which carry no extra data.
 */
package si.bellezo.patrola.ui.patrol

enum class LoginRole {
    ADMIN,
    USER
}
