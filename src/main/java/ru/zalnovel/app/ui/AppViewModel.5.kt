package ru.zalnovel.app.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import ru.zalnovel.app.ReportStatusWork
import ru.zalnovel.app.data.repository.AppFailure
import ru.zalnovel.app.data.repository.AppRepository
import ru.zalnovel.app.reportFailurePublicMessage

class AppViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = AppRepository(application)

    private val mutableState = MutableStateFlow(
        AppUiState(isLoading = repository.hasAccessToken() || repository.hasRefreshToken() || repository.pendingRegistrationToken() != null)
    )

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
        if (manualResults.isBlank() && fileUris.isEmpty()) {
            showMessage("Добавьте результаты анализов.")
            return
        }
        if (fileUris.size > 8) {
            showMessage("За один раз можно выбрать не более 8 файлов.")
            return
        }
        viewModelScope.launch {
            // The size check reads the files, so it runs inside the coroutine rather than with the
            // synchronous checks above; 25 MB here is 26,214,400 bytes.
            if (repository.filesExceedTotalBytes(fileUris, 25L * 1024L * 1024L)) {
                showMessage("Общий размер файлов не должен превышать 25 МБ.")
                return@launch
            }
            clearReportNotice()
            mutableState.value = mutableState.value.copy(isSubmittingReport = true, isGenerating = true, reportNotice = null)
            try {
                val reportKey = repository.createReport(
                    serviceCode = serviceCode,
                    patientComment = comment,
                    manualResults = manualResults,
                    manualResultEntries = manualEntries,
                    medications = medications,
                    diagnoses = diagnoses,
                    pregnancyStatus = pregnancyStatus,
                    pregnancyTrimester = pregnancyTrimester,
                    fileUris = fileUris,
                ).first
                // Background status work is scheduled before polling, so the report is still
                // tracked if this coroutine is cancelled or gives up.
                ReportStatusWork.schedule(getApplication())

                // Submitting ends once the upload returns, while isGenerating stays set until
                // polling finishes.
                mutableState.value = mutableState.value.copy(isSubmittingReport = false)

                // Polls at most 120 times with a 2-second delay, so the screen waits about four
                // minutes before handing the report to history.
                repeat(120) {
                    val status = repository.reportStatus(reportKey)
                    when (status.status) {
                        "completed" -> {
                            // A completed status only ends polling when
                            // finishCompletedReportStatus returns true; otherwise it keeps polling
                            // after the delay.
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
                mutableState.value = mutableState.value.copy(isGenerating = false)
                showMessage("Отчёт продолжает готовиться. Он появится в истории.")
            } catch (failure: AppFailure) {
                // An insufficient balance drops the pending key and background work and hands
                // control to the caller instead of showing an error notice.
                if (failure is AppFailure.InsufficientBalance) {
                    repository.clearPendingReportKey()
                    ReportStatusWork.cancel(getApplication())
                    mutableState.value = mutableState.value.copy(isGenerating = false)
                    onInsufficientBalance()
                    return@launch
                }
                // When offline after the request already produced a pending key, the report may
                // still exist on the server, so tracking resumes instead of failing.
                if (failure is AppFailure.Offline && repository.pendingReportKey() != null) {
                    mutableState.value = mutableState.value.copy(isGenerating = false)
                    showMessage("Запрос отправлен. Проверяем готовность отчёта.")
                    resumePendingReport()
                    return@launch
                }
                repository.clearPendingReportKey()
                ReportStatusWork.cancel(getApplication())
                // The error notice is held back by ten seconds while isGenerating stays set.
                delay(10_000)
                mutableState.value = mutableState.value.copy(isGenerating = false)
                publishReportNotice(
                    ReportNotice(
                        profileId = mutableState.value.user?.id,
                        type = "error",
                        message = reportFailurePublicMessage(failure.message),
                    ),
                )
            } catch (exception: Exception) {
                // For other exceptions, tracking resumes only if a pending key exists; otherwise
                // the failure ends without a message.
                mutableState.value = mutableState.value.copy(isGenerating = false)
                if (repository.pendingReportKey() != null) {
                    showMessage("Запрос отправлен. Проверяем готовность отчёта.")
                    resumePendingReport()
                }
            } finally {
                // Runs on every exit, including the early returns inside the polling loop.
                mutableState.value = mutableState.value.copy(isSubmittingReport = false)
            }
        }
    }

}
