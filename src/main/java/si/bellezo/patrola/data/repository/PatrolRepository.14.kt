package si.bellezo.patrola.data.repository

import org.json.JSONArray
import si.bellezo.patrola.data.local.AppSettingsDao
import si.bellezo.patrola.data.local.AppUserDao
import si.bellezo.patrola.data.local.AppUserEntity
import si.bellezo.patrola.data.local.AppUserRole

class PatrolRepository(
    private val appUserDao: AppUserDao,
    private val appSettingsDao: AppSettingsDao
) {
    // Imports enterprise patrol users from a JSON array, reconciles them with stored users
    // and returns the number of imported entries.
    private suspend fun importEnterprisePatrolUsers(
        users: JSONArray?,
        now: Long
    ): Int {
        // A missing array leaves stored users untouched, while an empty array deactivates every
        // active patrol user.
        if (users == null) return 0
        if (users.length() == 0) {
            // Enterprise explicitly supplied no patrol users, deactivate all active patrol users
            appUserDao.deactivateActivePatrolUsers(now)
            return 0
        }

        // This snapshot keeps the tags as they were before the clearing below, so tag matching and
        // the kept tag further down still see the old values.
        val existingPatrolUsers = appUserDao.getAllPatrolUsers()
        // Clear stored tags before they are reassigned from the import
        existingPatrolUsers
            .filter { it.nfcTagUid != null }
            .forEach { appUserDao.updateUser(it.copy(nfcTagUid = null)) }

        val importedPatrolUserIds = mutableSetOf<Long>()
        val importedPatrolIdentities = mutableSetOf<String>()
        val fallbackCompanyName = appSettingsDao.getSettings()
            .let { it ?: defaultAppSettings() }
            .companyName
            .let(::toUserCompanyName)
        var importedCount = 0

        for (index in 0 until users.length()) {
            val item = users.optJSONObject(index) ?: continue
            
            val displayName = optCleanString(item, "name") ?: optCleanString(item, "displayName") ?: continue
            val sourceUserId = optCleanString(item, "id") ?: optCleanString(item, "sourceUserId")
            if (sourceUserId != null && !importedPatrolIdentities.add(sourceUserId)) {
                throw IllegalStateException("Duplicate user identity in web configuration.")
            }
            
            // Only the first space splits: "A B C" gives first name "A" and last name "B C". A
            // single word leaves the last name null.
            val nameParts = displayName.split(" ", limit = 2)
            val firstName = cleanOptional(nameParts.getOrNull(0)) ?: displayName
            val lastName = cleanOptional(nameParts.getOrNull(1))
            
            // Extract tagUid for tag matching and storage
            val enterpriseTagUid = cleanOptional(
                (optCleanString(item, "tagUid") ?: optCleanString(item, "nfcTagUid"))
                    ?.let(::toNormalizedTagUid)
            )
            
            // Find matching existing user by: 1) sourceUserId, 2) tagUid match (if exists), 3) name match
            val existingByTagMatch = if (enterpriseTagUid != null) {
                // Two or more candidates count as no match, so an ambiguous tag or name never
                // picks a user. Users already claimed in this import or linked to a server id are
                // excluded.
                existingPatrolUsers.filter { user ->
                    user.serverUserId == null &&
                        user.appUserId !in importedPatrolUserIds &&
                        user.nfcTagUid?.let(::toNormalizedTagUid) == enterpriseTagUid
                }.singleOrNull()
            } else {
                null
            }
            
            val existingByNameMatch = existingPatrolUsers.filter { user ->
                user.serverUserId == null &&
                    user.appUserId !in importedPatrolUserIds &&
                    reportDisplayName(user).equals(displayName, ignoreCase = true)
            }.singleOrNull()
            
            // Unlike the tag and name matches, this one does not exclude users already claimed, so
            // a second claim on the same row is caught below.
            val existingBySourceId = sourceUserId?.let { sourceId ->
                existingPatrolUsers.filter { it.serverUserId == sourceId }.singleOrNull()
            }
            
            // Use the most specific match found
            val existing = existingBySourceId ?: existingByTagMatch ?: existingByNameMatch
            
            // MobilePasswordHash assignment: the existing hash is kept when the field is absent
            val enterprisePasswordHash = optCleanString(item, "mobilePasswordHash")
            
            // NFC handling: tag comes from tagUid/nfcTagUid; without them the nfc marker decides
            // whether the existing tag is kept
            val hasEnterpriseTagField = item.has("tagUid") || item.has("nfcTagUid")
            // A tag field that is present but empty clears the tag. Without a tag field, any nfc
            // marker other than "Assigned" clears it too, because the imported tag is null then.
            // An "Assigned" or absent marker keeps the old tag.
            val nfcTagToSet = if (hasEnterpriseTagField) {
                enterpriseTagUid
            } else {
                val nfcMarker = optCleanString(item, "nfc")
                if (nfcMarker != null && !nfcMarker.equals("Assigned", ignoreCase = true)) {
                    enterpriseTagUid
                } else {
                    existing?.nfcTagUid
                }
            }

            if (existing != null) {
                if (existing.appUserId in importedPatrolUserIds) {
                    throw IllegalStateException("Duplicate user identity in web configuration.")
                }
                // Absent fields keep stored values, but the server id is always overwritten, even
                // with null.
                val resolvedPasswordHash = enterprisePasswordHash ?: existing.passwordHash
                val resolvedPhone = optCleanString(item, "phone") ?: existing.phone
                val resolvedEmail = optCleanString(item, "email") ?: existing.email
                
                // Only a status of "Inactive" (any case) deactivates the user. An absent or other
                // status makes the user active.
                val updated = existing.copy(
                    serverUserId = sourceUserId,
                    firstName = firstName,
                    lastName = lastName,
                    companyName = fallbackCompanyName,
                    nfcTagUid = nfcTagToSet,
                    phone = resolvedPhone,
                    email = resolvedEmail,
                    passwordHash = resolvedPasswordHash,
                    isActive = optCleanString(item, "status")?.equals("Inactive", ignoreCase = true) != true,
                    updatedAt = now
                )
                appUserDao.updateUser(updated)
                importedPatrolUserIds.add(existing.appUserId)
            } else {
                val newUser = AppUserEntity(
                    serverUserId = sourceUserId,
                    firstName = firstName,
                    lastName = lastName,
                    companyName = fallbackCompanyName,
                    nfcTagUid = enterpriseTagUid,
                    phone = optCleanString(item, "phone"),
                    email = optCleanString(item, "email"),
                    passwordHash = enterprisePasswordHash,
                    role = AppUserRole.USER,
                    isActive = optCleanString(item, "status")?.equals("Inactive", ignoreCase = true) != true,
                    createdAt = now,
                    updatedAt = now
                )
                val insertedId = appUserDao.insertUser(newUser)
                importedPatrolUserIds.add(insertedId)
            }
            // Counts updates and inserts. Skipped items are not counted.
            importedCount++
        }

        // Deactivate active users that were not part of the import
        existingPatrolUsers
            .filter { it.role == AppUserRole.USER && it.isActive && it.appUserId !in importedPatrolUserIds }
            .forEach { appUserDao.updateUser(it.copy(nfcTagUid = null, isActive = false, updatedAt = now)) }

        return importedCount
    }
}
