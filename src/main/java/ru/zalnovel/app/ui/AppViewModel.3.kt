package ru.zalnovel.app.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import ru.zalnovel.app.ZalnoVelApplication
import ru.zalnovel.app.PushRegistration
import ru.zalnovel.app.data.api.UserDto
import ru.zalnovel.app.data.repository.AppFailure
import ru.zalnovel.app.data.repository.AppRepository

class AppViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = AppRepository(application)
    private val _state = MutableStateFlow(AppUiState())

    private val guestDemo = GuestDemoController(
        application = application,
        state = _state,
        clearOtpRequest = repository::clearOtpRequest,
        clearPendingRecognitionId = repository::clearPendingRecognitionId,
        clearReportDraft = repository::clearReportDraft
    )

    private val backgroundPinGuard = BackgroundPinGuard()

    /**
     * Offline and rate-limit failures prefer the server's message and fall back to a fixed text
     * when it is null.
     */
    private fun supportFailureMessage(failure: AppFailure): String = when (failure) {
        is AppFailure.Offline ->
            failure.message ?: "Нет соединения с интернетом."
        is AppFailure.RateLimited ->
            failure.message ?: "Слишком много обращений. Попробуйте позже."
        is AppFailure.UploadTooLarge -> "Общий размер файлов не должен превышать 25 МБ."
        else -> "Не удалось отправить сообщение. Попробуйте ещё раз или напишите на support@helpdesk.example."
    }

    internal fun onAuthenticated(user: UserDto) {
        guestDemo.onAuthenticated(user.id)
        // A successful sign-in ends any trusted flow, so a later trip to the background locks
        // normally instead of being deferred.
        backgroundPinGuard.completeTrustedFlow()
        // The PIN counts as ready only if a PIN device is stored; without one the setup prompt is
        // shown.
        val pinReady = repository.pinDevice() != null
        _state.value = _state.value.copy(
            authLoading = false,
            pinLoginLoading = false,
            authenticated = true,
            pinReady = pinReady,
            pinAutoPrompt = false,
            pinSetupVisible = !pinReady,
            pinEmail = repository.pinEmail(),
            user = user,
            authError = null,
            reportNotices = repository.reportNotices().filter { it.userId == user.id }
                .map { it.toUiNotice() },
            guestMode = false
        )
        // Order matters: the draft and recognition state are restored into the new user's state
        // before the pending report and recognition resume, so those steps see this user's draft.
        restoreRecognitionState(user)
        resumePendingReport()
        resumePendingRecognition()
        // Новый вход: сразу синхронизируем push-регистрацию.
        PushRegistration.sync(getApplication<ZalnoVelApplication>())
    }

    private fun restoreRecognitionState(user: UserDto) {
        // A draft saved by another user is ignored, so one account never sees another's draft.
        val draft = repository.reportDraft()?.takeIf { it.userId == user.id }
        val pendingId = repository.pendingRecognitionId()
        val storedResult = draft?.recognitionResult
        // Checks go in priority order: a dismissed notice hides everything, then a stored result,
        // then a failed status, then a pending id. A draft with a result and a pending id shows
        // "ready".
        val recognitionNotice = when {
            draft?.recognitionDismissed == true -> null
            storedResult != null -> RecognitionNotice("ready", user.id)
            draft?.recognitionStatus == "failed" -> RecognitionNotice("error", user.id)
            pendingId != null -> RecognitionNotice("processing", user.id)
            else -> null
        }
        // Processing is shown only while an id is pending and no result is stored yet.
        _state.value = _state.value.copy(
            recognitionProcessing = pendingId != null && storedResult == null,
            recognitionNotice = recognitionNotice,
            reportDraft = draft,
            recognitionResult = storedResult
        )
    }

    fun refreshCabinet() {
        runNavigationRefresh({ user ->
            _state.value = _state.value.copy(
                user = user,
                reportNotices = repository.reportNotices().filter { it.userId == user.id }
                    .map { it.toUiNotice() }
            )
        }) { repository.me() }
    }

    fun refreshStoredReportNotices() {
        // With no signed-in user there is no id to filter by, so the stored notices stay as they
        // are.
        val userId = _state.value.user?.id ?: return
        _state.value = _state.value.copy(
            reportNotices = repository.reportNotices().filter { it.userId == userId }
                .map { it.toUiNotice() }
        )
    }

    fun updateBirthDate(value: String) {
        if (!Regex("^\\d{4}-\\d{2}-\\d{2}$").matches(value)) {
            showMessage("Введите дату в формате дд.мм.гггг.")
            return
        }
        runRequest({ user ->
            _state.value = _state.value.copy(user = user)
            showMessage("Дата рождения обновлена.")
        }) { repository.updateBirthDate(value) }
    }

    fun loadLoyalty() {
        runNavigationRefresh({ loyalty ->
            _state.value = _state.value.copy(loyalty = loyalty)
        }) { repository.loyaltyLedger() }
    }

    fun redeemConsultation() {
        runRequest({ (user, ledger) ->
            showMessage("Один отчёт добавлен на баланс.")
            _state.value = _state.value.copy(user = user, loyalty = ledger)
        }) { repository.redeemAndRefresh() }
    }

    fun setupPin(pin: String) {
        // Exactly four ASCII digits, for example "0429"; anything else is rejected before any
        // request is made.
        if (!Regex("^\\d{4}$").matches(pin)) {
            showMessage("PIN должен состоять из четырёх цифр.")
            return
        }
        runRequest({
            _state.value = _state.value.copy(
                pinReady = true,
                pinEmail = repository.pinEmail(),
                pinSetupVisible = false
            )
            showMessage("Быстрый вход настроен на этом устройстве.")
        }) { repository.setupPin(pin) }
    }

    fun dismissPinSetup() {
        _state.value = _state.value.copy(pinSetupVisible = false)
    }

    fun lockForBackground() {
        val action = backgroundPinGuard.onBackground()
        // A background event inside a trusted flow is deferred instead of locking, so that flow
        // can finish and return; recoverDeferredPinLock applies the lock once the app is back in
        // the foreground.
        if (action == BackgroundPinAction.DEFER_FOR_TRUSTED_FLOW) return
        lockWithPinIfAvailable()
    }

    fun recoverDeferredPinLock() {
        if (!backgroundPinGuard.recoverDeferredLockOnForeground()) return
        lockWithPinIfAvailable()
    }

    // Сбрасывает сессию в памяти и открывает вход по PIN.
    private fun lockWithPinIfAvailable() {
        // Locking needs both a live session and a stored PIN device; otherwise the state is left
        // unchanged, since there would be no PIN login to return to.
        if (_state.value.authenticated && repository.pinDevice() != null) {
            _state.value = _state.value.copy(
                authenticated = false,
                pinReady = true,
                pinAutoPrompt = true,
                pinSetupVisible = false,
                pinEmail = repository.pinEmail(),
                user = null
            )
        }
    }

}
