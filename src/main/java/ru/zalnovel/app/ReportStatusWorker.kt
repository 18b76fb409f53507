/*
 * Polls the repository in the background for the status of one pending report, identified by the
 * stored pending report key. When the report completes, each distinct request gets a stored
 * "ready" notice and a system notification, and each listed failure gets an error notice. When the
 * report fails, only error notices are stored. Both of these end states clear the pending key, so
 * a later run exits at once. Unauthorized errors fail the work, while other errors, a failed user
 * lookup or running out of polls all ask WorkManager to retry.
 */
package ru.zalnovel.app

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import kotlinx.coroutines.delay
import ru.zalnovel.app.data.auth.StoredReportNotice
import ru.zalnovel.app.data.repository.AppFailure

class ReportStatusWorker(
    appContext: Context,
    params: WorkerParameters,
) : CoroutineWorker(appContext, params) {
    override suspend fun doWork(): Result {
        val container = (applicationContext as ZalnoVelApplication).container
        val repository = container.repository
        // With no pending key there is nothing to poll, so the job ends as a success instead of
        // retrying.
        val reportKey = repository.pendingReportKey() ?: return Result.success()

        // Because repeat is inline, each return inside the loop exits doWork itself. With 180
        // polls and 2 s pauses, one run waits about 6 minutes plus request time.
        repeat(MAX_POLLS) {
            val status = try {
                repository.reportStatus(reportKey)
            } catch (_: AppFailure.Unauthorized) {
                return Result.failure()
            } catch (_: Exception) {
                return Result.retry()
            }

            when (status.status) {
                "completed" -> {
                    // The requests list is preferred, with the single request as a fallback, and
                    // duplicate ids are dropped. For example, an empty requests list plus a
                    // request with id 5 gives one item.
                    val items = status.requests
                        .ifEmpty { listOfNotNull(status.request) }
                        .distinctBy { it.id }
                    // A completed status with no items falls through to the poll delay, so polling
                    // goes on.
                    if (items.isNotEmpty()) {
                        delay(REPORT_READY_DELAY_MS)
                        // Falls back to a network lookup when no user id is stored locally; a failed
                        // lookup retries the work.
                        val userId = repository.currentUserId() ?: try { repository.me().id } catch (_: Exception) { return Result.retry() }
                        items.forEach { item ->
                            repository.saveReportNotice(
                                StoredReportNotice(
                                    "ready",
                                    userId,
                                    item.id,
                                    item.serviceTitle,
                                    null,
                                    "report-ready-${item.id}",
                                    reportNumber = item.reportNumber,
                                )
                            )
                            ReportNotifications.showReady(
                                applicationContext,
                                item.id,
                                item.serviceTitle,
                                item.reportNumber,
                            )
                        }
                        // For example, a failure without an id, with no batch, batchPosition 2 and
                        // index 0, gets the key "report-error-single-2-0".
                        status.failures.forEachIndexed { index, failure ->
                            // Failures without their own id are keyed by batch and position
                            val noticeKey = failure.id?.toString()
                                ?: "${status.batch?.id ?: "single"}-${failure.batchPosition}-$index"
                            repository.saveReportNotice(
                                StoredReportNotice(
                                    "error",
                                    userId,
                                    null,
                                    failure.serviceTitle,
                                    reportFailurePublicMessage(failure.error),
                                    "report-error-$noticeKey",
                                )
                            )
                        }
                        // The key is cleared only after every notice is saved, so an exception
                        // thrown earlier leaves it in place and a rerun polls again.
                        repository.clearPendingReportKey()
                        repository.clearRecognitionState()
                        RecognitionStatusWork.cancel(applicationContext)
                        return Result.success()
                    }
                }

                "failed" -> {
                    delay(REPORT_READY_DELAY_MS)
                    val userId = repository.currentUserId() ?: try { repository.me().id } catch (_: Exception) { return Result.retry() }
                    // With no per-item failures, a single notice carries the status-level error
                    // and is keyed by the batch id or else the report key.
                    if (status.failures.isEmpty()) {
                        repository.saveReportNotice(
                            StoredReportNotice(
                                "error",
                                userId,
                                null,
                                null,
                                reportFailurePublicMessage(status.error),
                                "report-error-${status.batch?.id ?: reportKey}",
                            )
                        )
                    } else {
                        status.failures.forEachIndexed { index, failure ->
                            val noticeKey = failure.id?.toString()
                                ?: "${status.batch?.id ?: "single"}-${failure.batchPosition}-$index"
                            repository.saveReportNotice(
                                StoredReportNotice(
                                    "error",
                                    userId,
                                    null,
                                    failure.serviceTitle,
                                    reportFailurePublicMessage(failure.error),
                                    "report-error-$noticeKey",
                                )
                            )
                        }
                    }
                    // This path clears only the pending key and leaves recognition state and its
                    // work untouched.
                    repository.clearPendingReportKey()
                    return Result.success()
                }
            }

            // Any other status value, unknown ones included, just waits and polls again.
            delay(POLL_INTERVAL_MS)
        }

        // The poll budget ran out without a terminal status, so the key stays stored for the
        // retried run.
        return Result.retry()
    }

    private companion object {
        const val POLL_INTERVAL_MS = 2_000L
        const val REPORT_READY_DELAY_MS = 10_000L
        const val MAX_POLLS = 180
    }
}
