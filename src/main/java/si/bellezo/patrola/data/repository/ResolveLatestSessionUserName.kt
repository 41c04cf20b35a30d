/*
 * Looks up a name for the latest patrol session through resolvePatrolUserName, using the user and
 * guard lists. A null session yields null without any lookup.
 */
package si.bellezo.patrola.data.repository

import si.bellezo.patrola.data.local.AppUserEntity
import si.bellezo.patrola.data.local.GuardEntity
import si.bellezo.patrola.data.local.PatrolSessionEntity

internal fun resolveLatestSessionUserName(
    latestSession: PatrolSessionEntity?,
    users: List<AppUserEntity>,
    guards: List<GuardEntity>,
): String? = latestSession?.let {
    resolvePatrolUserName(
        it,
        users,
        guards,
    )
}
