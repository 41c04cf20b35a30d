package si.bellezo.patrola.data.repository

import java.util.Locale
import org.json.JSONArray
import si.bellezo.patrola.PatrolMapCoordinateSource
import si.bellezo.patrola.selectPatrolMapCoordinates
import si.bellezo.patrola.data.local.CheckpointDao
import si.bellezo.patrola.data.local.CheckpointEntity
import si.bellezo.patrola.data.local.NfcPlacementType

class PatrolRepository(
    private val checkpointDao: CheckpointDao,

) {
    /**
     * Upserts the enterprise checkpoints by tag UID, deactivates local checkpoints that are no
     * longer listed and returns the local checkpoint id for every imported source id.
     */
    private suspend fun importEnterpriseCheckpoints(
        checkpoints: JSONArray?,
        locationName: String?,
        now: Long
    ): Map<String, Long> {
        // A null array leaves every local checkpoint untouched, while an empty array deactivates
        // all of them.
        if (checkpoints == null) return emptyMap()
        if (checkpoints.length() == 0) {
            checkpointDao.deactivateAllActiveCheckpoints(now)
            return emptyMap()
        }

        val checkpointIdBySourceId = linkedMapOf<String, Long>()
        val syncedTagUids = linkedSetOf<String>()

        for (index in 0 until checkpoints.length()) {
            val item = checkpoints.optJSONObject(index) ?: continue
            val tagUid = item.optCleanString("tagUid") ?: item.optCleanString("nfcTagUid") ?: continue
            val normalizedTagUid = tagUid.toNormalizedTagUid()
            // Synthetic tags are not added to syncedTagUids, so they are left out of the keep-list
            // passed to the deactivation below.
            if (normalizedTagUid.isSyntheticEnterpriseCheckpointTag()) continue
            syncedTagUids += normalizedTagUid
            // Items with the same id, or with no id and the same tag, overwrite each other, and
            // the last one wins.
            val sourceId = item.optCleanString("id") ?: normalizedTagUid
            // The index counts skipped entries too, so the fourth array element gets "Checkpoint
            // 4" even when earlier ones were skipped.
            val name = item.optCleanString("name") ?: "Checkpoint ${index + 1}"
            val status = item.optCleanString("status")
            val phoneGps = item.optJSONObject("phoneGps")
            val derivedGps = item.optJSONObject("derivedGps")
            val mapGps = item.optJSONObject("mapGps")
            val hasExplicitMapGps = mapGps?.optCleanString("confirmedAt") != null
            val mapPosition = selectPatrolMapCoordinates(
                mapGps?.optNullableDouble("latitude"),
                mapGps?.optNullableDouble("longitude"),
                mapGps?.optCleanString("confirmedAt"),
                phoneGps?.optNullableDouble("latitude"),
                phoneGps?.optNullableDouble("longitude"),
                derivedGps?.optNullableDouble("latitude"),
                derivedGps?.optNullableDouble("longitude")
            )
            // Without a confirmedAt, a raw mapGps value still wins over the selected position.
            // Latitude and longitude fall back separately, so the two can come from different
            // sources.
            val displayLatitude = if (hasExplicitMapGps) {
                mapPosition.latitude
            } else {
                mapGps?.optNullableDouble("latitude") ?: mapPosition.latitude
            }
            val displayLongitude = if (hasExplicitMapGps) {
                mapPosition.longitude
            } else {
                mapGps?.optNullableDouble("longitude") ?: mapPosition.longitude
            }
            val finalLatitude = displayLatitude
            val finalLongitude = displayLongitude
            // Accuracy only describes phone GPS, so it is dropped whenever the map position came
            // from any other source.
            val finalAccuracy = if (mapPosition.source == PatrolMapCoordinateSource.PHONE_GPS) {
                phoneGps?.optNullableDouble("accuracyMeters")?.toFloat()
            } else {
                null
            }
            // The raw phone fix goes into the plain coordinate fields, and the chosen display
            // position goes into the *DerivedServer fields.
            val latitude = phoneGps?.optNullableDouble("latitude")
            val longitude = phoneGps?.optNullableDouble("longitude")
            val accuracy = phoneGps?.optNullableDouble("accuracyMeters")?.toFloat()
            // The lookup includes inactive rows, so a returning tag reuses its old row instead of
            // inserting a duplicate.
            val existing = checkpointDao.getAnyCheckpointByTagUid(normalizedTagUid)
            // An unrecognised placementType does not fall through to "type". It keeps the existing
            // value, or OUTDOOR. "type" is read only when placementType is absent or blank.
            val placementType = item.optCleanString("placementType")
                ?.uppercase(Locale.ROOT)
                ?.let { raw ->
                    when (raw) {
                        "INDOOR" -> NfcPlacementType.INDOOR
                        "OUTDOOR" -> NfcPlacementType.OUTDOOR
                        else -> existing?.placementType ?: NfcPlacementType.OUTDOOR
                    }
                }
                ?: item.optCleanString("type")
                    ?.uppercase(Locale.ROOT)
                    ?.let { raw ->
                        when (raw) {
                            "INDOOR" -> NfcPlacementType.INDOOR
                            "OUTDOOR" -> NfcPlacementType.OUTDOOR
                            else -> existing?.placementType ?: NfcPlacementType.OUTDOOR
                        }
                    }
                ?: existing?.placementType
                ?: NfcPlacementType.OUTDOOR
            val floorNumber = item.optCleanString("floorNumber")
                ?: item.optCleanString("floor")
            val checkpointId = if (existing != null) {
                checkpointDao.updateCheckpoint(
                    existing.copy(
                        latitude = latitude,
                        longitude = longitude,
                        accuracyMeters = accuracy,
                        name = name,
                        nfcTagUid = normalizedTagUid,
                        locationId = locationName,
                        placementType = placementType,
                        floorNumber = floorNumber,
                        description = item.optCleanString("description"),
                        latitudeDerivedServer = finalLatitude,
                        longitudeDerivedServer = finalLongitude,
                        accuracyMetersDerivedServer = finalAccuracy,
                        isInactive = status.equals("inactive", ignoreCase = true),
                        verificationStatus = if (hasExplicitMapGps) "ACTIVE" else "QUEUED",
                        locationCaptureConfirmedAt = hasExplicitMapGps,
                        damageProposed = item.optBoolean("damageProposed", false),
                        missingProposed = item.optBoolean("missingProposed", false),
                        anomalySummary = null,
                        synced = true,
                        updatedAt = now
                    )
                )
                existing.checkpointId
            } else {
                checkpointDao.insertCheckpoint(
                    CheckpointEntity(
                        latitude = latitude,
                        longitude = longitude,
                        accuracyMeters = accuracy,
                        name = name,
                        nfcTagUid = normalizedTagUid,
                        locationId = locationName,
                        placementType = placementType,
                        floorNumber = floorNumber,
                        description = item.optCleanString("description"),
                        latitudeDerivedServer = finalLatitude,
                        longitudeDerivedServer = finalLongitude,
                        accuracyMetersDerivedServer = finalAccuracy,
                        isInactive = status.equals("inactive", ignoreCase = true),
                        verificationStatus = if (hasExplicitMapGps) "ACTIVE" else "QUEUED",
                        locationCaptureConfirmedAt = hasExplicitMapGps,
                        damageProposed = item.optBoolean("damageProposed", false),
                        missingProposed = item.optBoolean("missingProposed", false),
                        anomalySummary = null,
                        createdAt = now,
                        updatedAt = now
                    )
                )
            }
            checkpointIdBySourceId[sourceId] = checkpointId
        }

        // This is reached when every item was skipped, for example when all items lack a tag or
        // use synthetic tags.
        if (syncedTagUids.isEmpty()) {
            checkpointDao.deactivateAllActiveCheckpoints(now)
        } else {
            checkpointDao.deactivateActiveCheckpointsNotIn(syncedTagUids.toList(), now)
        }

        return checkpointIdBySourceId
    }

}
