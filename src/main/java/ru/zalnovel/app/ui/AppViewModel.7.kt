package ru.zalnovel.app.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import ru.zalnovel.app.RecognitionStatusWork
import ru.zalnovel.app.data.api.ParseFilesResponse
import ru.zalnovel.app.data.repository.AppFailure
import ru.zalnovel.app.data.repository.AppRepository
import ru.zalnovel.app.recognitionFailurePublicMessage

class AppViewModel(
    application: Application,
    private val repository: AppRepository,
) : AndroidViewModel(application) {

    private val mutableState = MutableStateFlow(AppUiState())
    private var recognitionPolling = false
    private fun resumePendingRecognition() {
        val pendingRecognitionId = repository.pendingRecognitionId() ?: return
        // Guards against a second polling loop; the flag is cleared in the finally block however
        // the loop ends.
        if (recognitionPolling) return
        recognitionPolling = true
        viewModelScope.launch {
            mutableState.value = mutableState.value.copy(
                recognitionInProgress = true,
                recognitionNotice = RecognitionNotice(
                    status = "processing",
                    userId = mutableState.value.user?.id,
                ),
            )
            try {
                var failedChecks = 0
                // At most 600 checks; with delays of 0.5–3 s this stops polling after roughly 5 to
                // 30 minutes and leaves the job to the background.
                repeat(600) {
                    val status: ParseFilesResponse
                    try {
                        status = repository.parseFilesStatus(pendingRecognitionId)
                        failedChecks = 0
                    } catch (unauthorized: AppFailure.Unauthorized) {
                        // Handled once for the whole polling loop below
                        throw unauthorized
                    } catch (error: Exception) {
                        // Only an error whose message contains "не найдено" is treated as the
                        // recognition being gone; any other failure is counted as transient and
                        // retried every 2 s.
                        if (error.message?.contains("не найдено", ignoreCase = true) != true) {
                            failedChecks += 1
                            // Fires once, on exactly the tenth consecutive failed check; any
                            // successful check resets the count to zero.
                            if (failedChecks == 10) showMessage("Распознавание продолжается в фоне.")
                            delay(2000)
                            return@repeat
                        }
                        // A missing job that is still awaiting acceptance keeps polling instead of
                        // being reported as failed.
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
                            // The server hint is clamped, so a 0 or huge pollAfterMs still waits
                            // between 500 ms and 3 s.
                            delay(status.pollAfterMs.coerceIn(500L, 3000L))
                        }
                    }
                }
                showMessage("Распознавание продолжается в фоне.")
            } catch (_: AppFailure.Unauthorized) {
                repository.clearRecognitionState()
                RecognitionStatusWork.cancel(getApplication())
                mutableState.value = mutableState.value.copy(recognitionInProgress = false)
            } finally {
                recognitionPolling = false
            }
        }
    }

    /**
     * Saves the result before clearing the pending id, so a restart never loses both.
     */
    private fun completeRecognition(status: ParseFilesResponse) {
        repository.saveRecognitionResult(status, "completed")
        repository.clearPendingRecognitionId()
        RecognitionStatusWork.cancel(getApplication())
        mutableState.value = mutableState.value.copy(
            recognitionInProgress = false,
            recognitionNotice = RecognitionNotice("ready", mutableState.value.user?.id),
            reportDraft = repository.reportDraft(),
            result = status,
        )
    }

    private fun failRecognition(status: ParseFilesResponse) {
        repository.saveRecognitionResult(status, "failed")
        repository.clearPendingRecognitionId()
        RecognitionStatusWork.cancel(getApplication())
        mutableState.value = mutableState.value.copy(
            recognitionInProgress = false,
            recognitionNotice = RecognitionNotice("error", mutableState.value.user?.id),
            reportDraft = repository.reportDraft(),
            result = null,
        )
        // Shown after the state update, so the notice already reads "error" when the message
        // appears.
        showMessage(recognitionFailurePublicMessage(status.error))
    }
}
