/*
 * Checks the three outcomes of the report and recognition status workers: success once the server
 * job has finished, retry while the stored pending id is unknown to the server, and failure when
 * the stored token is rejected. Jobs start through the repository and settle before each single
 * worker run. SecureSessionStore is written directly to plant a pending id or a stale token.
 */
package ru.zalnovel.app

import android.net.Uri
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker.Result
import androidx.work.testing.TestListenableWorkerBuilder
import java.io.File
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import ru.zalnovel.app.data.auth.SecureSessionStore

class WorkerRulesTest : AppHarness() {
    private val store by lazy { SecureSessionStore(app) }

    /**
     * Builds the given worker class and runs doWork once inside runTest, returning its Result.
     */
    private fun work(type: Class<out CoroutineWorker>): Result {
        var result: Result? = null
        runTest { result = TestListenableWorkerBuilder.from(app, type).build().doWork() }
        return result!!
    }

    private fun settled(status: suspend () -> String) {
        // Returns once the status leaves "processing", or after 100 polls 50 ms apart without
        // failing the test.
        repeat(100) { if (runBlocking { status() } != "processing") return else Thread.sleep(50) }
    }

    @Test fun reportStatusWorker() {
        val email = account()
        // The fake server fails the next report of this account with the given text.
        server.failNextReport(email, "Лаборатория недоступна.")
        val (key, report) = runBlocking { repository.createReport("blood_general", "", "Гемоглобин: 135 г/л", "", "", "", "", "") }
        settled { repository.reportStatus(key).status }
        assertEquals(Result.success(), work(ReportStatusWorker::class.java))
        val notice = repository.reportNotices().single()
        // A failed report leaves an error notice with no report id and a notice id built from the
        // report id.
        assertEquals(
            listOf("error", repository.currentUserId(), null, report.serviceTitle, "Лаборатория недоступна.", "report-error-${report.id}"),
            listOf(notice.type, notice.userId, notice.reportId, notice.serviceTitle, notice.message, notice.noticeId),
        )
        assertNull(repository.pendingReportKey())

        store.savePendingReportKey("unknown")
        // An id that the server doesn't know keeps the worker retrying.
        assertEquals(Result.retry(), work(ReportStatusWorker::class.java))
        store.saveToken("stale")
        // A rejected token fails the worker, ends the session and keeps the pending key; no new
        // notice is added.
        assertEquals(Result.failure(), work(ReportStatusWorker::class.java))
        assertEquals("unknown", repository.pendingReportKey())
        assertFalse(repository.hasSession())
        assertEquals(1, repository.reportNotices().size)
    }

    @Test fun recognitionStatusWorker() {
        account()
        val file = File(app.cacheDir, "note.txt").apply { writeText("Анализов здесь нет") }
        runBlocking { repository.startParseFiles("urine_general", listOf(Uri.fromFile(file).toString())) }
        settled { repository.parseFilesStatus(repository.pendingRecognitionId()!!).status }
        assertEquals(Result.success(), work(RecognitionStatusWorker::class.java))
        val failed = repository.reportDraft()!!
        // A file with no analytes ends as a failed draft that keeps its service and has no result.
        assertEquals(listOf("failed", "urine_general", null), listOf(failed.recognitionStatus, failed.serviceCode, failed.recognitionResult))
        assertNull(repository.pendingRecognitionId())

        store.savePendingRecognitionId("unknown")
        repository.saveReportDraft(failed.copy(recognitionStatus = "processing", recognitionStartedAt = System.currentTimeMillis()))
        // A recent start time with an unknown id leads to a retry and keeps the id.
        assertEquals(Result.retry(), work(RecognitionStatusWorker::class.java))
        assertEquals("unknown", repository.pendingRecognitionId())
        repository.saveReportDraft(failed.copy(recognitionStatus = "processing", recognitionStartedAt = 0))
        // A start time of 0 ends the wait: the draft is marked failed and the id is cleared.
        assertEquals(Result.success(), work(RecognitionStatusWorker::class.java))
        assertEquals("failed", repository.reportDraft()?.recognitionStatus)
        assertNull(repository.pendingRecognitionId())

        store.savePendingRecognitionId("unknown")
        store.saveToken("stale")
        assertEquals(Result.failure(), work(RecognitionStatusWorker::class.java))
        assertEquals("unknown", repository.pendingRecognitionId())
        assertFalse(repository.hasSession())
    }
}
