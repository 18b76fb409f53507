/*
 * Holds the app's whole UI state in one MutableStateFlow of AppUiState and exposes it read-only as
 * state. Every action copies the current value and replaces it. Construction clears cached
 * attachments and restores the session. Login, PIN login and session restore meet in
 * onAuthenticated or the restore path, which reload the user's draft and notices and resume any
 * pending report or recognition polling. Report creation and file recognition run as coroutines
 * that poll repository status. While they wait, background work is scheduled, and it is cancelled
 * once a result is final. The pending key or id kept in the repository lets polling resume after a
 * restart. The top-level helpers match values to reference zones, build series keys and merge
 * report lists.
 */
package ru.zalnovel.app.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.zalnovel.app.ZalnoVelApplication
import ru.zalnovel.app.PushRegistration
import ru.zalnovel.app.RecognitionStatusWork
import ru.zalnovel.app.ReportStatusWork
import ru.zalnovel.app.data.api.ChartZonesDto
import ru.zalnovel.app.data.api.ParseFilesResponse
import ru.zalnovel.app.data.api.ReferenceZoneDto
import ru.zalnovel.app.data.api.ReportDraftDto
import ru.zalnovel.app.data.api.ReportDto
import ru.zalnovel.app.data.api.ReportStatusDto
import ru.zalnovel.app.data.api.ReportStatusRequestDto
import ru.zalnovel.app.data.api.UserDto
import ru.zalnovel.app.data.auth.StoredReportNotice
import ru.zalnovel.app.data.repository.AppFailure
import ru.zalnovel.app.logoutWithCleanup
import ru.zalnovel.app.recognitionFailurePublicMessage
import ru.zalnovel.app.reportFailurePublicMessage

/**
 * The prefixes keep the in-flight and outcome keys of the two link actions apart, so one token
 * opened as both links gives two keys, e.g. "verify:abc" and "reset:abc".
 */
private const val VERIFY_EMAIL_LINK_PREFIX = "verify:"
private const val RESET_PASSWORD_LINK_PREFIX = "reset:"

/**
 * Calls that need the network go through runRequest or their own viewModelScope coroutine, and all
 * results are written back into mutableState.
 */
class AppViewModel(application: Application) : AndroidViewModel(application) {
    internal var activeRequests = 0
    /**
     * The cast assumes the running Application is ZalnoVelApplication; under any other Application
     * class it throws ClassCastException when the ViewModel is built.
     */
    internal val repository = (application as ZalnoVelApplication).container.repository
    /**
     * Only one recognition polling coroutine may run at a time. resumePendingRecognition sets this
     * flag and clears it in its finally block.
     */
    private var recognitionPolling = false
    /**
     * The counter only grows, so each published support outcome carries a new revision number.
     */
    private var supportOutcomeRevision = 0L
    /**
     * Both PIN flags start from the same check, so a stored PIN device opens the gate and marks
     * the PIN available together.
     */
    internal val mutableState = MutableStateFlow(
        AppUiState(
            pinGate = repository.pinDevice() != null,
            pinAvailable = repository.pinDevice() != null,
            pinEmail = repository.pinEmail(),
        )
    )
    /**
     * Screens read this read-only view. Only this class and its internal helpers write
     * mutableState.
     */
    val state: StateFlow<AppUiState> = mutableState.asStateFlow()
    /**
     * The lambda is evaluated on each call, so the controller always sees the current state. It
     * reports true while a user is signed in or sitting at the PIN gate.
     */
    val guestDemo = GuestDemoController(repository, viewModelScope) { mutableState.value.authenticated || mutableState.value.pinGate }
    /**
     * Tracks whether a trusted external flow is open. While one is open, moving to the background
     * defers the PIN lock instead of applying it.
     */
    private val backgroundPinGuard = BackgroundPinGuard()
    /**
     * Set to the trimmed identifier before the request is sent, so it keeps the last attempt even
     * when that login fails.
     */
    internal var lastLoginIdentifier = ""

    /**
     * Attachments left in the cache from an earlier process are removed before the session is
     * restored and any recognition polling can start.
     */
    init {
        clearTransientAnalysisAttachments()
        restoreSession()
    }

    /**
     * Deletes only the direct entries of cacheDir/attachments. listFiles returns null when the
     * directory is missing, and then nothing happens.
     */
    private fun clearTransientAnalysisAttachments() {
        val directory = File(getApplication<Application>().cacheDir, "attachments")
        directory.listFiles()?.forEach { it.delete() }
    }

    /**
     * There are three start paths: the PIN gate, no stored session, or a stored session checked
     * with me(). Each path ends with booting set to false.
     */
    private fun restoreSession() {
        // With a stored PIN device, the PIN gate is shown and no network call is made until the
        // PIN is entered.
        if (mutableState.value.pinGate) {
            mutableState.value = mutableState.value.copy(booting = false)
            return
        }
        // Without a stored session, booting ends and the login screen can show.
        if (!repository.hasSession()) {
            mutableState.value = mutableState.value.copy(booting = false)
            return
        }
        // On success this restores the same per-user state as onAuthenticated, but keeps the PIN
        // flags and adds no PIN setup prompt. onFinally clears booting on failure as well.
        runRequest(onSuccess = {
            mutableState.value = mutableState.value.copy(
                user = it, authenticated = true, booting = false,
                reportNotices = repository.reportNotices().filter { notice -> notice.userId == it.id }.map { notice -> notice.toUiNotice() },
            )
            restoreRecognitionState(it)
            guestDemo.onAuthenticated(it.id)
            resumePendingReport()
            resumePendingRecognition()
            PushRegistration.sync(getApplication())
        }, onFinally = { mutableState.value = mutableState.value.copy(booting = false) }, block = { repository.me() })
    }

