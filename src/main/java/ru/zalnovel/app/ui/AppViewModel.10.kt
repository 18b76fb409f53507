package ru.zalnovel.app.ui

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.zalnovel.app.RecognitionStatusWork
import ru.zalnovel.app.ReportStatusWork
import ru.zalnovel.app.data.auth.StoredReportNotice
import ru.zalnovel.app.data.repository.AppFailure
import ru.zalnovel.app.data.repository.AppRepository
import ru.zalnovel.app.logoutWithCleanup

class AppViewModel(application: Application) : AndroidViewModel(application) {
    private lateinit var repository: AppRepository
    private lateinit var backgroundPinGuard: BackgroundPinGuard

    private lateinit var mutableState: MutableStateFlow<AppUiState>

    fun downloadPdf(id: Long, onReady: (File) -> Unit) {
        runRequest(onReady) {
            // The selected report is reused only when its id matches; otherwise the report is
            // fetched again. The PDF itself is always fetched.
            val cached = mutableState.value.selectedReport?.takeIf { it.id == id }
            val report = cached ?: repository.report(id)
            val pdf = repository.pdf(id)
            withContext(Dispatchers.IO) { getApplication<Application>().savePdfToFile(id, report, pdf) }
        }
    }

    fun logout() {
        // The trusted flow is completed before any suspension, so the background PIN check is
        // settled before the coroutine starts.
        backgroundPinGuard.completeTrustedFlow()
        viewModelScope.launch {
            mutableState.value = mutableState.value.copy(loading = true)
            // Background status work is cancelled and pending report data is cleared before the
            // session is torn down.
            ReportStatusWork.cancel(getApplication())
            RecognitionStatusWork.cancel(getApplication())
            repository.clearPendingReportKey()
            repository.clearReportNotice()
            repository.clearRecognitionState()
            logoutWithCleanup(
                onClearRuntime = { getApplication<Application>().cleanupSavedPdfAfterLogout() },
                onClearSession = {
                    repository.logout()
                    repository.clearUserIdentity()
                    mutableState.value = AppUiState(
                        loggedIn = false,
                        hasLocalPinDevice = repository.pinDevice() != null,
                        biometricEnabled = false,
                        pinEmail = repository.pinEmail(),
                    )
                },
            )
        }
    }

    fun deleteAccount(password: String) {
        if (password.isBlank()) return showMessage("Введите пароль.")
        runRequest({
            backgroundPinGuard.completeTrustedFlow()
            ReportStatusWork.cancel(getApplication())
            RecognitionStatusWork.cancel(getApplication())
            // The state is reset only after the server call succeeds. A failure leaves the session
            // and its background work in place.
            mutableState.value = AppUiState(loggedIn = false)
        }) {
            repository.deleteAccount(password)
        }
    }

    fun clearMessage() {
        mutableState.value = mutableState.value.copy(message = null)
    }

    fun clearReportNotice(noticeId: String? = null) {
        repository.clearReportNotice(noticeId)
        val current = mutableState.value
        mutableState.value = current.copy(
            reportNotices = if (noticeId.isNullOrBlank()) emptyList() else mutableState.value.reportNotices.filterNot { it.noticeId == noticeId },
        )
    }

    fun consumeReportDraftReset(reportId: Long) {
        val resetId = mutableState.value.reportDraftResetId
        if (resetId == reportId) {
            mutableState.value = mutableState.value.copy(
                reportDraftResetId = null,
            )
        }
    }

    private fun publishReportNotice(notice: ReportNotice) {
        // Notices without a userId are dropped without being saved or shown.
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
        // Any older entry with the same id is replaced, and only the newest 20 are kept. For
        // example, adding a 21st distinct notice drops the oldest one.
        mutableState.value = mutableState.value.copy(
            reportNotices = (mutableState.value.reportNotices.filterNot { it.noticeId == stableNoticeId } + notice.copy(noticeId = stableNoticeId))
                .takeLast(20),
        )
    }

    private fun showMessage(message: String) {
        mutableState.value = mutableState.value.copy(message = message)
    }

    private fun <T> runRequest(
        onSuccess: (T) -> Unit,
        onFailure: ((AppFailure) -> Boolean)? = null,
        onFinally: () -> Unit = {},
        showBusy: Boolean = true,
        block: suspend () -> T,
    ) {
        viewModelScope.launch {
            if (showBusy) {
                mutableState.value = mutableState.value.copy(busy = true, message = null)
            }
            // Busy is cleared before onSuccess runs, so a callback that sets its own state is not
            // overwritten by the busy reset.
            try {
                val result = block()
                if (showBusy) {
                    mutableState.value = mutableState.value.copy(busy = false)
                }
                onSuccess(result)
            } catch (failure: AppFailure) {
                // A failure counts as handled only when onFailure returns true. In that case the
                // busy flag is cleared without showing the failure's message.
                val handled = onFailure?.invoke(failure) == true
                if (showBusy) {
                    mutableState.value = mutableState.value.copy(busy = false, message = if (handled) null else failure.message)
                }
            } catch (throwable: Throwable) {
                Log.e("AppViewModel", "Unexpected app error", throwable)
                if (showBusy) {
                    // Outside the AppFailure branch, onFailure is called only when showBusy is
                    // true. With showBusy false, an unexpected error is logged and nothing else
                    // happens.
                    mutableState.value = if (onFailure?.invoke(AppFailure("Не удалось завершить операцию.", cause = throwable)) == true) {
                        mutableState.value.copy(busy = false)
                    } else {
                        mutableState.value.copy(busy = false, message = "Не удалось завершить операцию. Попробуйте еще раз.")
                    }
                }
            } finally {
                // onFinally runs after success, handled or unhandled AppFailure, and unexpected
                // errors alike. Coroutine cancellation also reaches it.
                onFinally()
            }
        }
    }

    private fun <T> runNavigationRefresh(onSuccess: (T) -> Unit, block: suspend () -> T) {
        // Used for background refreshes: no busy flag is set, and no error message is shown on
        // failure.
        runRequest(onSuccess, showBusy = false, block = block)
    }

    private companion object
}
