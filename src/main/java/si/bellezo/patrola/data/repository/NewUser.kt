/*
 * Immutable input for creating an app user; only first name, company and role are required, and
 * the rest may be null.
 */
package si.bellezo.patrola.data.repository

import si.bellezo.patrola.data.local.AppUserRole

data class NewUser(
    val firstName: String,
    val lastName: String?,
    val company: String,
    val personType: String?,
    val phone: String?,
    val email: String?,
    val password: String?,
    val role: AppUserRole
)