    /**
     * Identifier and password must both be non-blank. The raw identifier is sent to the
     * repository, and only the stored copy is trimmed.
     */
    fun login(identifier: String, password: String) {
        if (identifier.isBlank() || password.isBlank()) {
            // This works as a return value because showMessage returns Unit, which is this
            // function's return type too.
            return showMessage("Введите email, телефон и пароль.")
        }
        lastLoginIdentifier = identifier.trim()
        // The previous inline error is cleared before the new attempt, so a stale error does not
        // stay beside a fresh request.
        mutableState.value = mutableState.value.copy(authError = null)
        // Only Unauthorized and RateLimited are shown inline as authError. Any other failure
        // returns false, so runRequestBody's default handling takes over.
        runRequest(
            onSuccess = ::onAuthenticated,
            block = { repository.login(identifier, password) },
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

    /**
     * Only the length is checked here, and any input that is not exactly four characters is
     * ignored without a message. setupPin is where digits-only is enforced.
     */
    fun pinLogin(pin: String) {
        if (pin.length != 4) return
        mutableState.value = mutableState.value.copy(pinError = null)
        // Unlike login, every failure kind is shown as pinError and returns true, so the default
        // failure handling never runs for a PIN login.
        runRequest(
            onSuccess = ::onAuthenticated,
            block = { repository.pinLogin(pin) },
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

    /**
     * Clears both inline auth errors at once, e.g. when the user switches between the password and
     * PIN screens.
     */
    fun clearAuthErrors() {
        mutableState.value = mutableState.value.copy(authError = null, pinError = null)
    }

    /**
     * Leaving the gate is a full logout, so the stored session and pending work are dropped as
     * well.
     */
    fun leavePinGate() {
        logout()
    }

    /**
     * Sex is not validated here. The password needs at least 8 characters, and the other text
     * fields must be non-blank. onComplete receives the string that the repository returns.
     */
    fun register(email: String, name: String, phone: String, sex: String, birthDate: String, password: String, onComplete: (String) -> Unit) {
        if (email.isBlank() || name.isBlank() || phone.isBlank() || birthDate.isBlank() || password.length < 8) {
            return showMessage("Заполните все поля. Пароль должен содержать не менее 8 символов.")
        }
        runRequest(onSuccess = onComplete, block = { repository.register(email, name, phone, sex, birthDate, password) })
    }

    /**
     * On success the server's message is shown first and onComplete runs after it. Validation
     * failures never call onComplete.
     */
    fun forgotPassword(email: String, onComplete: () -> Unit) {
        if (email.isBlank()) return showMessage("Введите email.")
        runRequest(
            onSuccess = { message ->
                showMessage(message)
                onComplete()
            },
            block = { repository.forgotPassword(email) },
        )
    }

    /**
     * The string returned by the repository goes straight to showMessage as the user-facing
     * message.
     */
    fun resendVerification(email: String) {
        if (email.isBlank()) {
            showMessage("Введите email.")
            return
        }
        runRequest(::showMessage) {
            repository.resendVerification(email)
        }
    }

    /**
     * Returns early when the same link is already in flight or already has an outcome. Reopening a
     * handled link therefore does not verify again until clearAccountLinkOutcome resets both
     * fields.
     */
    fun verifyEmailLink(token: String) {
        val key = "$VERIFY_EMAIL_LINK_PREFIX$token"
        if (state.value.accountLinkRequestKey == key || state.value.accountLinkOutcome?.key == key) return
        // The key is recorded before launching, and any earlier outcome is dropped, so the screen
        // shows only this link's result.
        mutableState.value = mutableState.value.copy(
            accountLinkRequestKey = key,
            accountLinkOutcome = null,
        )
        runRequest(
            onSuccess = { message ->
                mutableState.value = mutableState.value.copy(
                    accountLinkOutcome = AccountLinkOutcome(key, message, false),
                )
            },
            onFailure = { failure ->
                mutableState.value = mutableState.value.copy(
                    accountLinkOutcome = AccountLinkOutcome(
                        key = key,
                        message = accountLinkFailureMessage(failure, "подтвердить email"),
                        failed = true,
                    ),
                )
                true
            },
            onFinally = {
                if (mutableState.value.accountLinkRequestKey == key) {
                    // The key is cleared only if it is still this request's key, because another
                    // link may have replaced it while this one ran.
                    mutableState.value = mutableState.value.copy(accountLinkRequestKey = null)
                }
            },
        ) {
            repository.verifyEmail(token)
        }
    }

    /**
     * Only an in-flight request with the same token is blocked. Once an outcome exists, the same
     * token can be submitted again, for example with another password.
     */
    fun resetPasswordLink(token: String, password: String) {
        val key = "$RESET_PASSWORD_LINK_PREFIX$token"
        if (state.value.accountLinkRequestKey == key) return
        mutableState.value = mutableState.value.copy(
            accountLinkRequestKey = key,
            accountLinkOutcome = null,
        )
        runRequest(
            onSuccess = { message ->
                mutableState.value = mutableState.value.copy(
                    accountLinkOutcome = AccountLinkOutcome(key, message, false),
                )
            },
            onFailure = { failure ->
                mutableState.value = mutableState.value.copy(
                    accountLinkOutcome = AccountLinkOutcome(
                        key = key,
                        message = accountLinkFailureMessage(failure, "изменить пароль"),
                        failed = true,
                    ),
                )
                true
            },
            onFinally = {
                if (mutableState.value.accountLinkRequestKey == key) {
                    mutableState.value = mutableState.value.copy(accountLinkRequestKey = null)
                }
            },
        ) {
            repository.resetPassword(token, password)
        }
    }

    /**
     * Clears both the in-flight key and the outcome, which allows the same link to be processed
     * again.
     */
    fun clearAccountLinkOutcome() {
        mutableState.value = mutableState.value.copy(accountLinkRequestKey = null, accountLinkOutcome = null)
    }

    fun submitSupportTicket(email: String, subject: String, message: String, fileUris: List<String>) {
        // The file count is checked at once and reported through the support outcome rather than
        // the general message slot.
        if (fileUris.size > SUPPORT_UPLOAD_MAX_FILES) {
            publishSupportOutcome("За один раз можно выбрать не более 5 файлов.", failed = true)
            return
        }
        // The previous outcome is cleared before sending, so the screen does not show an old
        // result during the request.
        mutableState.value = mutableState.value.copy(supportOutcome = null)
        runRequest(
            onSuccess = { response -> publishSupportOutcome(response, failed = false) },
            onFailure = { failure ->
                publishSupportOutcome(supportFailureMessage(failure), failed = true)
                true
            },
        ) {
            // Суммарный размер вложений проверяется в фоне перед отправкой обращения.
            if (repository.filesExceedTotalBytes(fileUris, SUPPORT_UPLOAD_MAX_BYTES)) {
                // Throwing inside the block sends the size error through onFailure, where
                // supportFailureMessage maps UploadTooLarge to the fixed size message.
                throw AppFailure.UploadTooLarge(SUPPORT_UPLOAD_MAX_BYTES_MESSAGE)
            }
            repository.createSupportTicket(email, subject, message, fileUris)
        }
    }

    fun clearSupportOutcome() {
        mutableState.value = mutableState.value.copy(supportOutcome = null)
    }

    private fun publishSupportOutcome(message: String, failed: Boolean) {
        // Ревизия делает каждый результат новым значением, чтобы StateFlow не отбросил
        // повторное одинаковое сообщение.
        supportOutcomeRevision += 1
        mutableState.value = mutableState.value.copy(
            supportOutcome = SupportOutcome(message, failed, supportOutcomeRevision),
        )
    }

    /**
     * Order matters: Offline and RateLimited win before the text check. A failure message that
     * contains the invalid-link phrase, in any case, becomes the expired-link text. Anything else
     * gets the generic text with the action inserted, e.g. action "изменить пароль" gives "Не
     * удалось изменить пароль. …".
     */
    private fun accountLinkFailureMessage(failure: AppFailure, action: String): String =
        when {
            failure is AppFailure.Offline -> failure.message ?: "Нет соединения с интернетом."
            failure is AppFailure.RateLimited -> failure.message ?: "Слишком много попыток. Попробуйте позже."
            failure.message?.contains("Ссылка недействительна", ignoreCase = true) == true ->
                "Ссылка недействительна или срок её действия истёк. Запросите новую ссылку."
            else -> "Не удалось $action. Запросите новую ссылку и попробуйте ещё раз."
        }

    /**
     * For UploadTooLarge the failure's own message is ignored and the fixed size message is always
     * used. Offline and RateLimited prefer the server message and fall back to fixed text.
     */
    private fun supportFailureMessage(failure: AppFailure): String = when (failure) {
        is AppFailure.Offline ->
            failure.message ?: "Нет соединения с интернетом."
        is AppFailure.RateLimited ->
            failure.message ?: "Слишком много обращений. Попробуйте позже."
        is AppFailure.UploadTooLarge -> SUPPORT_UPLOAD_MAX_BYTES_MESSAGE
        else -> "Не удалось отправить сообщение. Попробуйте ещё раз или напишите на support@helpdesk.example."
    }

    /**
     * Shared success path for password and PIN login. It ends any trusted flow so a fresh session
     * starts unlocked, sets state, restores recognition, resumes polling and syncs push.
     */
    internal fun onAuthenticated(user: UserDto) {
        guestDemo.onAuthenticated(user.id)
        backgroundPinGuard.completeTrustedFlow()
        // pinSetupPrompt is raised exactly when this device has no stored PIN yet. pinGate is
        // always lowered here.
        val pinReady = repository.pinDevice() != null
        mutableState.value = mutableState.value.copy(
            authenticated = true,
            pinAvailable = pinReady,
            pinGate = false,
            pinSetupPrompt = !pinReady,
            pinEmail = repository.pinEmail(),
            user = user,
            authError = null,
            reportNotices = repository.reportNotices().filter { it.userId == user.id }
                .map { it.toUiNotice() },
        )
        // This runs before the two resume calls, so the draft and notice are in place.
        // resumePendingRecognition may then overwrite the notice with "processing" while it polls.
        restoreRecognitionState(user)
        resumePendingReport()
        resumePendingRecognition()
        // Новый вход: сразу синхронизируем push-регистрацию.
        PushRegistration.sync(getApplication<ZalnoVelApplication>())
    }

    /**
     * A draft is used only when it belongs to this user. The notice follows a fixed priority:
     * dismissed, then stored result ("ready"), then failed status ("error"), then pending id
     * ("processing"). For example, a stored result and a pending id together give "ready".
     */
    private fun restoreRecognitionState(user: UserDto) {
        val draft = repository.reportDraft()?.takeIf { it.userId == user.id }
        val pendingId = repository.pendingRecognitionId()
        val storedResult = draft?.recognitionResult
        val recognitionNotice = when {
            draft?.recognitionDismissed == true -> null
            storedResult != null -> RecognitionNotice("ready", user.id)
            draft?.recognitionStatus == "failed" -> RecognitionNotice("error", user.id)
            pendingId != null -> RecognitionNotice("processing", user.id)
            else -> null
        }
        // The spinner shows only while a recognition id is pending and no result is stored yet.
        // The pending id is not matched to the user.
        mutableState.value = mutableState.value.copy(
            parsingFiles = pendingId != null && storedResult == null,
            recognitionNotice = recognitionNotice,
            reportDraft = draft,
            recognitionResult = storedResult
        )
    }

    /**
     * Reloads the user without the busy overlay and refilters stored notices for that user.
     */
    fun refreshCabinet() {
        runNavigationRefresh({ user ->
            mutableState.value = mutableState.value.copy(
                user = user,
                reportNotices = repository.reportNotices().filter { it.userId == user.id }
                    .map { it.toUiNotice() }
            )
        }) { repository.me() }
    }

    /**
     * Purely local: it rereads notices from the repository without a network call, and does
     * nothing when no user is loaded.
     */
    fun refreshStoredReportNotices() {
        val userId = mutableState.value.user?.id ?: return
        mutableState.value = mutableState.value.copy(
            reportNotices = repository.reportNotices().filter { it.userId == userId }
                .map { it.toUiNotice() }
        )
    }

    /**
     * The pattern checks only the yyyy-mm-dd shape, not calendar validity. For example, 2024-13-45
     * passes and is left for the server to judge.
     */
    fun updateBirthDate(value: String) {
        if (!Regex("^\\d{4}-\\d{2}-\\d{2}$").matches(value)) {
            showMessage("Введите дату в формате дд.мм.гггг.")
            return
        }
        runRequest({ user ->
            mutableState.value = mutableState.value.copy(user = user)
            showMessage("Дата рождения обновлена.")
        }) { repository.updateBirthDate(value) }
    }

    fun loadLoyalty() {
        runNavigationRefresh({ loyalty ->
            mutableState.value = mutableState.value.copy(loyaltyLedger = loyalty)
        }) { repository.loyaltyLedger() }
    }

    /**
     * The repository returns a pair, which is destructured into the refreshed user and loyalty
     * ledger.
     */
    fun redeemConsultation() {
        runRequest({ (user, ledger) ->
            showMessage("Один отчёт добавлен на баланс.")
            mutableState.value = mutableState.value.copy(user = user, loyaltyLedger = ledger)
        }) { repository.redeemAndRefresh() }
    }

    fun setupPin(pin: String) {
        // \d in a Kotlin regex on the JVM matches only 0-9 by default, so the PIN must be exactly
        // four ASCII digits.
        if (!Regex("^\\d{4}$").matches(pin)) {
            showMessage("PIN должен состоять из четырёх цифр.")
            return
        }
        // pinEmail is read again because a successful setup stores it in the repository.
        runRequest({
            mutableState.value = mutableState.value.copy(
                pinAvailable = true,
                pinEmail = repository.pinEmail(),
                pinSetupPrompt = false
            )
            showMessage("Быстрый вход настроен на этом устройстве.")
        }) { repository.setupPin(pin) }
    }

    fun dismissPinSetup() {
        mutableState.value = mutableState.value.copy(pinSetupPrompt = false)
    }

    /**
     * Any action other than a deferral locks at once. A deferral waits for recoverDeferredPinLock
     * when the app returns.
     */
    fun lockForBackground() {
        val action = backgroundPinGuard.onBackground()
        if (action == BackgroundPinAction.DEFER_FOR_TRUSTED_FLOW) return
        lockWithPinIfAvailable()
    }

    /**
     * On return to the foreground this applies a lock that was deferred during a trusted flow, if
     * the guard reports one is pending.
     */
    fun recoverDeferredPinLock() {
        if (!backgroundPinGuard.recoverDeferredLockOnForeground()) return
        lockWithPinIfAvailable()
    }

    // Сбрасывает сессию в памяти и открывает вход по PIN.
    private fun lockWithPinIfAvailable() {
        // Nothing changes unless a user is signed in and a PIN device exists, so users without a
        // PIN stay signed in across background moves.
        if (mutableState.value.authenticated && repository.pinDevice() != null) {
            mutableState.value = mutableState.value.copy(
                authenticated = false,
                pinAvailable = true,
                pinGate = true,
                pinSetupPrompt = false,
                pinEmail = repository.pinEmail(),
                user = null
            )
        }
    }

    /**
     * Begin must be called before the external flow leaves the app. End, onAuthenticated, logout
     * and deleteAccount all complete it.
     */
    fun beginTrustedExternalFlow() = backgroundPinGuard.beginTrustedFlow()
    fun endTrustedExternalFlow() = backgroundPinGuard.completeTrustedFlow()

    fun loadReports() {
        runNavigationRefresh(
            onSuccess = { reports ->
                // The report that is still being submitted stays out of the list.
                val hidden = repository.pendingReportKey()
                mutableState.value = mutableState.value.copy(
                    reports = reports.filterNot { hidden != null && it.idempotencyKey == hidden },
                )
            },
            block = { repository.reports() },
        )
    }

    /**
     * Services load at most once while the cached list is non-empty. An empty server response
     * leaves the list empty, so the next call tries again.
     */
    fun loadServices() {
        if (mutableState.value.services.isNotEmpty()) return
        runNavigationRefresh(
            onSuccess = { mutableState.value = mutableState.value.copy(services = it) },
            block = { repository.services() },
        )
    }

    /**
     * The list is emptied first in both branches, so analytes of the previous service never show
     * under a new one. The request runs without the busy overlay.
     */
    fun loadAnalytes(serviceCode: String) {
        if (serviceCode.isBlank()) {
            mutableState.value = mutableState.value.copy(analytes = emptyList())
            return
        }
        mutableState.value = mutableState.value.copy(analytes = emptyList())
        runRequest(
            onSuccess = { mutableState.value = mutableState.value.copy(analytes = it) },
            showBusy = false,
            block = { repository.analytes(serviceCode) },
        )
    }

    /**
     * Prefers the requests list and falls back to the single request when that list is empty.
     * Duplicates by id are dropped, e.g. requests empty and request id 7 gives [7], and both empty
     * or null gives [].
     */
    private fun ReportStatusDto.requestSummaries(): List<ReportStatusRequestDto> =
        (requests.ifEmpty { listOfNotNull(request) }).distinctBy { it.id }

    /**
     * Without a user, nothing is published. Each request gets a "ready" notice with id
     * "report-ready-<id>", so repeated polls replace that notice instead of adding copies.
     */
    private fun ReportStatusDto.publishReportStatusNotices(currentUserId: Long?) {
        if (currentUserId == null) return
        requestSummaries().forEach { item ->
            publishReportNotice(
                ReportNotice(
                    type = "ready",
                    userId = currentUserId,
                    reportId = item.id,
                    serviceTitle = item.serviceTitle,
                    noticeId = "report-ready-${item.id}",
                    reportNumber = item.reportNumber,
                ),
            )
        }
        // Without an item id, the notice id is built from the batch id, or "single", plus the
        // position and index. For example, batch 12, position 2, index 0 gives
        // "report-error-12-2-0".
        failures.forEachIndexed { index, item ->
            val stableId = item.id?.toString()
                ?: "${batch?.id ?: "single"}-${item.batchPosition}-$index"
            publishReportNotice(
                ReportNotice(
                    type = "error",
                    userId = currentUserId,
                    serviceTitle = item.serviceTitle,
                    message = reportFailurePublicMessage(item.error),
                    noticeId = "report-error-$stableId",
                ),
            )
        }
        // A failed status with no per-item failures gets one batch-level error. With no batch, the
        // id uses the current time, so each such call adds a new notice.
        if (status == "failed" && failures.isEmpty()) {
            publishReportNotice(
                ReportNotice(
                    type = "error",
                    userId = currentUserId,
                    message = reportFailurePublicMessage(error),
                    noticeId = "report-error-${batch?.id ?: System.currentTimeMillis()}",
                ),
            )
        }
    }

    /**
     * Returns false when the status lists no requests, and the caller then keeps polling. All
     * reports are fetched in parallel, and if any fetch fails the exception reaches the caller. A
     * failing me() is tolerated, and the current user is kept.
     */
    private suspend fun finishCompletedReportStatus(
        status: ReportStatusDto,
        onPrimaryCompleted: ((Long) -> Unit)? = null,
    ): Boolean {
        val summaries = status.requestSummaries()
        if (summaries.isEmpty()) return false
        val completedReports = coroutineScope {
            summaries.map { item -> async { repository.report(item.id) } }.awaitAll()
        }
        if (completedReports.isEmpty()) return false
        val refreshedUser = try {
            repository.me()
        } catch (e: Exception) {
            null
        }
        // Keeps generatingReport set for REPORT_LOADING_EXTRA_MS (10 s) more before the pending
        // key is cleared and the result is shown.
        delay(REPORT_LOADING_EXTRA_MS)
        repository.clearPendingReportKey()
        ReportStatusWork.cancel(getApplication())
        repository.clearRecognitionState()
        RecognitionStatusWork.cancel(getApplication())
        // The first report, in request order, becomes the selected report and the value passed to
        // onPrimaryCompleted.
        val primary = completedReports.first()
        completedReports.forEach { guestDemo.completeImportedDirection(it.serviceCode) }
        onPrimaryCompleted?.invoke(primary.id)
        // reportDraftResetId tells the draft screen to reset for this report.
        // consumeReportDraftReset clears it again.
        mutableState.value = mutableState.value.copy(
            generatingReport = false,
            user = refreshedUser ?: mutableState.value.user,
            reports = reportsWithLatest(mutableState.value.reports, completedReports),
            selectedReport = primary,
            reportDraftResetId = primary.id,
        )
        // The user id is read after the state update, so notices go to the refreshed user when
        // me() succeeded.
        val currentUserId = mutableState.value.user?.id
        status.publishReportStatusNotices(currentUserId)
        return true
    }

    /**
     * Unlike the completed path, this keeps the recognition state and does not refresh the user.
     * It only clears the pending key, stops the worker and publishes the notices.
     */
    private suspend fun finishFailedReportStatus(status: ReportStatusDto) {
        delay(REPORT_LOADING_EXTRA_MS)
        repository.clearPendingReportKey()
        ReportStatusWork.cancel(getApplication())
        mutableState.value = mutableState.value.copy(
            generatingReport = false,
        )
        val currentUserId = mutableState.value.user?.id
        status.publishReportStatusNotices(currentUserId)
    }

    // Validates the input, uploads the report, polls its status and reports the outcome to the user.
    fun createReport(
        serviceCode: String,
        comment: String,
        manualResults: String,
        manualEntries: String,
        medications: String,
        diagnoses: String,
        pregnancyStatus: String,
        pregnancyTrimester: String,
        fileUris: List<String>,
        onCompleted: (Long) -> Unit,
        onInsufficientBalance: () -> Unit,
    ) {
        if (serviceCode.isBlank()) {
            showMessage("Выберите направление отчёта.")
            return
        }
        // Either typed results or at least one file is required. The other text fields may stay
        // empty.
        if (manualResults.isBlank() && fileUris.isEmpty()) {
            showMessage("Добавьте результаты анализов.")
            return
        }
        if (fileUris.size > ANALYSIS_UPLOAD_MAX_FILES) {
            showMessage("За один раз можно выбрать не более 8 файлов.")
            return
        }
        viewModelScope.launch {
            // The size check reads the files, so it runs inside the coroutine rather than with the
            // synchronous checks above.
            if (repository.filesExceedTotalBytes(fileUris, ANALYSIS_UPLOAD_MAX_BYTES)) {
                showMessage(ANALYSIS_UPLOAD_MAX_BYTES_MESSAGE)
                return@launch
            }
            // Called without an id, this clears every stored and shown report notice before the
            // new submission.
            clearReportNotice()
            mutableState.value = mutableState.value.copy(busy = true, generatingReport = true)
            try {
                // Only the first element of the returned pair, the key used for status polling, is
                // used.
                val reportKey = repository.createReport(
                    serviceCode = serviceCode,
                    comment = comment,
                    manualResults = manualResults,
                    manualEntries = manualEntries,
                    medications = medications,
                    diagnoses = diagnoses,
                    pregnancyStatus = pregnancyStatus,
                    pregnancyTrimester = pregnancyTrimester,
                    fileUris = fileUris,
                ).first
                // Background work is scheduled right after the upload, so status checks continue
                // if the app leaves the foreground.
                ReportStatusWork.schedule(getApplication())

                // Submitting ends once the upload returns, while generatingReport stays set until
                // polling finishes.
                mutableState.value = mutableState.value.copy(busy = false)

                // Up to 120 polls about 2 s apart, roughly four minutes plus request time. A
                // "completed" status with no requests counts as not finished yet.
                repeat(120) {
                    val status = repository.reportStatus(reportKey)
                    when (status.status) {
                        "completed" -> {
                            if (finishCompletedReportStatus(status, onCompleted)) return@launch
                            delay(2000)
                        }
                        "failed" -> {
                            finishFailedReportStatus(status)
                            return@launch
                        }
                        else -> delay(2000)
                    }
                }
                // When polling runs out, the pending key stays stored, so the background work or a
                // later resumePendingReport can still collect the result.
                mutableState.value = mutableState.value.copy(generatingReport = false)
                showMessage("Отчёт продолжает готовиться. Он появится в истории.")
            } catch (failure: AppFailure) {
                // For insufficient balance the pending key is discarded and no error notice is
                // published. The caller's callback decides what to show.
                if (failure is AppFailure.InsufficientBalance) {
                    repository.clearPendingReportKey()
                    ReportStatusWork.cancel(getApplication())
                    mutableState.value = mutableState.value.copy(generatingReport = false)
                    onInsufficientBalance()
                    return@launch
                }
                // The request may have reached the server before the connection dropped, so
                // polling moves to resumePendingReport. generatingReport is lowered first because
                // resumePendingReport returns early while it is set.
                if (failure is AppFailure.Offline && repository.pendingReportKey() != null) {
                    mutableState.value = mutableState.value.copy(generatingReport = false)
                    showMessage("Запрос отправлен. Проверяем готовность отчёта.")
                    resumePendingReport()
                    return@launch
                }
                // Any other AppFailure means the submission is abandoned, so the key and the
                // worker are dropped before the error notice.
                repository.clearPendingReportKey()
                ReportStatusWork.cancel(getApplication())
                // The error notice is held back by ten seconds while generatingReport stays set.
                delay(REPORT_LOADING_EXTRA_MS)
                mutableState.value = mutableState.value.copy(generatingReport = false)
                publishReportNotice(
                    ReportNotice(
                        userId = mutableState.value.user?.id,
                        type = "error",
                        message = reportFailurePublicMessage(failure.message),
                    ),
                )
            } catch (exception: Exception) {
                // Non-AppFailure exceptions, including failures inside
                // finishCompletedReportStatus, resume polling only when a key is stored. Otherwise
                // the loading state ends without a message.
                mutableState.value = mutableState.value.copy(generatingReport = false)
                if (repository.pendingReportKey() != null) {
                    showMessage("Запрос отправлен. Проверяем готовность отчёта.")
                    resumePendingReport()
                }
            } finally {
                // The finally block covers every path inside the try, including early returns from
                // polling.
                mutableState.value = mutableState.value.copy(busy = false)
            }
        }
    }

    /**
     * Every exit path except an empty file list deletes the cached attachments, so copied files do
     * not pile up in the cache.
     */
    fun parseFiles(serviceCode: String, fileUris: List<String>) {
        clearMessage()
        if (serviceCode.isBlank()) {
            showMessage("Сначала выберите направление отчёта.")
            clearTransientAnalysisAttachments()
            return
        }
        // An empty selection returns without a message or cleanup.
        if (fileUris.isEmpty()) return
        if (fileUris.size > ANALYSIS_UPLOAD_MAX_FILES) {
            showMessage("За один раз можно выбрать не более 8 файлов.")
            clearTransientAnalysisAttachments()
            return
        }
        viewModelScope.launch {
            if (repository.filesExceedTotalBytes(fileUris, ANALYSIS_UPLOAD_MAX_BYTES)) {
                clearTransientAnalysisAttachments()
                showMessage(ANALYSIS_UPLOAD_MAX_BYTES_MESSAGE)
                return@launch
            }
            // The spinner and a "processing" notice are set only after the size check passes.
            mutableState.value = mutableState.value.copy(
                parsingFiles = true,
                recognitionNotice = RecognitionNotice(type = "processing", userId = mutableState.value.user?.id),
            )
            try {
                val response = repository.startParseFiles(serviceCode, fileUris)
                RecognitionStatusWork.schedule(getApplication())
                when {
                    // Any returned items count as a finished recognition even if status is not
                    // "completed". A pending status hands off to resumePendingRecognition.
                    response.status == "completed" || response.items.isNotEmpty() -> completeRecognition(response)
                    response.status == "failed" -> failRecognition(response)
                    else -> resumePendingRecognition()
                }
            } catch (exception: AppFailure.Unauthorized) {
                // Without authorization the stored recognition state is dropped entirely, along
                // with the background check.
                repository.clearRecognitionState()
                RecognitionStatusWork.cancel(getApplication())
                mutableState.value = mutableState.value.copy(parsingFiles = false)
                showMessage(exception.message ?: "Требуется авторизация.")
            } catch (exception: Exception) {
                // If a recognition id was already stored, the upload got through, so polling
                // continues. Otherwise the failure is shown as an error notice.
                if (repository.pendingRecognitionId() != null) {
                    RecognitionStatusWork.schedule(getApplication())
                    showMessage("Файл отправлен. Продолжаем распознавание в фоне.")
                    resumePendingRecognition()
                } else {
                    mutableState.value = mutableState.value.copy(parsingFiles = false, recognitionNotice = RecognitionNotice(type = "error", userId = mutableState.value.user?.id))
                    showMessage(recognitionFailurePublicMessage(exception.message))
                }
            } finally {
                // The attachments are only needed for the upload, so they are removed whatever the
                // outcome.
                clearTransientAnalysisAttachments()
            }
        }
    }

    /**
     * The draft is saved to the repository first and then mirrored into state, so a restore after
     * restart sees the same draft.
     */
    fun saveReportDraft(draft: ReportDraftDto) {
        repository.saveReportDraft(draft)
        mutableState.value = mutableState.value.copy(reportDraft = draft)
    }

    /**
     * The result is removed from the stored draft so it is not offered again. With no stored
     * draft, the draft already in state is kept.
     */
    fun consumeRecognitionResult() {
        val current = repository.reportDraft()?.copy(
            recognitionStatus = "",
            recognitionResult = null,
        )
        if (current != null) repository.saveReportDraft(current)
        mutableState.value = mutableState.value.copy(
            recognitionNotice = null,
            reportDraft = current ?: mutableState.value.reportDraft,
            recognitionResult = null,
        )
    }

    /**
     * recognitionDismissed takes first priority in restoreRecognitionState, so a dismissed notice
     * does not come back after restart.
     */
    fun clearRecognitionNotice() {
        val dismissed = repository.reportDraft()?.copy(recognitionDismissed = true)
        if (dismissed != null) repository.saveReportDraft(dismissed)
        mutableState.value = mutableState.value.copy(reportDraft = dismissed ?: mutableState.value.reportDraft, recognitionNotice = null)
    }

    private fun resumePendingRecognition() {
        // Without a stored recognition id there is nothing to poll. The flag blocks a second
        // concurrent poller.
        val pendingRecognitionId = repository.pendingRecognitionId() ?: return
        if (recognitionPolling) return
        recognitionPolling = true
        viewModelScope.launch {
            mutableState.value = mutableState.value.copy(
                parsingFiles = true,
                recognitionNotice = RecognitionNotice(
                    type = "processing",
                    userId = mutableState.value.user?.id,
                ),
            )
            try {
                // Counts consecutive failed checks, and any successful check resets it. The notice
                // is shown once, on exactly the tenth failure in a row.
                var failedChecks = 0
                repeat(600) {
                    val status: ParseFilesResponse
                    try {
                        status = repository.parseFilesStatus(pendingRecognitionId)
                        failedChecks = 0
                    } catch (unauthorized: AppFailure.Unauthorized) {
                        // Handled once for the whole polling loop below
                        throw unauthorized
                    } catch (error: Exception) {
                        // Errors whose message lacks the "not found" phrase are treated as
                        // transient and simply retried after 2 s.
                        if (error.message?.contains("не найдено", ignoreCase = true) != true) {
                            failedChecks += 1
                            if (failedChecks == 10) showMessage("Распознавание продолжается в фоне.")
                            delay(2000)
                            return@repeat
                        }
                        // A "not found" job that is still awaiting acceptance keeps being polled.
                        // Otherwise the job is treated as gone and reported as failed.
                        if (repository.recognitionAwaitingAcceptance()) {
                            delay(2000)
                            return@repeat
                        }
                        repository.clearPendingRecognitionId()
                        RecognitionStatusWork.cancel(getApplication())
                        failRecognition(ParseFilesResponse(status = "failed"))
                        return@launch
                    }
                    when (status.status) {
                        "completed" -> {
                            completeRecognition(status)
                            return@launch
                        }
                        "failed" -> {
                            failRecognition(status)
                            return@launch
                        }
                        else -> {
                            // The server's hint is clamped to 500–3000 ms, e.g. 0 becomes 500 and
                            // 10000 becomes 3000.
                            delay(status.pollAfterMs.coerceIn(500L, 3000L))
                        }
                    }
                }
                // After 600 checks the id stays stored, so background work or a later resume can
                // continue.
                showMessage("Распознавание продолжается в фоне.")
            } catch (_: AppFailure.Unauthorized) {
                repository.clearRecognitionState()
                RecognitionStatusWork.cancel(getApplication())
                mutableState.value = mutableState.value.copy(parsingFiles = false)
            } finally {
                // Clearing the flag in finally lets a later resume start a new poller after any
                // exit, including cancellation.
                recognitionPolling = false
            }
        }
    }

    /**
     * The repository stores the result in the draft, so the draft is read back into state together
     * with the result. The pending id and worker are cleared so nothing polls again.
     */
    private fun completeRecognition(status: ParseFilesResponse) {
        repository.saveRecognitionResult(status, "completed")
        repository.clearPendingRecognitionId()
        RecognitionStatusWork.cancel(getApplication())
        mutableState.value = mutableState.value.copy(
            parsingFiles = false,
            recognitionNotice = RecognitionNotice("ready", mutableState.value.user?.id),
            reportDraft = repository.reportDraft(),
            recognitionResult = status,
        )
    }

    /**
     * The same bookkeeping as completeRecognition, but with a failed status, no result in state
     * and the error mapped to a public message.
     */
    private fun failRecognition(status: ParseFilesResponse) {
        repository.saveRecognitionResult(status, "failed")
        repository.clearPendingRecognitionId()
        RecognitionStatusWork.cancel(getApplication())
        mutableState.value = mutableState.value.copy(
            parsingFiles = false,
            recognitionNotice = RecognitionNotice("error", mutableState.value.user?.id),
            reportDraft = repository.reportDraft(),
            recognitionResult = null,
        )
        showMessage(recognitionFailurePublicMessage(status.error))
    }

    // Polls the status of a report that was still being generated, up to 120 times.
    private fun resumePendingReport() {
        // generatingReport being set means createReport or another resume is already polling this
        // key, so a second poller is not started.
        val key = repository.pendingReportKey() ?: return
        if (mutableState.value.generatingReport) return
        viewModelScope.launch {
            mutableState.value = mutableState.value.copy(generatingReport = true)
            // Ten consecutive status failures end this poller and keep the key. A successful check
            // resets the count.
            var transientFailures = 0
            try {
                repeat(120) {
                    val status = try {
                        repository.reportStatus(key).also { transientFailures = 0 }
                    } catch (e: AppFailure.Unauthorized) {
                        // Unauthorized is not counted as transient. The outer catch handles it and
                        // leaves the key stored.
                        throw e
                    } catch (_: Exception) {
                        transientFailures += 1
                        if (transientFailures >= 10) {
                            mutableState.value = mutableState.value.copy(generatingReport = false)
                            showMessage("Отчёт продолжает готовиться. Результат появится в истории.")
                            return@launch
                        }
                        delay(2_000)
                        return@repeat
                    }
                    when (status.status) {
                        "completed" -> {
                            if (finishCompletedReportStatus(status)) return@launch
                            delay(2_000)
                        }
                        "failed" -> {
                            finishFailedReportStatus(status)
                            return@launch
                        }
                        else -> delay(2_000)
                    }
                }
                // After 120 polls the spinner stops and the key stays stored for later.
                mutableState.value = mutableState.value.copy(generatingReport = false)
            } catch (_: Exception) {
                delay(REPORT_LOADING_EXTRA_MS)
                mutableState.value = mutableState.value.copy(generatingReport = false)
            }
        }
    }

    // Loads a report together with its lab indicator visuals and the dynamics of those indicators
    // across earlier reports of the same service.
    fun loadReport(id: Long) {
        // The previous report and visuals are cleared at once, so the screen never shows the old
        // report under the new id.
        mutableState.value = mutableState.value.copy(selectedReport = null, reportVisual = null)
        runRequest(
            block = {
                val loadedReport = repository.report(id)
                val loadedReports = repository.reports()
                val currentIndicators = ReportTextParser.labIndicators(loadedReport.comment)
                val currentIndicatorSeries = currentIndicators.map { indicatorSeriesKey(it.name, it.unit) }.toSet()
                val dynamicCandidatesBySeries = linkedMapOf<String, SeriesCandidate>()
                currentIndicators.forEach { indicator ->
                    dynamicCandidatesBySeries[indicatorSeriesKey(indicator.name, indicator.unit)] = SeriesCandidate(indicator.name, indicator.unit)
                }
                val dynamicCandidates = reportsWithLatest(loadedReports, loadedReport).filter { it.serviceCode == loadedReport.serviceCode && it.createdAt <= loadedReport.createdAt }.sortedBy { it.createdAt }
                dynamicCandidates.forEach { report ->
                    ReportTextParser.labIndicators(report.comment).forEach { indicator ->
                        val series = indicatorSeriesKey(indicator.name, indicator.unit)
                        // Only series that the loaded report itself has collect points. Candidates
                        // are sorted oldest first and include the loaded report, so each series
                        // ends with its newest point.
                        if (series in currentIndicatorSeries) dynamicCandidatesBySeries.getValue(series).points += PendingPoint(report.createdAt, indicator)
                    }
                }
                val zoneRequests = buildList {
                    // Zones are needed for each current indicator and each series with points. The
                    // series keys overlap with the current ones, and distinctBy drops the repeats.
                    currentIndicators.forEach { add(ZoneKey(it.name, it.unit)) }
                    dynamicCandidatesBySeries.values.filter { it.points.isNotEmpty() }.forEach { add(ZoneKey(it.name, it.unit)) }
                }.distinctBy { indicatorSeriesKey(it.name, it.unit) }
                val zonesSnapshot = coroutineScope {
                    // Charts load in parallel. A failed chart becomes an empty ChartZonesDto, so
                    // one failing series does not fail the whole report.
                    zoneRequests.map { key -> async { indicatorSeriesKey(key.name, key.unit) to (runCatching { repository.chartZones(loadedReport.serviceCode, key.name, key.unit) }.getOrElse { ChartZonesDto() }) } }.awaitAll().toMap()
                }
                val visuals = currentIndicators.mapNotNull { indicator ->
                    val chart = zonesSnapshot[indicatorSeriesKey(indicator.name, indicator.unit)] ?: ChartZonesDto()
                    // Indicators with no chartable value are left out of the visuals.
                    val point = chartValue(indicator, chart) ?: return@mapNotNull null
                    // A range is coloured only when both ends fall in the same zone with the same
                    // code and colour. For example, 4–6 inside one zone gets its colour, and 4–12
                    // across two zones gets none.
                    val scaleZone = if (point.isRange) {
                        val minZone = point.rangeMin?.let { referenceZoneForValue(it, chart.zones) }
                        val maxZone = point.rangeMax?.let { referenceZoneForValue(it, chart.zones) }
                        minZone?.takeIf { maxZone != null && it.zoneCode == maxZone.zoneCode && it.colorCode == maxZone.colorCode }
                    } else point.value?.let { referenceZoneForValue(it, chart.zones) }
                    VisualIndicator(
                        name = indicator.name,
                        value = point.value,
                        unit = indicator.unit,
                        zones = chart.zones,
                        color = scaleZone?.colorCode,
                        valueLabel = point.valueLabel,
                        qualitativeScale = chart.valueMap.isNotEmpty(),
                        rangeMin = point.rangeMin,
                        rangeMax = point.rangeMax,
                        isRange = point.isRange,
                    )
                }
                val dynamics = dynamicCandidatesBySeries.values.filter { it.points.isNotEmpty() }.sortedWith(compareByDescending<SeriesCandidate> { it.points.last().date }.thenBy(String.CASE_INSENSITIVE_ORDER) { it.name }).mapNotNull { candidate ->
                    val chart = zonesSnapshot[indicatorSeriesKey(candidate.name, candidate.unit)] ?: ChartZonesDto()
                    // Dynamics are ordered by latest point date, newest first, then by name
                    // ignoring case.
                    val zones = chart.zones
                    // Series without a usable reference scale are skipped, even when they have
                    // points.
                    if (!hasReferenceZoneScale(zones)) return@mapNotNull null
                    // Points without a chartable value are dropped before keeping the six most
                    // recent.
                    val points = candidate.points.mapNotNull { point ->
                        val value = chartValue(point.indicator, chart) ?: return@mapNotNull null
                        DynamicsPoint(point.date, value.value, value.valueLabel, value.rangeMin, value.rangeMax, value.isRange)
                    }.takeLast(6)
                    if (points.isEmpty()) null else DynamicsSeries(candidate.name, candidate.unit, zones, points)
                }
                loadedReport to ReportVisual(indicators = visuals, dynamics = dynamics)
            },
            onSuccess = { (loadedReport, visual) -> mutableState.value = mutableState.value.copy(selectedReport = loadedReport, reportVisual = visual) },
        )
    }

    /**
     * A range needs both bounds, and its label is the raw text or "min–max", e.g. 4.0 and 6.0 give
     * "4.0–6.0". A numeric value is used as is. Qualitative text matches by normalized key first,
     * then by allowed value text, and takes its number from the value map.
     */
    private fun chartValue(indicator: ReportTextParser.LabIndicator, chartZones: ChartZonesDto): ChartPointValue? {
        if (indicator.isRange) {
            val minValue = indicator.rangeMin ?: return null
            val maxValue = indicator.rangeMax ?: return null
            return ChartPointValue(value = null, valueLabel = indicator.rawValue.ifBlank { "$minValue–$maxValue" }, rangeMin = minValue, rangeMax = maxValue, isRange = true)
        }
        indicator.numericValue?.let { return ChartPointValue(value = it, valueLabel = "", rangeMin = null, rangeMax = null, isRange = false) }
        val valueKey = qualitativeValueKey(indicator.rawValue)
        val candidate = chartZones.valueMap.firstOrNull { it.valueKey == valueKey }
            ?: matchAllowedQualitativeValue(indicator.rawValue, chartZones.valueMap.map { it.valueText })?.let { value -> chartZones.valueMap.firstOrNull { it.valueText == value } }
            ?: return null
        return ChartPointValue(value = candidate.numericValue, valueLabel = candidate.valueText, rangeMin = null, rangeMax = null, isRange = false)
    }

    /**
     * The report already shown is reused when its id matches, so only the PDF is fetched. The file
     * is written on the IO dispatcher.
     */
    fun downloadPdf(id: Long, onReady: (File) -> Unit) {
        runRequest(onReady) {
            val cached = mutableState.value.selectedReport?.takeIf { it.id == id }
            val report = cached ?: repository.report(id)
            val pdf = repository.pdf(id)
            withContext(Dispatchers.IO) { downloadPdfFile(id, report, pdf) }
        }
    }

    /**
     * The trusted flow is ended and the workers and pending state are dropped before
     * logoutWithCleanup. The state reset happens inside its local-session callback and keeps
     * pinAvailable and pinEmail from the device.
     */
    fun logout() {
        backgroundPinGuard.completeTrustedFlow()
        viewModelScope.launch {
            mutableState.value = mutableState.value.copy(busy = true)
            ReportStatusWork.cancel(getApplication())
            RecognitionStatusWork.cancel(getApplication())
            repository.clearPendingReportKey()
            repository.clearReportNotice()
            repository.clearRecognitionState()
            logoutWithCleanup(
                unregisterPush = { PushRegistration.unregister(getApplication()) },
                clearLocalSession = {
                    getApplication<Application>().cleanupSavedPdfAfterLogout()
                    repository.logout()
                    repository.clearUserIdentity()
                    mutableState.value = AppUiState(
                        booting = false,
                        authenticated = false,
                        pinAvailable = repository.pinDevice() != null,
                        pinEmail = repository.pinEmail(),
                    )
                },
            )
        }
    }

    /**
     * On success the state is reset without PIN details, so the next screen shows plain login.
     */
    fun deleteAccount(password: String) {
        if (password.isBlank()) return showMessage("Введите пароль.")
        runRequest({
            backgroundPinGuard.completeTrustedFlow()
            ReportStatusWork.cancel(getApplication())
            RecognitionStatusWork.cancel(getApplication())
            mutableState.value = AppUiState(booting = false, authenticated = false)
        }) {
            repository.deleteAccount(password)
        }
    }

    fun clearMessage() {
        mutableState.value = mutableState.value.copy(message = null)
    }

    /**
     * A null or blank id clears every notice. Otherwise only the matching notice is removed, and
     * the repository gets the same id.
     */
    fun clearReportNotice(noticeId: String? = null) {
        repository.clearReportNotice(noticeId)
        val current = mutableState.value
        mutableState.value = current.copy(
            reportNotices = if (noticeId.isNullOrBlank()) emptyList() else mutableState.value.reportNotices.filterNot { it.noticeId == noticeId },
        )
    }

    /**
     * The id is cleared only when it matches, so a consumer holding an older id cannot wipe a
     * newer reset.
     */
    fun consumeReportDraftReset(reportId: Long) {
        val resetId = mutableState.value.reportDraftResetId
        if (resetId == reportId) {
            mutableState.value = mutableState.value.copy(
                reportDraftResetId = null,
            )
        }
    }

    /**
     * Notices without a user are dropped. The stored and shown copies share one id, so a repeat
     * replaces the old entry. Only the last 20 notices are kept in state.
     */
    private fun publishReportNotice(notice: ReportNotice) {
        val noticeUserId = notice.userId ?: return
        // Notices without an id get one derived from the report, or from the service title / current time
        val stableNoticeId = notice.noticeId.ifBlank {
            notice.reportId?.let { "report-ready-$it" } ?: "report-error-${notice.serviceTitle ?: System.currentTimeMillis()}"
        }
        repository.saveReportNotice(
            StoredReportNotice(
                type = notice.type,
                userId = noticeUserId,
                reportId = notice.reportId,
                serviceTitle = notice.serviceTitle,
                message = notice.message,
                noticeId = stableNoticeId,
                reportNumber = notice.reportNumber,
            ),
        )
        mutableState.value = mutableState.value.copy(
            reportNotices = (mutableState.value.reportNotices.filterNot { it.noticeId == stableNoticeId } + notice.copy(noticeId = stableNoticeId))
                .takeLast(20),
        )
    }

    /**
     * There is a single message slot, and a newer message overwrites an unread one.
     */
    internal fun showMessage(message: String) {
        mutableState.value = mutableState.value.copy(message = message)
    }

    /**
     * onFailure returns true when it has handled the failure itself. Busy handling and the default
     * failure handling live in runRequestBody.
     */
    private fun <T> runRequest(
        onSuccess: (T) -> Unit,
        onFailure: ((AppFailure) -> Boolean)? = null,
        onFinally: () -> Unit = {},
        showBusy: Boolean = true,
        block: suspend () -> T,
    ) {
        viewModelScope.launch {
            runRequestBody(showBusy, onSuccess, block, onFailure, onFinally)
        }
    }

    /**
     * Refreshes triggered by navigation run without the busy overlay.
     */
    private fun <T> runNavigationRefresh(onSuccess: (T) -> Unit, block: suspend () -> T) {
        runRequest(onSuccess, showBusy = false, block = block)
    }

    private companion object {
        /**
         * Extra time the report loading state stays visible before a final result or error is
         * applied.
         */
        const val REPORT_LOADING_EXTRA_MS = 10_000L
    }
}

/**
 * Returns the first zone that contains the value. A null bound is open, and the inclusive flags
 * decide the edges. For zones (…,5) exclusive and [5,10], the value 5 falls in the second zone.
 * When zones overlap, the earlier one wins.
 */
internal fun referenceZoneForValue(value: Double, zones: List<ReferenceZoneDto>): ReferenceZoneDto? =
    zones.firstOrNull { zone ->
        val afterLowerBound = zone.lowerBound == null ||
            value > zone.lowerBound ||
            (value == zone.lowerBound && zone.lowerInclusive)
        val beforeUpperBound = zone.upperBound == null ||
            value < zone.upperBound ||
            (value == zone.upperBound && zone.upperInclusive)
        afterLowerBound && beforeUpperBound
    }

fun indicatorSeriesKey(name: String, unit: String): String {
    val normalizedName = name.trim().lowercase().replace('ё', 'е').replace(Regex("\\s+"), " ")
    val normalizedUnit = unit.trim().lowercase().replace('ё', 'е').replace(Regex("\\s+"), "")
    return "$normalizedName\u0000$normalizedUnit"
}

/**
 * Single-report form of the list merge below.
 */
fun reportsWithLatest(
    reports: List<ReportDto>,
    completedReport: ReportDto,
): List<ReportDto> = reportsWithLatest(reports, listOf(completedReport))

/**
 * Completed reports come first and replace older copies with the same id. Sorting is by
 * reportNumber descending, with null treated as 0 and placed last. The stable sort keeps completed
 * reports ahead on ties.
 */
fun reportsWithLatest(
    reports: List<ReportDto>,
    completedReports: List<ReportDto>,
): List<ReportDto> {
    val completedIds = completedReports.mapTo(LinkedHashSet()) { it.id }
    return (completedReports + reports.filter { report -> report.id !in completedIds })
        .sortedByDescending { it.reportNumber ?: 0L }
}

/**
 * The arguments are positional, so this relies on ReportNotice taking type, userId, reportId,
 * serviceTitle, message, noticeId and reportNumber in that order.
 */
internal fun StoredReportNotice.toUiNotice(): ReportNotice =
    ReportNotice(
        type, userId, reportId, serviceTitle,
        message, noticeId, reportNumber,
    )
