/*
 * Handles one NFC tag read during a patrol. It resolves the active session and the checkpoint, and
 * it returns a typed result for duplicate, off-route or out-of-order scans. Otherwise it may check
 * the device GPS fix against the checkpoint position. GPS problems do not stop the scan: they
 * raise wrong-location alerts and add a warning, and then the scan row is inserted. The session is
 * flagged complete once every route checkpoint is covered, and enterprise sync runs. Every early
 * return comes before any write, so a rejected scan leaves no record and no alert.
 */
package si.bellezo.patrola.data.repository

import si.bellezo.patrola.data.local.NfcPlacementType
import si.bellezo.patrola.data.local.NfcScanEntity

suspend fun PatrolRepository.recordNfcScanResult(
    tagUid: String,
    currentLocationSample: GpsLocationSample?,
): NfcScanResult {
    // The normalized UID is used for the lookup, the stored scan and the UnknownTag result, so all
    // three use the same form.
    val normalizedTagUid = tagUid.toNormalizedTagUid()
    // This check runs before the tag lookup, so with no patrol running even an unknown tag yields
    // NoActivePatrol.
    val activeSession = observeActiveSessionSnapshot(patrolSessionDao)
        ?: return NfcScanResult.NoActivePatrol

    val checkpoint = checkpointDao.getCheckpointByTagUid(normalizedTagUid)
        ?: return NfcScanResult.UnknownTag(normalizedTagUid)
    // These scans were read before the insert below. They drive the duplicate check, the next
    // scanOrder, the route position and the completion check.
    val existingScans = nfcScanDao.getScansForSession(activeSession.patrolSessionId)

    // Duplicates are detected per checkpoint within the session, not per tag read.
    if (existingScans.any { it.checkpointId == checkpoint.checkpointId }) {
        return NfcScanResult.AlreadyScanned(checkpoint.name)
    }

    // With no schedule this list is empty, which the checks below treat as a free patrol: any
    // checkpoint counts as on the route and in order.
    val expectedCheckpoints = activeSession.scheduleId
        ?.let { scheduleId -> patrolScheduleDao.getCheckpointDetailsForSchedule(scheduleId) }
        .orEmpty()

    // Scan order is 1-based. For example, two earlier scans give 3.
    val scanOrder = existingScans.size + 1

    // Checkpoint that should come next when the route is walked in order.
    val expectedCheckpointAtCurrentStep = expectedCheckpoints
        .sortedBy { it.requiredOrder }
        .getOrNull(existingScans.size)

    // The expected checkpoint is the one at index existingScans.size in requiredOrder. For
    // example, with two earlier scans the third route checkpoint is expected. When the scans
    // outnumber the route checkpoints, getOrNull gives null and this stays false unless the route
    // is empty.
    val isExpectedCheckpoint =
        expectedCheckpoints.isEmpty() || expectedCheckpointAtCurrentStep?.checkpointId == checkpoint.checkpointId

    val checkpointBelongsToRoute =
        expectedCheckpoints.isEmpty() || expectedCheckpoints.any { it.checkpointId == checkpoint.checkpointId }

    // Route membership is checked before order, so a foreign checkpoint reports NotOnRoute rather
    // than WrongOrder.
    if (expectedCheckpoints.isNotEmpty() && !checkpointBelongsToRoute) {
        return NfcScanResult.NotOnRoute(checkpoint.name)
    }

    // When there is no schedule, or its row is missing, order is not enforced. An out-of-order
    // scan is then stored with matchedExpectedOrder false.
    val checkpointOrderRequired = activeSession.scheduleId
        ?.let { scheduleId -> patrolScheduleDao.getScheduleById(scheduleId)?.checkpointOrderRequired }
        ?: false

    if (checkpointOrderRequired && !isExpectedCheckpoint) {
        return NfcScanResult.WrongOrder(expectedCheckpointAtCurrentStep?.name ?: "next route checkpoint")
    }

    var scanSafetyMessage: String? = null
    var scanSafetyWarning: String? = null
    var distanceMeters: Double? = null
    var allowedDynamicRadiusMeters: Double? = null
    // If no settings row exists, defaults are used.
    val settings = appSettingsDao.getSettings() ?: defaultAppSettings()
    // GPS checks need the enabled flag and a mode other than "OFF". Mode "OUTDOOR" limits checks
    // to outdoor checkpoints, and any other mode applies them to every placement.
    val gpsSecureNfcIsActive = settings.nfcGpsSecureScanEnabled && settings.nfcGpsSecureScanMode != "OFF" &&
        (settings.nfcGpsSecureScanMode != "OUTDOOR" || checkpoint.placementType == NfcPlacementType.OUTDOOR)

    when {
        !gpsSecureNfcIsActive -> {
            scanSafetyMessage = "NFC verified. GPS checking is disabled by settings."
        }
        // Any non-indoor placement takes the strict path, where each problem creates an alert and
        // sets a warning.
        checkpoint.placementType != NfcPlacementType.INDOOR -> {
            val checkpointLatitude = checkpoint.gpsLatitude
            val checkpointLongitude = checkpoint.gpsLongitude
            if (checkpointLatitude == null || checkpointLongitude == null) {
                createWrongLocationAlert(
                    session = activeSession,
                    message = "NFC scan at ${checkpoint.name} could not verify GPS because the checkpoint position is not configured.",
                )
                scanSafetyWarning = "GPS Secure NFC warning: checkpoint GPS is not configured."
            }
            // If both checkpoint and device positions are missing, two alerts are created and the
            // device warning overwrites the checkpoint one.
            if (currentLocationSample == null) {
                createWrongLocationAlert(
                    session = activeSession,
                    message = "NFC scan at ${checkpoint.name} could not verify GPS because the device position was unavailable.",
                )
                scanSafetyWarning = "GPS Secure NFC warning: device GPS location is unavailable."
            }
            if (checkpointLatitude != null && checkpointLongitude != null && currentLocationSample != null) {
                val accuracyMeters = currentLocationSample.accuracyMeters
                val hardCap = gpsHardCapMeters(checkpoint.placementType)
                // A null accuracy passes this cap and goes on to the distance check. Above the
                // cap, distance and radius stay null in the stored scan.
                if (accuracyMeters != null && accuracyMeters > hardCap) {
                    createWrongLocationAlert(
                        session = activeSession,
                        message = "NFC scan at ${checkpoint.name} used weak GPS accuracy ±${"%.0f".format(accuracyMeters)} m. Allowed maximum GPS accuracy for this checkpoint is $hardCap m.",
                    )
                    scanSafetyWarning = "GPS Secure NFC warning: phone GPS signal is above the allowed $hardCap m accuracy for this checkpoint."
                } else {
                    distanceMeters = distanceTo(currentLocationSample, checkpointLatitude, checkpointLongitude)
                    // The radius is built from the placement, the checkpoint's stored accuracy and
                    // the fix accuracy.
                    allowedDynamicRadiusMeters = dynamicNfcRadiusMeters(
                        checkpoint.placementType,
                        checkpoint.gpsAccuracyMeters,
                        currentLocationSample.accuracyMeters,
                        7,
                        15,
                    )
                    // Being outside the radius only warns; the scan is still recorded below.
                    if (distanceMeters!! > allowedDynamicRadiusMeters!!) {
                        createWrongLocationAlert(
                            session = activeSession,
                            message = "NFC scan logged at ${distanceMeters.toDistanceLabel()} from ${checkpoint.name}. Dynamic allowed radius is ${allowedDynamicRadiusMeters.toDistanceLabel()}.",
                        )
                        scanSafetyWarning = "GPS Secure NFC warning: ${checkpoint.name} was scanned outside the dynamic ${allowedDynamicRadiusMeters.toDistanceLabel()} radius."
                    }

                }
            }
        }
        else -> {
            // On indoor checkpoints, missing or weak GPS only sets a status message and creates no
            // alert.
            val checkpointLatitude = checkpoint.gpsLatitude
            val checkpointLongitude = checkpoint.gpsLongitude
            val accuracyMeters = currentLocationSample?.accuracyMeters
            if (checkpointLatitude == null || checkpointLongitude == null) {
                scanSafetyMessage = "Indoor checkpoint scanned — NFC verified. GPS position is not configured."
            } else if (currentLocationSample == null || accuracyMeters == null) {
                scanSafetyMessage = "Indoor checkpoint scanned — NFC verified. GPS signal is unavailable."
            } else if (accuracyMeters > 20f) {
                scanSafetyMessage = "Indoor checkpoint scanned — NFC verified. GPS ±${"%.0f".format(accuracyMeters)} m is too weak to verify."
            } else {
                distanceMeters = distanceTo(currentLocationSample, checkpointLatitude, checkpointLongitude)
                allowedDynamicRadiusMeters = dynamicNfcRadiusMeters(
                    NfcPlacementType.INDOOR,
                    checkpoint.gpsAccuracyMeters,
                    accuracyMeters,
                    7,
                    15,
                )
                // Outside the radius, an alert and an advisory warning are set, and the status
                // message below is still set as well.
                if (distanceMeters!! > allowedDynamicRadiusMeters!!) {
                    createWrongLocationAlert(
                        session = activeSession,
                        message = "Indoor NFC scan at ${checkpoint.name} is ${distanceMeters.toDistanceLabel()} from the checkpoint GPS reference. Indoor GPS accuracy is ±${"%.0f".format(accuracyMeters)} m; NFC scan was recorded.",
                    )
                    scanSafetyWarning = "Indoor GPS advisory: ${checkpoint.name} is outside the ${allowedDynamicRadiusMeters.toDistanceLabel()} reference radius."
                }
                scanSafetyMessage = "Indoor checkpoint scanned — NFC verified. GPS ±${"%.0f".format(accuracyMeters)} m."

            }
        }
    }

    // The same timestamp is used for the scan row and the session update.
    val scannedAt = System.currentTimeMillis()
    // matchedExpectedCheckpoint stores route membership and matchedExpectedOrder stores the order
    // match; on a free patrol both are true.
    nfcScanDao.insertScan(
        NfcScanEntity(
            patrolSessionId = activeSession.patrolSessionId,
            checkpointId = checkpoint.checkpointId,
            scannedAtEpochMillis = scannedAt,
            tagUid = normalizedTagUid,
            scanOrder = scanOrder,
            matchedExpectedCheckpoint = checkpointBelongsToRoute,
            matchedExpectedOrder = isExpectedCheckpoint,
            gpsLatitude = currentLocationSample?.latitude,
            gpsLongitude = currentLocationSample?.longitude,
            gpsAccuracyMeters = currentLocationSample?.accuracyMeters,
            distanceFromCheckpointMeters = distanceMeters,
            allowedRadiusMeters = allowedDynamicRadiusMeters,
        ),
    )

    // The current checkpoint is added by hand because existingScans was read before the insert.
    val completedCheckpointIds = existingScans.map { it.checkpointId }.toSet() + checkpoint.checkpointId
    // all() on an empty list is true, so with no schedule every scan sets the completion flag.
    val routeCompleted = expectedCheckpoints.all { it.checkpointId in completedCheckpointIds }
    if (routeCompleted) {
        patrolSessionDao.updateSession(
            activeSession.copy(
                allRequiredCheckpointsScanned = true,
                updatedAtEpochMillis = scannedAt,
            ),
        )
    }
    // This runs only after the scan and session writes.
    syncEnterprisePatrolActivityIfConfigured()

    // Any warning, including the indoor advisory, asks for the warning tone.
    return NfcScanResult.Success(
        checkpointName = checkpoint.name,
        matchedExpectedOrder = isExpectedCheckpoint,
        locationStatusMessage = scanSafetyMessage,
        locationWarningMessage = scanSafetyWarning,
        requiresWarningTone = scanSafetyWarning != null,
    )
}
