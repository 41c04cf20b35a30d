/*
 * Immutable holder of one user's display fields for the patrol screens, including role, password
 * presence and an NFC-scan flag defaulting to false.
 */
package si.bellezo.patrola.ui.patrol

import si.bellezo.patrola.data.local.AppUserRole

data class UserUiModel(
    val id: Long,
    val firstName: String,
    val lastName: String,
    val name: String,
    val company: String,
    val personType: String,
    val phone: String,
    val email: String,
    val detail: String,
    val hasPassword: Boolean,
    val role: AppUserRole,
    val hasUserNfcScan: Boolean = false
)
