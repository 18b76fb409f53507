package ru.zalnovel.app.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import ru.zalnovel.app.data.repository.AppFailure
import ru.zalnovel.app.data.repository.AppRepository

class AppViewModel(app: Application) : AndroidViewModel(app) {
    private val repository: AppRepository = (app as ZalnovelApp).container.repository
    private val mutableState = MutableStateFlow(AppUiState())

    // Polls the status of a report that was still being generated, up to 120 times.
    private fun resumePendingReport() {
        val key = repository.pendingReportKey() ?: return
        if (mutableState.value.generatingReport) return
        viewModelScope.launch {
            mutableState.value = mutableState.value.copy(generatingReport = true)
            var transientFailures = 0
            try {
                repeat(120) {
                    val status = try {
                        // Any successful status read resets the counter, so only ten failures in a
                        // row stop polling.
                        repository.reportStatus(key).also { transientFailures = 0 }
                    } catch (e: AppFailure.Unauthorized) {
                        // Unauthorized escapes the retry counting and reaches the outer catch,
                        // which waits ten seconds before clearing generatingReport.
                        throw e
                    } catch (_: Exception) {
                        transientFailures += 1
                        if (transientFailures >= 10) {
                            mutableState.value = mutableState.value.copy(generatingReport = false)
                            showMessage("Отчёт продолжает готовиться. Результат появится в истории.")
                            return@launch
                        }
                        delay(2_000)
                        // return@repeat only ends this round, so polling moves on to the next of
                        // the 120 rounds after the two-second pause.
                        return@repeat
                    }
                    when (status.status) {
                        "completed" -> {
                            // A false result means the completed status could not be finished yet,
                            // so polling goes on.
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
                // Reached when no round ended in a final status, after at least 120 two-second
                // pauses, about four minutes.
                mutableState.value = mutableState.value.copy(generatingReport = false)
            } catch (_: Exception) {
                delay(10_000)
                mutableState.value = mutableState.value.copy(generatingReport = false)
            }
        }
    }
}
