package ru.zalnovel.app.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import ru.zalnovel.app.RecognitionStatusWork
import ru.zalnovel.app.data.api.ReportDraftDto
import ru.zalnovel.app.data.repository.AppFailure
import ru.zalnovel.app.data.repository.AppRepository
import ru.zalnovel.app.recognitionFailurePublicMessage

class AppViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = AppRepository(application.applicationContext)
    private val _state = MutableStateFlow(AppUiState())

    fun parseFiles(serviceCode: String, fileUris: List<String>) {
        clearMessage()
        if (serviceCode.isBlank()) {
            showMessage("Сначала выберите направление отчёта.")
            clearTransientAnalysisAttachments()
            return
        }
        if (fileUris.isEmpty()) return
        if (fileUris.size > 8) {
            showMessage("За один раз можно выбрать не более 8 файлов.")
            clearTransientAnalysisAttachments()
            return
        }
        viewModelScope.launch {
            // Total upload limit of 25 MB.
            if (repository.filesExceedTotalBytes(fileUris, 26_214_400L)) {
                clearTransientAnalysisAttachments()
                showMessage("Общий размер файлов не должен превышать 25 МБ.")
                return@launch
            }
            // Set before the request so the UI shows progress during upload; the notice carries
            // the current user id, null when no user is loaded.
            _state.value = _state.value.copy(
                recognizing = true,
                recognitionNotice = RecognitionNotice(status = "processing", userId = _state.value.user?.id),
            )
            try {
                val response = repository.startParseFiles(serviceCode, fileUris)
                // Scheduled as soon as the upload returns, so a result that is still pending keeps
                // being polled after this scope is cancelled.
                RecognitionStatusWork.schedule(getApplication())
                when {
                    // Any returned items count as completion, even when the status is not
                    // "completed".
                    response.status == "completed" || response.items.isNotEmpty() -> completeRecognition(response)
                    response.status == "failed" -> failRecognition(response)
                    else -> resumePendingRecognition()
                }
            } catch (exception: AppFailure.Unauthorized) {
                // An authorization failure drops stored recognition state and the background poll
                // rather than retrying.
                repository.clearRecognitionState()
                RecognitionStatusWork.cancel(getApplication())
                _state.value = _state.value.copy(recognizing = false)
                showMessage(exception.message ?: "Требуется авторизация.")
            } catch (exception: Exception) {
                // A pending recognition id means the upload reached the server before the failure,
                // so the work continues in the background instead of reporting an error.
                if (repository.pendingRecognitionId() != null) {
                    RecognitionStatusWork.schedule(getApplication())
                    showMessage("Файл отправлен. Продолжаем распознавание в фоне.")
                    resumePendingRecognition()
                } else {
                    _state.value = _state.value.copy(recognizing = false, recognitionNotice = RecognitionNotice(status = "error", userId = _state.value.user?.id))
                    showMessage(recognitionFailurePublicMessage(exception.message))
                }
            } finally {
                // Runs on every outcome, including the early-return branches, so picked
                // attachments never outlive one attempt.
                clearTransientAnalysisAttachments()
            }
        }
    }

    fun saveReportDraft(draft: ReportDraftDto) {
        repository.saveReportDraft(draft)
        _state.value = _state.value.copy(reportDraft = draft)
    }

    fun consumeRecognitionResult() {
        // Clears the stored status and result so a consumed result is not offered again; with no
        // stored draft the in-memory draft is kept.
        val current = repository.reportDraft()?.copy(
            recognitionStatus = "",
            recognitionResult = null,
        )
        if (current != null) repository.saveReportDraft(current)
        _state.value = _state.value.copy(
            recognitionNotice = null,
            reportDraft = current ?: _state.value.reportDraft,
            recognitionResult = null,
        )
    }

    fun clearRecognitionNotice() {
        // The dismissal is persisted in the draft so the notice stays hidden after reload.
        val dismissed = repository.reportDraft()?.copy(recognitionDismissed = true)
        if (dismissed != null) repository.saveReportDraft(dismissed)
        _state.value = _state.value.copy(reportDraft = dismissed ?: _state.value.reportDraft, recognitionNotice = null)
    }
}
