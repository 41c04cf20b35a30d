package si.bellezo.patrola.ui.patrol

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import si.bellezo.patrola.data.repository.PatrolRepository
import si.bellezo.patrola.data.repository.PatrolScheduleKind
import si.bellezo.patrola.data.repository.defaultLanguageCodeForCountry
import si.bellezo.patrola.data.repository.translatedAppLanguages

class PatrolViewModel(private val repository: PatrolRepository) : ViewModel() {
    private val loginState = MutableStateFlow(LoginUiState())
    private val adminFormState = MutableStateFlow(AdminUiState())
    private val enterprisePairingSource = MutableStateFlow(EnterprisePairingSourceState())

    fun setFloorMapPoint(xFraction: Float, yFraction: Float) {
        if (blockPhoneMapSetup()) return
        val form = adminFormState.value
        // With no map or no checkpoint selected, the tap is ignored and no status is set.
        val mapId = form.selectedFloorMapId ?: return
        val checkpointId = form.selectedFloorMapCheckpointId ?: return
        viewModelScope.launch {
            // Any exception from the repository counts as a failed save, so the coroutine ends
            // with a status message instead of throwing.
            val ok = runCatching {
                repository.setFloorMapPoint(mapId, checkpointId, xFraction, yFraction)
            }.getOrDefault(false)

            // Reads the state again rather than reusing form, so edits made while the save was
            // running are kept and only status is replaced.
            adminFormState.value = adminFormState.value.copy(
                status = if (ok) "Map point saved." else "Map point could not be saved.",
            )
        }
    }

    fun updateScheduleForm(
        kind: PatrolScheduleKind = adminFormState.value.scheduleKind,
        startTime: String = adminFormState.value.scheduleStartTime,
        durationMinutes: String = adminFormState.value.scheduleDurationMinutes,
    ) {
        adminFormState.value = adminFormState.value.copy(
            scheduleKind = kind,
            scheduleStartTime = startTime,
            scheduleDurationMinutes = durationMinutes,
        )
    }

    /**
     * Defaults read the current form, so callers pass only the fields they change. Unlike
     * updateScheduleForm, this marks settings dirty and clears status.
     */
    fun updateAdvancedSettingsForm(
        nfcLimit: String = adminFormState.value.nfcLimit,
        nfcRequiredScanOrder: Boolean = adminFormState.value.nfcRequiredScanOrder,
        nfcScanBeepEnabled: Boolean = adminFormState.value.nfcScanBeepEnabled,
        nfcGpsSecureScanMode: String = adminFormState.value.nfcGpsSecureScanMode,
        schedulerEnabled: Boolean = adminFormState.value.schedulerEnabled,
        autoFullscreenMap: Boolean = adminFormState.value.autoFullscreenMap,
        alarmEnabled: Boolean = adminFormState.value.alarmEnabled,
        alarmBeforeMinutes: String = adminFormState.value.alarmBeforeMinutes,
        alarmBeepEnabled: Boolean = adminFormState.value.alarmBeepEnabled,
        usersLimit: String = adminFormState.value.usersLimit,
        nfcUserTagSharingEnabled: Boolean = adminFormState.value.nfcUserTagSharingEnabled,
        nfcOutdoorGpsProfile: String = adminFormState.value.nfcOutdoorGpsProfile,
        nfcIndoorGpsProfile: String = adminFormState.value.nfcIndoorGpsProfile,
    ) {
        adminFormState.value = adminFormState.value.copy(
            nfcLimit = nfcLimit,
            nfcRequiredScanOrder = nfcRequiredScanOrder,
            // The scan beep always stays enabled, whatever the argument says.
            nfcScanBeepEnabled = true,
            nfcGpsSecureScanMode = nfcGpsSecureScanMode,
            schedulerEnabled = schedulerEnabled,
            autoFullscreenMap = autoFullscreenMap,
            alarmEnabled = alarmEnabled,
            alarmBeforeMinutes = alarmBeforeMinutes,
            alarmBeepEnabled = alarmBeepEnabled,
            usersLimit = usersLimit,
            nfcUserTagSharingEnabled = nfcUserTagSharingEnabled,
            nfcOutdoorGpsProfile = nfcOutdoorGpsProfile,
            nfcIndoorGpsProfile = nfcIndoorGpsProfile,
            advancedSettingsDirty = true,
            status = null,
        )
    }

    fun updateCountryCode(countryCode: String) {
        if (blockEnterprisePhoneSetup("Country, language, and holidays")) return
        // For example, " si " becomes "SI" and "svn" becomes "SV"; blank input stays empty.
        val cleanedCountry = countryCode.trim().uppercase().take(2)
        val availableLanguageCodes = translatedAppLanguages
            .filter { it.coverage >= 100 }
            .map { it.code }
            .toSet()
        // Falls back to "en" when the country has no default language or that language is not
        // fully translated.
        val localizedLanguage = defaultLanguageCodeForCountry(cleanedCountry)
            ?.takeIf { it in availableLanguageCodes }
        adminFormState.value = adminFormState.value.copy(
            countryCode = cleanedCountry,
            appLanguageCode = localizedLanguage ?: "en",
            advancedSettingsDirty = true,
            status = null,
        )
    }

    fun updateAppLanguageCode(languageCode: String) {
        if (blockEnterprisePhoneSetup("Country, language, and holidays")) return
        val availableCodes = translatedAppLanguages.filter { it.coverage >= 100 }.map { it.code }.toSet()
        // For example, " SL " becomes "sl" if it is fully translated; any other code becomes "en".
        adminFormState.value = adminFormState.value.copy(
            appLanguageCode = languageCode.trim().lowercase().takeIf { it in availableCodes } ?: "en",
            advancedSettingsDirty = true,
            status = null,
        )
    }

    fun updateAppMode(appMode: String) {
        val cleanedMode = cleanAppMode(appMode)
        // Pairing data is marked not loaded until the repository is read again below, whether or
        // not the save succeeds.
        enterprisePairingSource.value = enterprisePairingSource.value.copy(
            loaded = false,
            appMode = cleanedMode,
            tokenSaved = false,
            pairingInProgress = false,
        )
        adminFormState.value = adminFormState.value.copy(
            appMode = cleanedMode,
            advancedSettingsDirty = true,
            status = null,
        )
        viewModelScope.launch {
            val saved = repository.updateAppMode(cleanedMode)
            // A successful mode change resets login state to its defaults.
            if (saved) loginState.value = LoginUiState()
            else adminFormState.value = adminFormState.value.copy(
                status = "Organization setup is unavailable. Contact your administrator; local records are retained.",
            )
            val syncStatus = repository.currentEnterpriseSyncStatus()
            // appMode comes from the repository's sync status, not cleanedMode, so a failed save
            // shows the mode actually stored.
            enterprisePairingSource.value = enterprisePairingSource.value.copy(
                loaded = true,
                appMode = syncStatus.appMode,
                tokenSaved = syncStatus.tokenSaved,
                pairingInProgress = false,
            )
        }
    }
}
