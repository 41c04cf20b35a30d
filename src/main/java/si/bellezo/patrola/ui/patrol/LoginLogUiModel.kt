/*
 * Carries one login record as ready-formatted strings, with the id and the active flag as the only
 * non-text fields.
 */
package si.bellezo.patrola.ui.patrol

data class LoginLogUiModel(
    val id: Long,
    val userName: String,
    val userCompany: String,
    val personType: String,
    val phoneName: String,
    val siteLabel: String,
    val appMode: String,
    val loginMethod: String,
    val loginAtLabel: String,
    val logoutAtLabel: String,
    val durationLabel: String,
    val active: Boolean
)
