package ru.zalnovel.app.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import ru.zalnovel.app.ZalnoVelApplication
import ru.zalnovel.app.PushRegistration
import ru.zalnovel.app.data.repository.AppFailure

class AppViewModel(application: Application) : AndroidViewModel(application) {
    private var activeRequests = 0
    private val repository = (application as ZalnoVelApplication).container.repository
    private var recognitionPolling = false
    private var supportOutcomeRevision = 0L
    /**
     * Both PIN flags start from the same check, so a stored PIN device opens the gate and offers
     * PIN setup together.
     */
    private val mutableState = MutableStateFlow(
        AppUiState(
            pinGate = repository.pinDevice() != null,
            pinSetupAvailable = repository.pinDevice() != null,
            pinEmail = repository.pinEmail(),
        )
    )
    val state: StateFlow<AppUiState> = mutableState.asStateFlow()
    /**
     * The predicate reads the current state on every call, so the demo counts as blocked once the
     * user is authenticated or behind the PIN gate.
     */
    val guestDemo = GuestDemoController(repository, viewModelScope) { mutableState.value.authenticated || mutableState.value.pinGate }
    private val backgroundPinGuard = BackgroundPinGuard()
    private var lastLoginIdentifier = ""

    init {
        // Attachments left in the cache by an earlier process are removed before the session is
        // restored.
        clearTransientAnalysisAttachments()
        restoreSession()
    }

    private fun clearTransientAnalysisAttachments() {
        val directory = File(getApplication<Application>().cacheDir, "attachments")
        // listFiles returns null when the directory does not exist, so nothing is deleted in that
        // case.
        directory.listFiles()?.forEach { it.delete() }
    }

    private fun restoreSession() {
        // With a stored PIN device the session is not restored here; the user stays behind the PIN
        // gate until pinLogin succeeds.
        if (mutableState.value.pinGate) {
            mutableState.value = mutableState.value.copy(loading = false)
            return
        }
        if (!repository.hasSession()) {
            mutableState.value = mutableState.value.copy(loading = false)
            return
        }
        // Only notices whose userId matches the restored user are shown, so notices stored for
        // another account stay hidden.
        runRequest(onSuccess = {
            mutableState.value = mutableState.value.copy(
                user = it, authenticated = true, loading = false,
                notifications = repository.reportNotices().filter { notice -> notice.userId == it.id }.map { notice -> notice.toUiNotice() },
            )
            restoreRecognitionState(it)
            guestDemo.onAuthenticated(it.id)
            resumePendingReport()
            resumePendingRecognition()
            PushRegistration.sync(getApplication())
        }, request = { repository.me() })
    }

    fun login(identifier: String, password: String) {
        if (identifier.isBlank() || password.isBlank()) {
            return showMessage("Введите email, телефон и пароль.")
        }
        // The trimmed identifier is remembered, while the untrimmed value is sent to the
        // repository.
        lastLoginIdentifier = identifier.trim()
        mutableState.value = mutableState.value.copy(pinSetupLoading = false, authError = null)
        runRequest(
            onSuccess = ::onAuthenticated,
            request = { repository.login(identifier, password) },
            // true when the failure has been shown here and needs no further handling
            onFailure = {
                when (it) {
                    is AppFailure.Unauthorized -> mutableState.value = mutableState.value.copy(authError = "Неверный email, телефон или пароль")
                    is AppFailure.RateLimited -> mutableState.value = mutableState.value.copy(authError = it.message ?: "Слишком много попыток.")
                    else -> return@runRequest false
                }
                true
            }
        )
    }

    fun pinLogin(pin: String) {
        // Any PIN that is not exactly four characters is ignored without a message.
        if (pin.length != 4) return
        mutableState.value = mutableState.value.copy(pinError = null)
        // Every failure ends as a pinError and returns true, unlike login, which hands other
        // failures back to the default handling.
        runRequest(
            onSuccess = ::onAuthenticated,
            request = { repository.pinLogin(pin) },
            onFailure = {
                when (it) {
                    is AppFailure.Unauthorized -> mutableState.value = mutableState.value.copy(pinError = "Неверный PIN-код")
                    is AppFailure.RateLimited -> mutableState.value = mutableState.value.copy(pinError = it.message ?: "Слишком много попыток.")
                    else -> mutableState.value = mutableState.value.copy(
                        pinError = "Не удалось проверить PIN. Проверьте подключение и попробуйте ещё раз.",
                    )
                }
                true
            },
        )
    }

    fun clearPinError() {
        mutableState.value = mutableState.value.copy(pinError = null)
    }

    fun clearAuthErrors() {
        mutableState.value = mutableState.value.copy(authError = null, pinError = null)
    }

    /**
     * Leaving the PIN gate is a full logout.
     */
    fun leavePinGate() {
        logout()
    }

    fun register(email: String, name: String, phone: String, sex: String, birthDate: String, password: String, onComplete: (String) -> Unit) {
        // Sex is not checked, and a password shorter than 8 characters is rejected before any
        // request is made.
        if (email.isBlank() || name.isBlank() || phone.isBlank() || birthDate.isBlank() || password.length < 8) {
            return showMessage("Заполните все поля. Пароль должен содержать не менее 8 символов.")
        }
        runRequest(onSuccess = onComplete, request = { repository.register(email, name, phone, sex, birthDate, password) })
    }

    fun forgotPassword(email: String, onComplete: () -> Unit) {
        if (email.isBlank()) return showMessage("Введите email.")
        runRequest(
            onSuccess = { message ->
                showMessage(message)
                onComplete()
            },
            request = { repository.forgotPassword(email) },
        )
    }

    private companion object {
        const val REPORT_LOADING_EXTRA_MS = 10_000L
    }
}
