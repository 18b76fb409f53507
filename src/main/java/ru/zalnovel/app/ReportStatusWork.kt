/*
 * Enqueues one ReportStatusWorker run under a unique name, waiting for a connected network and
 * retrying with linear backoff; scheduleIfPending does so only when the repository has a pending
 * report key.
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

object ReportStatusWork {
    private const val UNIQUE_NAME = "pending-report-status"

    fun scheduleIfPending(context: Context) {
        // The cast throws if the application class is not ZalnoVelApplication.
        val app = context.applicationContext as ZalnoVelApplication
        if (app.container.repository.pendingReportKey() != null) schedule(context)
    }

    fun schedule(context: Context) {
        val request = OneTimeWorkRequest.Builder(ReportStatusWorker::class.java)
            .setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build()
            )
            .setBackoffCriteria(BackoffPolicy.LINEAR, 10, TimeUnit.SECONDS)
            .build()

        WorkManager.getInstance(context).enqueueUniqueWork(
            UNIQUE_NAME,
            ExistingWorkPolicy.REPLACE,
            request
        )
    }

    fun cancel(context: Context) {
        WorkManager.getInstance(context).cancelUniqueWork(UNIQUE_NAME)
    }
}
