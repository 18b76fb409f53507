/*
 * Polls the status of one pending recognition in the background and stores its final outcome.
 * doWork reads the pending id from the app container's repository and queries the status every two
 * seconds, up to 180 times. On "completed" or "failed" it saves the response and clears the id. In
 * every other case it asks WorkManager to retry. An Unauthorized failure ends the work
 * permanently. A server error containing "не найдено" marks the recognition failed, unless it is
 * awaiting acceptance.
 */
package ru.zalnovel.app

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import kotlinx.coroutines.delay
import ru.zalnovel.app.data.api.ParseFilesResponse
import ru.zalnovel.app.data.repository.AppFailure

class RecognitionStatusWorker(
    appContext: Context,
    params: WorkerParameters
) : CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        val container = (applicationContext as ZalnoVelApplication).container
        val repository = container.repository

        // With no pending id there is nothing to poll, so the work ends successfully at once.
        val recognitionId = repository.pendingRecognitionId() ?: return Result.success()

        try {
            repeat(MAX_POLLS) {
                val response = repository.parseFilesStatus(recognitionId)

                when (response.status) {
                    "completed" -> {
                        repository.saveRecognitionResult(response, "completed")
                        // Clearing the id after saving makes any later run stop at the null check
                        // instead of polling again.
                        repository.clearPendingRecognitionId()
                        return Result.success()
                    }

                    "failed" -> {
                        repository.saveRecognitionResult(response, "failed")
                        repository.clearPendingRecognitionId()
                        return Result.success()
                    }
                }

                // Any other status, including null, waits before the next poll; 180 polls × 2000
                // ms is 360 s, plus request time.
                delay(POLL_INTERVAL_MS)
            }

            // The poll budget ran out without a final status, so the pending id is kept and the
            // whole loop runs again later.
            return Result.retry()
        } catch (_: AppFailure.Unauthorized) {
            // Result.failure is not retried by WorkManager, and the pending id stays stored.
            return Result.failure()
        } catch (error: AppFailure.Server) {
            // Сервер ответил ошибкой: если распознавание не найдено и не ожидает подтверждения,
            // помечаем его как неудачное, иначе повторяем позже.
            val isNotFound = error.message?.contains("не найдено", ignoreCase = true) == true
            return if (isNotFound) {
                if (repository.recognitionAwaitingAcceptance()) {
                    Result.retry()
                } else {
                    // A response is built with only the status set, so the saved result holds no
                    // recognition data.
                    repository.saveRecognitionResult(
                        ParseFilesResponse(status = "failed"),
                        "failed"
                    )
                    repository.clearPendingRecognitionId()
                    Result.success()
                }
            } else {
                Result.retry()
            }
        } catch (_: Exception) {
            // Прочие сбои: повторяем задачу позже.
            return Result.retry()
        }
    }

    private companion object {
        const val POLL_INTERVAL_MS = 2_000L
        const val MAX_POLLS = 180 // примерно 6 минут
    }
}
