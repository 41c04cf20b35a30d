/*
 * Enumerates the three login methods as named constants.
 */
package si.bellezo.patrola.data.local

enum class UserLoginMethod {
    USER_PASSWORD,
    PERSONAL_NFC,
    SHARED_NFC_USER_SELECT
}
