package ru.zalnovel.app.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import ru.zalnovel.app.RecognitionStatusWork
import ru.zalnovel.app.ReportStatusWork
import ru.zalnovel.app.data.api.ReportStatusDto
import ru.zalnovel.app.data.api.ReportStatusRequestDto
import ru.zalnovel.app.data.repository.AppRepository
import ru.zalnovel.app.reportFailurePublicMessage

class AppViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = AppRepository(application)
    private val mutableState = MutableStateFlow(AppUiState())
    private val guestDemo = GuestDemoController(mutableState)
    /**
     * The PIN guard acts only while logged in. Unlock needs a reachable FragmentActivity and
     * reports false without one.
     */
    private val backgroundPinGuard = BackgroundPinGuard(
        viewModelScope = viewModelScope,
        authenticated = { mutableState.value.loggedIn },
        currentActivity = { AppForegroundTracker.currentActivity },
        unlockSession = { reason ->
            val activity = BackgroundPinGuard.reachableFragmentActivity(AppForegroundTracker.currentActivity)
                ?: return@BackgroundPinGuard false
            BiometricGate.unlock(activity, reasonMessage(reason))
        },
        lockSession = ::lockInvalidSession,
    )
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

    fun loadServices() {
        // Services load only once. Later calls return while the list is not empty.
        if (mutableState.value.services.isNotEmpty()) return
        runNavigationRefresh(
            onSuccess = { mutableState.value = mutableState.value.copy(services = it) },
            block = { repository.services() },
        )
    }

    fun loadAnalytes(serviceCode: String) {
        if (serviceCode.isBlank()) {
            mutableState.value = mutableState.value.copy(analytes = emptyList())
            return
        }
        // The old analytes are cleared before the request, so a list for another service is never
        // shown while the new one loads.
        mutableState.value = mutableState.value.copy(analytes = emptyList())
        runRequest(
            onSuccess = { mutableState.value = mutableState.value.copy(analytes = it) },
            flag = false,
            block = { repository.analytes(serviceCode) },
        )
    }

    /**
     * The requests list is used when it is not empty, otherwise the single request if it is
     * present. Duplicate ids are dropped.
     */
    private fun ReportStatusDto.requestSummaries(): List<ReportStatusRequestDto> =
        (requests.ifEmpty { listOfNotNull(request) }).distinctBy { it.id }

    /**
     * Notices are posted only for a known user. A null id posts nothing.
     */
    private fun ReportStatusDto.publishReportStatusNotices(currentUserId: Long?) {
        if (currentUserId == null) return
        requestSummaries().forEach { item ->
            publishReportNotice(
                ReportNotice(
                    kind = "ready",
                    userId = currentUserId,
                    requestId = item.id,
                    serviceTitle = item.serviceTitle,
                    key = "report-ready-${item.id}",
                    reportNumber = item.reportNumber,
                ),
            )
        }
        // A failure without an id gets a key from the batch id (or "single"), its batch position
        // and its index, so reposting the same failures gives the same key.
        failures.forEachIndexed { index, item ->
            val stableId = item.id?.toString()
                ?: "${batch?.id ?: "single"}-${item.batchPosition}-$index"
            publishReportNotice(
                ReportNotice(
                    kind = "error",
                    userId = currentUserId,
                    serviceTitle = item.serviceTitle,
                    message = reportFailurePublicMessage(item.error),
                    key = "report-error-$stableId",
                ),
            )
        }
        // A failed status with no itemised failures still gets one error notice. Without a batch
        // id the key uses the current time, so it is not stable between calls.
        if (status == "failed" && failures.isEmpty()) {
            publishReportNotice(
                ReportNotice(
                    kind = "error",
                    userId = currentUserId,
                    message = reportFailurePublicMessage(error),
                    key = "report-error-${batch?.id ?: System.currentTimeMillis()}",
                ),
            )
        }
    }

    /**
     * Returns false when the status names no requests or no report comes back. The caller then
     * knows nothing was finished and no state was changed.
     */
    private suspend fun finishCompletedReportStatus(
        status: ReportStatusDto,
        onPrimaryCompleted: ((Long) -> Unit)? = null,
    ): Boolean {
        val summaries = status.requestSummaries()
        if (summaries.isEmpty()) return false
        val completedReports = coroutineScope {
            // All reports are fetched at once. If any fetch throws, the whole call fails before
            // the pending key or the background work is cleared.
            summaries.map { item -> async { repository.report(item.id) } }.awaitAll()
        }
        if (completedReports.isEmpty()) return false
        // A failed refresh of the user is not fatal. The user already in state is kept.
        val refreshedUser = try {
            repository.me()
        } catch (e: Exception) {
            null
        }
        // Both finish paths wait ten seconds before they clear the pending key and cancel the
        // status work. Until then the report stays hidden from the list.
        delay(10_000L)
        repository.clearPendingReportKey()
        ReportStatusWork.cancel(getApplication())
        repository.clearRecognitionState()
        RecognitionStatusWork.cancel(getApplication())
        // The first request's report is the one opened and passed to the callback.
        val primary = completedReports.first()
        completedReports.forEach { guestDemo.completeImportedDirection(it.serviceCode) }
        onPrimaryCompleted?.invoke(primary.id)
        mutableState.value = mutableState.value.copy(
            loading = false,
            user = refreshedUser ?: mutableState.value.user,
            reports = reportsWithLatest(mutableState.value.reports, completedReports),
            report = primary,
            closeResultsId = null,
            openResultsId = primary.id,
            error = null,
            manualRecognitionStatus = null,
        )
        // The user id is read after the state update, so a refreshed user is used for the notices
        // when one came back.
        val currentUserId = mutableState.value.user?.id
        status.publishReportStatusNotices(currentUserId)
        return true
    }

    private suspend fun finishFailedReportStatus(status: ReportStatusDto) {
        delay(10_000L)
        repository.clearPendingReportKey()
        ReportStatusWork.cancel(getApplication())
        mutableState.value = mutableState.value.copy(
            loading = false,
        )
        val currentUserId = mutableState.value.user?.id
        status.publishReportStatusNotices(currentUserId)
    }

}
