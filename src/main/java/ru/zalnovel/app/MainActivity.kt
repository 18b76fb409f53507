/*
 * Hosts the Compose app and turns incoming intents into one-shot requests: a report id from an
 * intent extra and an account link parsed from the intent data. Both onCreate and onNewIntent fill
 * the two state fields, and the composable clears them through its handled callbacks. The activity
 * also supplies the app with PDF opening and report-ready notifications, creating the notification
 * channel before any content is set.
 */
package ru.zalnovel.app

import android.content.ActivityNotFoundException
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.FileProvider
import java.io.File
import ru.zalnovel.app.ui.ReportNotice
import ru.zalnovel.app.ui.theme.ZalnoVelTheme

/**
 * Deep-link targets are Compose state, so setting them here or in onNewIntent recomposes
 * ZalnoVelApp, and the handled callbacks reset them to null.
 */
class MainActivity : ComponentActivity() {
    private var requestedReportId by mutableStateOf<Long?>(null)
    private var requestedAccountLink by mutableStateOf<AccountLink?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only the launch intent is read here; intents delivered to the running activity arrive
        // through onNewIntent.
        requestedReportId = intent.reportIdOrNull()
        requestedAccountLink = intent.accountLinkOrNull()
        ReportNotifications.createChannel(this)
        setContent {
            ZalnoVelTheme {
                ZalnoVelApp(
                    onOpenPdf = ::openPdf,
                    onReportReady = ::showReportReadyNotification,
                    requestedReportId = requestedReportId,
                    onRequestedReportHandled = { requestedReportId = null },
                    requestedAccountLink = requestedAccountLink,
                    onRequestedAccountLinkHandled = ::consumeAccountLink
                )
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent keeps `intent` current, so consumeAccountLink copies the newest intent rather
        // than the launch one.
        setIntent(intent)
        requestedReportId = intent.reportIdOrNull()
        requestedAccountLink = intent.accountLinkOrNull()
    }

    private fun showReportReadyNotification(notice: ReportNotice) {
        // Notices without a reportId are dropped, so only notices that carry an id post a
        // notification.
        notice.reportId?.let { reportId ->
            ReportNotifications.showReady(
                context = this,
                reportId = reportId,
                serviceTitle = notice.serviceTitle,
                reportNumber = notice.reportNumber
            )
        }
    }

    private fun consumeAccountLink() {
        requestedAccountLink = null
        // The stored intent keeps its extras but loses its data URI, which is the only input
        // accountLinkOrNull reads.
        intent = Intent(intent).setData(null)
    }

    private fun openPdf(file: File) {
        // getUriForFile throws IllegalArgumentException when the file lies outside the paths
        // configured for the "<packageName>.files" provider.
        val uri = FileProvider.getUriForFile(this, "$packageName.files", file)
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/pdf")
            // The read grant lets the chosen viewer open the content URI.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        try {
            startActivity(Intent.createChooser(intent, "Открыть отчёт"))
        } catch (_: ActivityNotFoundException) {
            // No app can open the PDF; ignore.
        }
    }
}

/**
 * The hasExtra check keeps a missing extra apart from a stored 0, since getLongExtra returns the
 * 0L default in both cases.
 */
private fun Intent.reportIdOrNull(): Long? =
    if (hasExtra(ReportNotifications.EXTRA_REPORT_ID)) getLongExtra(ReportNotifications.EXTRA_REPORT_ID, 0L) else null

/**
 * dataString is null when the intent carries no data URI.
 */
private fun Intent.accountLinkOrNull(): AccountLink? = parseAccountLink(dataString, BuildConfig.APP_LINK_HOST)
