package si.bellezo.patrola.ui.patrol

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import si.bellezo.patrola.data.repository.PatrolRepository
import si.bellezo.patrola.data.repository.PhoneIdentity
import si.bellezo.patrola.data.repository.cleanAppTheme

class PatrolViewModel(
    private val repository: PatrolRepository
) : ViewModel() {
    private val adminFormState: MutableStateFlow<AdminUiState>

    private val enterprisePairingSource: MutableStateFlow<EnterprisePairingSourceState>

    fun updateEnterprisePairingForm(syncApiBaseUrl: String, pairingPayload: String) {
        adminFormState.value = adminFormState.value.copy(
            enterpriseSyncApiBaseUrl = syncApiBaseUrl,
            guardSetupPairingPayload = pairingPayload,
            showOperationsMessage = true,
            operationsMessage = null,
        )
    }

    fun pairEnterprisePhoneFromPayload(rawPayload: String, phoneIdentity: PhoneIdentity): Boolean {
        val current = adminFormState.value
        // A repeat call while a pairing runs reports success without starting a second request, so
        // repeated scans of the same code start one pairing only.
        if (current.enterprisePairingInProgress) return true
        val payload = parseEnterprisePairingPayload(rawPayload, current.enterpriseSyncApiBaseUrl)
        if (payload == null) {
            adminFormState.value = current.copy(
                guardSetupPairingPayload = rawPayload,
                showOperationsMessage = true,
                operationsMessage = "Pairing QR must include pairingCode or provisioningCode.",
            )
            // False only when the payload cannot be parsed. The raw text is kept in the form so it
            // can be corrected.
            return false
        }
        enterprisePairingSource.value = enterprisePairingSource.value.copy(
            organizationName = "Enterprise",
            syncTokenSaved = false,
            pairingInProgress = true,
        )
        adminFormState.value = current.copy(
            enterpriseOrganization = "Enterprise",
            enterpriseSyncApiBaseUrl = payload.syncApiBaseUrl,
            guardSetupPairingPayload = rawPayload,
            enterprisePairingInProgress = true,
            showOperationsMessage = true,
            operationsMessage = "Connecting GuardPatrola phone...",
        )
        viewModelScope.launch {
            // runCatching turns any thrown error into a failed result, so the in-progress flags
            // are reset after every attempt.
            val result = runCatching {
                // A display name in the payload replaces the phone's own name.
                repository.pairEnterprisePhone(
                    payload.syncApiBaseUrl,
                    payload.provisioningCode,
                    phoneIdentity.copy(
                        phoneName = payload.displayName ?: phoneIdentity.phoneName,
                        organizationName = "Enterprise",
                    ),
                )
            }
            val syncResult = result.getOrNull()
            // pairingCompletionId goes up after every attempt, successful or not (for example 0 to
            // 1), so observers can react to each finished pairing.
            enterprisePairingSource.value = enterprisePairingSource.value.copy(
                organizationName = "Enterprise",
                syncTokenSaved = syncResult != null || enterprisePairingSource.value.syncTokenSaved,
                pairingInProgress = false,
                pairingCompletionId = enterprisePairingSource.value.pairingCompletionId + 1L,
            )
            // Reads the state again after the suspend point rather than reusing `current`, so form
            // edits made during pairing are kept. A failed attempt never clears a token saved
            // earlier.
            adminFormState.value = adminFormState.value.copy(
                enterpriseOrganization = "Enterprise",
                enterpriseSyncTokenSaved = syncResult != null || adminFormState.value.enterpriseSyncTokenSaved,
                enterpriseNfcSyncAble = syncResult?.nfcSyncAble ?: adminFormState.value.enterpriseNfcSyncAble,
                guardSetupPairingPayload = if (syncResult != null) "" else rawPayload,
                enterprisePairingInProgress = false,
                showOperationsMessage = false,
                operationsMessage =
                    syncResult?.let {
                        if (it.nfcSyncAble) "Pair successful. NFC sync able phone." else "Pair successful."
                    } ?: run {
                        "Organization connection failed: ${result.exceptionOrNull()?.message ?: "Check Sync API URL and setup code."}"
                    },
            )
        }
        return true
    }

    fun updateAppTheme(appTheme: String) {
        // The cleaned value goes to both the form and the repository, so they hold the same theme.
        val cleanTheme = appTheme.cleanAppTheme()
        adminFormState.value = adminFormState.value.copy(
            appTheme = cleanTheme,
            showOperationsMessage = true,
            operationsMessage = null,
        )
        viewModelScope.launch {
            repository.updateAppTheme(cleanTheme)
        }
    }

    fun syncHolidays() {
        // Returns without syncing when blockEnterprisePhoneSetup returns true.
        if (blockEnterprisePhoneSetup("Country, language, and holidays")) return
        viewModelScope.launch {
            adminFormState.value = adminFormState.value.copy(
                operationsMessage = "Holiday sync started.",
            )
            // The selected country is stored before the sync, so the sync uses the country
            // currently in the form.
            repository.updateCountryCode(adminFormState.value.countryCode)
            val synced = repository.syncHolidaysForSelectedCountry()
            adminFormState.value = adminFormState.value.copy(
                operationsMessage = if (synced) "Holiday dates updated." else "Holiday dates could not be updated.",
            )
        }
    }

    fun updateReportEmail(email: String) {
        adminFormState.value = adminFormState.value.copy(
            reportEmail = email,
            showOperationsMessage = true,
            operationsMessage = null,
        )
    }

    /**
     * Each default reads the current form, so callers pass only the fields that change.
     */
    fun updateCompanyProfileForm(
        companyProfileName: String = adminFormState.value.companyProfileName,
        companyEmail: String = adminFormState.value.companyEmail,
        companyContact: String = adminFormState.value.companyContact,
        siteName: String = adminFormState.value.siteName,
        siteAddress: String = adminFormState.value.siteAddress,
        siteCity: String = adminFormState.value.siteCity,
        sitePostalCode: String = adminFormState.value.sitePostalCode,
        sitePhone: String = adminFormState.value.sitePhone,
    ) {
        // The guard setup name follows the company profile name and shows "Not set" when that name
        // is blank.
        adminFormState.value = adminFormState.value.copy(
            companyProfileName = companyProfileName,
            companyEmail = companyEmail,
            companyContact = companyContact,
            siteName = siteName,
            siteAddress = siteAddress,
            siteCity = siteCity,
            sitePostalCode = sitePostalCode,
            sitePhone = sitePhone,
            guardSetupGuardName = companyProfileName.ifBlank { "Not set" },
            showOperationsMessage = true,
            operationsMessage = null,
        )
    }

}
