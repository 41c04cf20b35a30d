/*
 * Two roles an app user can hold; AppUserEntity defaults to USER.
 */
package si.bellezo.patrola.data.local

enum class AppUserRole {
    ADMIN,
    USER
}
