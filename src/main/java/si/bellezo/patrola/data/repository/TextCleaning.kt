package si.bellezo.patrola.data.repository

import java.util.Locale
import si.bellezo.patrola.data.local.AppUserEntity
import si.bellezo.patrola.data.local.GuardEntity
import si.bellezo.patrola.data.local.PatrolSessionEntity

/**
 * Trimmed text, or null when the value is null or blank.
 */
internal fun String?.cleanOptional(): String? = this?.trim()?.takeIf { it.isNotBlank() }

@JvmName("cleanOptionalValue")
internal fun cleanOptional(value: String?): String? = value.cleanOptional()

/**
 * The same normalisation the DAO queries apply to stored tags: separators (':', '-', ' ') are
 * removed and letters upper-cased, so "04:a1-b2 c3" becomes "04A1B2C3". Unlike
 * normalizedPhysicalNfcUid, no length or hex check is made.
 */
internal fun String.toNormalizedTagUid(): String = trim()
    .replace(":", "")
    .replace("-", "")
    .replace(" ", "")
    .uppercase(Locale.ROOT)

@JvmName("toNormalizedTagUidValue")
internal fun toNormalizedTagUid(value: String): String = value.toNormalizedTagUid()

/**
 * Company text stored on users; users always carry a company, so a missing name gives "".
 */
internal fun String?.toUserCompanyName(): String = cleanOptional().orEmpty()

@JvmName("toUserCompanyNameValue")
internal fun toUserCompanyName(companyName: String?): String = companyName.toUserCompanyName()

/**
 * The app runs in Enterprise mode only, so every stored or requested mode cleans to "Enterprise".
 */
internal fun String.cleanAppMode(): String = "Enterprise"

@JvmName("cleanAppModeValue")
internal fun cleanAppMode(appMode: String): String = appMode.cleanAppMode()

/**
 * Login and attendance logs are kept (and uploaded as attendance events) in Enterprise mode.
 */
internal fun loginLogsEnabled(appMode: String): Boolean = appMode == "Enterprise"

/**
 * "First Last"; a blank last name is left out, so there is no trailing space.
 */
internal fun reportDisplayName(user: AppUserEntity): String =
    listOfNotNull(user.firstName, user.lastName?.takeIf { it.isNotBlank() }).joinToString(" ")

/**
 * The user who started the session wins over the session's guard; null when neither is in the
 * given lists.
 */
internal fun PatrolSessionEntity.resolvePatrolUserName(
    users: List<AppUserEntity>,
    guards: List<GuardEntity>,
): String? = users.firstOrNull { it.appUserId == startedByUserId }?.let(::reportDisplayName)
    ?: guards.firstOrNull { it.guardId == guardId }?.name

@JvmName("resolvePatrolUserNameOf")
internal fun resolvePatrolUserName(
    session: PatrolSessionEntity,
    users: List<AppUserEntity>,
    guards: List<GuardEntity>,
): String? = session.resolvePatrolUserName(users, guards)
