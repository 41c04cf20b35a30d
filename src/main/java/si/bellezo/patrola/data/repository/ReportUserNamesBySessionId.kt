package si.bellezo.patrola.data.repository

import si.bellezo.patrola.data.local.AppUserEntity
import si.bellezo.patrola.data.local.GuardEntity
import si.bellezo.patrola.data.local.PatrolSessionEntity

// Sessions whose user name cannot be resolved are left out of the map.
internal fun reportUserNamesBySessionId(
    sessions: List<PatrolSessionEntity>,
    users: List<AppUserEntity>,
    guards: List<GuardEntity>,
): Map<Long, String> {
    // If two sessions share a patrolSessionId, toMap keeps the name from the later one.
    return sessions.mapNotNull { session ->
        session.resolvePatrolUserName(users, guards)?.let { session.patrolSessionId to it }
    }.toMap()
}
