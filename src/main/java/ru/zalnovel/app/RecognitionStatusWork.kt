/*
 * Queues one network-bound background job through WorkManager that runs RecognitionStatusWorker
 * for a pending recognition. The unique name means a second schedule replaces any queued job
 * instead of adding another, and cancel removes the job by that name.
 */
package ru.zalnovel.app

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

object RecognitionStatusWork {
    private const val UNIQUE_NAME = "pending-analysis-recognition"

    /**
     * Schedules only while the repository still reports a pending recognition id. The context's
     * application must be ZalnoVelApplication, or the cast throws.
     */
    fun scheduleIfPending(context: Context) {
        val app = context.applicationContext as ZalnoVelApplication
        if (app.container.repository.pendingRecognitionId() != null) schedule(context)
    }

    fun schedule(context: Context) {
        val request = OneTimeWorkRequest.Builder(RecognitionStatusWorker::class.java)
            .setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build(),
            )
            .setBackoffCriteria(BackoffPolicy.LINEAR, 10, TimeUnit.SECONDS)
            .build()
        WorkManager.getInstance(context).enqueueUniqueWork(UNIQUE_NAME, ExistingWorkPolicy.REPLACE, request)
    }

    fun cancel(context: Context) {
        WorkManager.getInstance(context).cancelUniqueWork(UNIQUE_NAME)
    }
}
