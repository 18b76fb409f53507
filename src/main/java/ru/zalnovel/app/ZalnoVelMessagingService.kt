/*
 * Handles Firebase push events. New tokens go to PushRegistration. report_ready messages for the
 * signed-in user are saved as a report notice, then a report status check is scheduled and a
 * notification is shown.
 */
package ru.zalnovel.app

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import ru.zalnovel.app.data.auth.StoredReportNotice

class ZalnoVelMessagingService : FirebaseMessagingService() {
    override fun onNewToken(token: String) {
        PushRegistration.syncToken(application as ZalnoVelApplication, token)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        if (message.data["type"] != "report_ready") return
        // A missing or non-numeric report_id or user_id drops the message. report_number is
        // optional, and non-positive values such as 0 become null.
        val reportId = message.data["report_id"]?.toLongOrNull() ?: return
        val reportNumber = message.data["report_number"]?.toLongOrNull()?.takeIf { value -> value > 0L }
        val expectedUserId = message.data["user_id"]?.toLongOrNull() ?: return
        val serviceTitle = message.data["service_title"]
        val app = application as ZalnoVelApplication
        val repository = app.container.repository
        // Ignores pushes addressed to another account, for example user_id 7 while user 3 is
        // signed in.
        if (repository.currentUserId() != expectedUserId) return
        // noticeId is derived from the report id, for example report-ready-42.
        repository.saveReportNotice(
            StoredReportNotice(
                type = "ready",
                userId = expectedUserId,
                reportId = reportId,
                serviceTitle = serviceTitle,
                message = null,
                noticeId = "report-ready-$reportId",
                reportNumber = reportNumber,
            ),
        )
        ReportStatusWork.scheduleIfPending(this)
        ReportNotifications.showReady(this, reportId, serviceTitle, reportNumber)
    }
}
