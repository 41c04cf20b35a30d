package si.bellezo.patrola.ui.patrol

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import si.bellezo.patrola.data.local.AppUserRole
import si.bellezo.patrola.data.repository.NewUser
import si.bellezo.patrola.data.repository.PatrolRepository
import si.bellezo.patrola.data.repository.UserUpdate

class PatrolViewModel(private val repository: PatrolRepository) : ViewModel() {
    private val adminFormState = MutableStateFlow(AdminUiState())

    fun addUser() {
        if (blockEnterprisePhoneSetup("Users")) {
            return
        }
        // This snapshot is what gets saved. The result below is copied onto the state current at
        // that moment, so fields edited while the save runs survive unless they are reset.
        val form = adminFormState.value
        // A mismatch stops here, before any repository call is launched.
        if (!matchesConfirmation(form.password, form.passwordConfirmation)) {
            adminFormState.value = form.copy(status = "Password confirmation does not match.")
            return
        }
        viewModelScope.launch {
            // A thrown exception becomes false, so a failed save sets a status message and leaves
            // the form contents in place.
            val saved = runCatching {
                // Without an id being edited a new user is added, otherwise the existing one is updated.
                val editingUserId = form.editingUserId
                if (editingUserId == null) {
                    repository.addUser(
                        NewUser(
                            form.firstName,
                            form.lastName,
                            form.company,
                            form.personType,
                            form.phone,
                            form.email,
                            form.password,
                            AppUserRole.USER
                        )
                    ) != null
                } else {
                    repository.updateUser(
                        UserUpdate(
                            editingUserId,
                            form.firstName,
                            form.lastName,
                            form.company,
                            form.personType,
                            form.phone,
                            form.email,
                            form.password,
                            AppUserRole.USER
                        )
                    )
                }
            }.getOrDefault(false)
            adminFormState.value =
                if (saved) {
                    adminFormState.value.copy(
                        editingUserId = null,
                        firstName = "",
                        lastName = "",
                        company = "",
                        companyProfileName = adminFormState.value.companyProfileName,
                        personType = "Normal user",
                        addUserScreenVisible = false,
                        phone = "",
                        email = "",
                        password = "",
                        passwordConfirmation = "",
                        adminEditMenuVisible = false,
                        status = if (form.editingUserId == null) "User added." else "User updated."
                    )
                } else {
                    // Both a thrown exception and a false or null repository result land here, so
                    // this message shows whatever the cause.
                    adminFormState.value.copy(status = "First name is required.")
                }
        }
    }

    fun saveSettingsPassword() {
        val state = adminFormState.value
        if (state.settingsPassword.isBlank()) {
            adminFormState.value = state.copy(status = "Setting password is required.")
            return
        }
        if (!matchesConfirmation(state.settingsPassword, state.settingsPasswordConfirmation)) {
            adminFormState.value = state.copy(status = "Password confirmation does not match.")
            return
        }
        viewModelScope.launch {
            // The password sent is the one from the snapshot taken before the launch.
            val saved = runCatching { repository.updateSettingsPassword(state.settingsPassword) }.getOrDefault(false)
            adminFormState.value =
                if (saved) {
                    adminFormState.value.copy(
                        settingsPassword = "",
                        settingsPasswordConfirmation = "",
                    status = "Status: Admin password changed."
                    )
                } else {
                    adminFormState.value.copy(status = "Status: Admin password could not be saved.")
                }
        }
    }

    fun deleteUser(userId: Long) {
        if (blockEnterprisePhoneSetup("Users")) {
            return
        }
        viewModelScope.launch {
            val deleted = runCatching { repository.deleteUser(userId) }.getOrDefault(false)
            adminFormState.value =
                if (deleted) {
                    // Clearing the id stops a later save from trying to update the deleted user;
                    // it then adds a new one instead.
                    adminFormState.value.copy(
                        editingUserId = null,
                        status = "User deleted."
                    )
                } else {
                    adminFormState.value.copy(status = "User could not be deleted.")
                }
        }
    }
}
