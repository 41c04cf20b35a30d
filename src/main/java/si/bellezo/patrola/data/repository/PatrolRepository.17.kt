package si.bellezo.patrola.data.repository

import org.json.JSONArray
import org.json.JSONObject
import si.bellezo.patrola.data.local.FloorMapDao
import si.bellezo.patrola.data.local.FloorMapEntity
import si.bellezo.patrola.data.local.FloorMapPointDao
import si.bellezo.patrola.data.local.FloorMapPointEntity

class PatrolRepository(
    private val floorMapDao: FloorMapDao,
    private val floorMapPointDao: FloorMapPointDao
) {
    /**
     * Replaces the active floor maps with the enterprise maps (or a single site map) and
     * places the checkpoints that carry map coordinates. Returns the number of imported maps.
     */
    private suspend fun importEnterpriseFloorMapsAndPoints(
        maps: JSONArray?,
        siteMap: JSONObject?,
        checkpoints: JSONArray?,
        checkpointIdsBySource: Map<String, Long>,
        locationName: String,
        mapMode: String?,
        now: Long
    ): Int {
        val enterpriseMaps = buildList {
            if (maps != null) {
                for (index in 0 until maps.length()) {
                    maps.optJSONObject(index)?.let(::add)
                }
            }
            // The site map is a fallback only, used when the maps array yields no object entries;
            // non-object entries are skipped.
            if (isEmpty() && siteMap != null) add(siteMap)
        }
        // Nothing to show and no checkpoint placed: old maps are deactivated only when the payload
        // carried any map or checkpoint data at all, so an all-null payload leaves them as they
        // are.
        if (enterpriseMaps.isEmpty() && !hasPlacedEnterpriseCheckpoints(checkpoints)) {
            if (maps != null || siteMap != null || checkpoints != null) floorMapDao.deactivateActiveFloorMaps(now)
            return 0
        }
        floorMapDao.deactivateActiveFloorMaps(now)

        val insertedMapIdsBySource = linkedMapOf<String, Long>()
        // Placed checkpoints but no maps: a single map labelled with the location name is made so
        // the points still have a map.
        val imports = if (enterpriseMaps.isEmpty()) listOf(JSONObject().put("id", "site-map").put("label", locationName)) else enterpriseMaps
        imports.forEachIndexed { index, obj ->
            val sourceId = optCleanString(obj, "id") ?: "map-${index + 1}"
            val mapSiteName = optCleanString(obj, "label") ?: optCleanString(obj, "name") ?: optCleanString(obj, "siteName") ?: locationName
            val backgroundUri = optCleanString(obj, "backgroundUri") ?: optCleanString(obj, "contentUri")
            val preferredBackgroundUri = "patrola://automatic-site-map/$sourceId"
            val floorId = floorMapDao.insertFloorMap(
                FloorMapEntity(
                    siteName = mapSiteName,
                    floorNumber = optCleanString(obj, "floorNumber") ?: "Site",
                    contentUri = preferredBackgroundUri,
                    mimeType = optCleanString(obj, "backgroundMimeType") ?: optCleanString(obj, "mimeType"),
                    viewRotationDeg = optNullableDouble(obj, "viewRotationDeg")?.toFloat() ?: 0f,
                    viewScale = optNullableDouble(obj, "viewScale")?.toFloat()?.coerceIn(0.5f, 2.5f) ?: 1f,
                    viewTranslateX = optNullableDouble(obj, "viewTranslateX")?.toFloat()?.coerceIn(-50f, 50f) ?: 0f,
                    viewTranslateY = optNullableDouble(obj, "viewTranslateY")?.toFloat()?.coerceIn(-50f, 50f) ?: 0f,
                    createdAtMillis = now,
                    updatedAtMillis = now,
                )
            )
            insertedMapIdsBySource[sourceId] = floorId
        }

        val fallbackMapId = insertedMapIdsBySource.values.firstOrNull() ?: return 0
        if (checkpoints != null) {
            for (index in 0 until checkpoints.length()) {
                val obj = checkpoints.optJSONObject(index) ?: continue
                // A checkpoint is placed only when both coordinates are present and toMapFraction
                // accepts them.
                val mapX = optNullableDouble(obj, "mapX") ?: continue
                val fractionX = toMapFraction(mapX) ?: continue
                val mapY = optNullableDouble(obj, "mapY") ?: continue
                val fractionY = toMapFraction(mapY) ?: continue
                val tagUid = (optCleanString(obj, "tagUid") ?: optCleanString(obj, "nfcTagUid"))
                    ?.let(::toNormalizedTagUid)
                val sourceKeys = listOfNotNull(optCleanString(obj, "id"), tagUid)
                // The source id is tried before the normalized tag UID.
                val checkpointId = sourceKeys.firstNotNullOfOrNull(checkpointIdsBySource::get) ?: continue
                val sourceMapId = optCleanString(obj, "mapId")
                // A missing or unknown mapId puts the point on the first inserted map.
                val targetMapId = sourceMapId?.let { insertedMapIdsBySource[it] ?: fallbackMapId } ?: fallbackMapId
                floorMapPointDao.upsertPoint(
                    FloorMapPointEntity(
                        floorMapId = targetMapId,
                        checkpointId = checkpointId,
                        xPercent = fractionX,
                        yPercent = fractionY,
                        createdAtMillis = now,
                    )
                )
            }
        }
        return imports.size
    }

}
