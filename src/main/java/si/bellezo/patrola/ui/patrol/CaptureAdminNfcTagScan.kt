/*
 * Routes one NFC tag scan from the admin screens to whichever capture the form is waiting for: a
 * shared-user login tag, a checkpoint tag, or a per-user login tag. Checkpoint scans ask the
 * repository whether the tag is free, then either store the tag and GPS in the admin form or
 * replace a damaged checkpoint's tag. User scans check the tag and then assign it. `form` is a
 * snapshot taken before the call, while `adminFormState` and `adminUiState` are read again after
 * the suspending repository calls.
 */
package si.bellezo.patrola.ui.patrol

import si.bellezo.patrola.data.repository.GpsLocationSample

internal suspend fun PatrolViewModel.captureAdminNfcTagScan(
    form: AdminUiState,
    tagUid: String,
    scanRequestId: Long,
    gpsSample: GpsLocationSample?,
    onCheckpointNfcNeedsGpsCapture: () -> Unit,
) {
    // The first matching flag wins, so a pending shared-user login scan takes precedence over the
    // other two.
    when {
        form.waitingForSharedUserLoginNfcScan -> {
            saveSharedUserLoginNfcTag(tagUid)
        }

        form.waitingForCheckpointNfcScan -> {
            // A repository exception counts as "not available" rather than escaping.
            val available =
                runCatching {
                    repository.isNfcTagAvailableForCheckpoint(
                        tagUid = tagUid,
                        currentCheckpointId = form.editingCheckpointId,
                    )
                }.getOrDefault(false)
            // Ignore results of stale or superseded scans.
            if (!adminFormState.value.waitingForCheckpointNfcScan || !checkpointScans.accept(scanRequestId)) return
            val currentForm = adminUiState.value
            val replacedCheckpoint = currentForm.checkpoints.firstOrNull { it.id == form.editingCheckpointId }
            // A checkpoint whose replacement target is no longer in the list is handled like a new
            // checkpoint.
            if (!form.checkpointReplacement || replacedCheckpoint == null) {
                // GPS counts as captured only when both coordinates are set. In that case each
                // field takes the fresh sample's value, or keeps the earlier value if the sample
                // is null. Otherwise all three fields are cleared.
                val hadCapturedGps = form.checkpointGpsLatitude != null && form.checkpointGpsLongitude != null
                if (available) {
                    // Keep only letters and digits, upper-cased.
                    val normalizedTagUid = tagUid.filter { it.isLetterOrDigit() }.uppercase()
                    adminFormState.value =
                        adminFormState.value.copy(
                            tagUid = normalizedTagUid,
                            checkpointGpsLatitude = if (hadCapturedGps) gpsSample?.latitude ?: form.checkpointGpsLatitude else null,
                            checkpointGpsLongitude = if (hadCapturedGps) gpsSample?.longitude ?: form.checkpointGpsLongitude else null,
                            checkpointGpsAccuracyMeters = if (hadCapturedGps) gpsSample?.accuracyMeters ?: form.checkpointGpsAccuracyMeters else null,
                            waitingForCheckpointNfcScan = false,
                        )
                } else {
                    adminFormState.value =
                        adminFormState.value.copy(
                            waitingForCheckpointNfcScan = false,
                            message = "Patrol NFC tag is already used. Scan a different Patrol NFC tag.",
                        )
                }
                // The callback fires only after the tag is written, so GPS capture follows a free
                // tag that has no coordinates yet.
                if (available && !hadCapturedGps) {
                    onCheckpointNfcNeedsGpsCapture()
                }
            } else {
                val replaced =
                    if (available) {
                        runCatching {
                            // This call receives the tag UID exactly as scanned, without the
                            // letter/digit normalization.
                            repository.replaceDamagedCheckpoint(replacedCheckpoint.id, tagUid)
                        }.getOrDefault(false)
                    } else {
                        false
                    }
                // On success the wizard moves to SAVED and the message clears. On failure it
                // returns to SCAN so the tag can be scanned again.
                adminFormState.value =
                    adminFormState.value.copy(
                        checkpointWizardStep = if (replaced) CheckpointWizardStep.SAVED else CheckpointWizardStep.SCAN,
                        waitingForCheckpointNfcScan = false,
                        message = if (replaced) null else "Checkpoint could not be saved. Your details are kept. Try again.",
                    )
            }
        }

        form.waitingForUserNfcScan && form.editingUserId != null -> {
            val userId = form.editingUserId
            // Keep only letters and digits, upper-cased.
            val normalizedTagUid = tagUid.filter { it.isLetterOrDigit() }.uppercase()
            val available =
                runCatching {
                    repository.isNfcTagAvailableForUser(normalizedTagUid, userId)
                }.getOrDefault(false)
            if (!available) {
                adminFormState.value =
                    adminFormState.value.copy(
                        waitingForUserNfcScan = false,
                        message = "Login NFC tag is already used. Scan a different Login NFC tag.",
                    )
                return
            }
            // This call is not wrapped in runCatching, so an exception here reaches the caller.
            val saved = repository.assignUserNfcTag(userId, normalizedTagUid)
            // `personType` becomes "Normal user" even when the save fails.
            adminFormState.value =
                adminFormState.value.copy(
                    personType = "Normal user",
                    hasUserNfcScan = saved,
                    waitingForUserNfcScan = false,
                    message = if (saved) "Login NFC tag captured." else "Login NFC tag could not be saved.",
                )
        }

        else -> {
            // No flag is changed here; only the prompt is shown.
            adminFormState.value = adminFormState.value.copy(message = "Open Patrol NFC scan or Login NFC scan before scanning.")
        }
    }
}
