/*
 * Sealed login outcome: only Success carries the user entity; the other two cases hold no data.
 */
package si.bellezo.patrola.data.repository

import si.bellezo.patrola.data.local.AppUserEntity

sealed interface LoginResult {
    data class Success(
        val user: AppUserEntity,
    ) : LoginResult

    data object PasswordRequired : LoginResult

    data object InvalidCredentials : LoginResult
}
