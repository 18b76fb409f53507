package ru.zalnovel.app

import android.content.Context
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.io.RandomAccessFile
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.test.runTest
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.zalnovel.app.data.api.ParseFilesResponse
import ru.zalnovel.app.data.api.ReportDraftDto
import ru.zalnovel.app.data.auth.SecureSessionStore
import ru.zalnovel.app.data.auth.StoredReportNotice
import ru.zalnovel.app.ui.BackgroundPinAction.DEFER_FOR_TRUSTED_FLOW
import ru.zalnovel.app.ui.BackgroundPinAction.LOCK
import ru.zalnovel.app.ui.BackgroundPinGuard
import standin.keystore.AndroidKeyStoreStandin

@RunWith(RobolectricTestRunner::class)
class SessionRulesTest {
    private val app: ZalnoVelApplication get() = ApplicationProvider.getApplicationContext()
    private val store by lazy { SecureSessionStore(app) }
    private val repository get() = app.container.repository
    private fun notice(id: String, at: Long = System.currentTimeMillis(), reportId: Long? = null, title: String? = null) =
        StoredReportNotice("ready", 1, reportId, title, null, id, at)

    @Test fun noticePruning() {
        val now = System.currentTimeMillis()
        (1..22).forEach { store.saveReportNotice(notice("n$it")) }
        assertEquals((3..22).map { "n$it" }, store.reportNotices().map { it.noticeId })
        // Saving an existing id replaces it and moves it to the end instead of adding a duplicate,
        // so 19 of the 20 still have no message.
        store.saveReportNotice(notice("n5").copy(message = "again"))
        assertEquals(listOf("n22", "n5"), store.reportNotices().takeLast(2).map { it.noticeId })
        assertEquals(19, store.reportNotices().count { it.message == null })

        store.clearReportNotice()
        // Notices older than one day (86 400 000 ms, plus a minute here) and those dated in the
        // future are dropped; 86 000 000 ms, just under a day, is kept.
        store.saveReportNotice(notice("old", now - 86_400_000L - 60_000))
        store.saveReportNotice(notice("future", now + 60_000))
        store.saveReportNotice(notice("day", now - 86_000_000L))
        // An empty id is derived: "report-ready-<reportId>" when there is a report id,
        // "report-error-<title>" when there is a title.
        store.saveReportNotice(notice("", reportId = 7))
        store.saveReportNotice(notice("", title = "ОАК"))
        // Timestamp 1234 is far older than a day, so this one is dropped.
        store.saveReportNotice(notice("", at = 1234))
        // Same derived id as the "ОАК" notice above, so it replaces that notice and carries
        // message "new".
        store.saveReportNotice(notice("", at = now, title = "ОАК").copy(message = "new"))
        assertEquals(listOf("day", "report-ready-7", "report-error-ОАК"), store.reportNotices().map { it.noticeId })
        assertEquals("new", store.reportNotices().last().message)
        // Clearing by id removes only that notice.
        store.clearReportNotice("report-ready-7")
        assertEquals(listOf("day", "report-error-ОАК"), store.reportNotices().map { it.noticeId })

        // An unreadable list long enough that reading it takes more than a millisecond.
        app.getSharedPreferences("secure_session", Context.MODE_PRIVATE).edit()
            .putString("report_notices_v2", "A".repeat(2_000_000)).putString("report_notice_type", "ready")
            .putLong("report_notice_user_id", 3).putLong("report_notice_id", 9).commit()
        // An unreadable list falls back to the separate single-notice keys; reading twice must
        // give the same one notice both times.
        repeat(2) { assertEquals(listOf("report-ready-9" to 3L), store.reportNotices().map { it.noticeId to it.userId }) }
    }

    @Test fun draftExpiryAndOwner() {
        val now = System.currentTimeMillis()
        val draft = ReportDraftDto(5, now, now + 60_000, "urine_general", comment = "c")
        repository.saveReportDraft(draft)
        // With no user id stored, the draft is not kept.
        assertNull(repository.reportDraft())
        store.saveUserId(5)
        // An expired draft and a draft of another user are both refused.
        repository.saveReportDraft(draft.copy(expiresAt = now - 1))
        repository.saveReportDraft(draft.copy(userId = 6))
        assertNull(repository.reportDraft())
        repository.saveReportDraft(draft)
        assertEquals(draft, repository.reportDraft())

        // A failed recognition with an empty service code keeps the draft's own service and
        // comment and leaves the result null.
        repository.saveRecognitionResult(ParseFilesResponse("r1", "failed", serviceCode = ""), "failed")
        val failed = repository.reportDraft()!!
        assertEquals(Triple("urine_general", "failed", null), Triple(failed.serviceCode, failed.recognitionStatus, failed.recognitionResult))
        assertEquals("c", failed.comment)
        val result = ParseFilesResponse("r2", "completed", serviceCode = "blood_general")
        repository.saveRecognitionResult(result, "completed")
        assertEquals(result, repository.reportDraft()?.recognitionResult)

        assertFalse(repository.recognitionAwaitingAcceptance())
        // A recognition still processing counts as awaiting acceptance only within 120 s of its
        // start: 119 s yes, 121 s no.
        repository.saveReportDraft(draft.copy(recognitionStatus = "processing", recognitionStartedAt = now - 119_000))
        assertTrue(repository.recognitionAwaitingAcceptance())
        repository.saveReportDraft(draft.copy(recognitionStatus = "processing", recognitionStartedAt = now - 121_000))
        assertFalse(repository.recognitionAwaitingAcceptance())

        // Switching user hides the draft; switching back shows it has been deleted, not just
        // hidden.
        store.saveUserId(6)
        assertNull(repository.reportDraft())
        store.saveUserId(5)
        assertNull(store.reportDraftJson())
        // An expired or unparsable stored draft is deleted when read.
        store.saveReportDraftJson(Json.encodeToString(draft.copy(expiresAt = now - 1)))
        assertNull(repository.reportDraft())
        assertNull(store.reportDraftJson())
        store.saveReportDraftJson("{broken")
        assertNull(repository.reportDraft())
        assertNull(store.reportDraftJson())
        store.clearUserId()
        // With no user signed in, a recognition result is not stored.
        repository.saveRecognitionResult(result, "completed")
        assertNull(store.reportDraftJson())
    }

    @Test fun backgroundPinGuard() {
        val guard = BackgroundPinGuard()
        // Without a trusted flow, every trip to the background locks.
        assertEquals(LOCK, guard.onBackground())
        assertFalse(guard.recoverDeferredLockOnForeground())
        guard.beginTrustedFlow()
        // A trusted flow defers exactly one lock, which the next foreground reports once as a
        // recovered deferred lock.
        assertEquals(DEFER_FOR_TRUSTED_FLOW, guard.onBackground())
        assertTrue(guard.recoverDeferredLockOnForeground())
        assertFalse(guard.recoverDeferredLockOnForeground())
        assertEquals(LOCK, guard.onBackground())
        guard.beginTrustedFlow()
        assertEquals(listOf(DEFER_FOR_TRUSTED_FLOW, LOCK, LOCK), List(3) { guard.onBackground() })
        assertFalse(guard.recoverDeferredLockOnForeground())
        // Completing the trusted flow drops the deferral, so nothing is recovered and the next
        // background locks.
        guard.beginTrustedFlow()
        guard.onBackground()
        guard.completeTrustedFlow()
        assertFalse(guard.recoverDeferredLockOnForeground())
        assertEquals(LOCK, guard.onBackground())
    }

    @Test fun logoutCleanup() = runTest {
        val steps = mutableListOf<String>()
        logoutWithCleanup({ steps += "unregister" }, { steps += "clear" })
        // An unregister that never returns is abandoned after 1500 ms of virtual time; clearing
        // still runs.
        logoutWithCleanup({ awaitCancellation() }, { steps += "clear after ${testScheduler.currentTime}" })
        logoutWithCleanup({ error("offline") }, { steps += "clear after failure" })
        // On cancellation, clearing runs first and the CancellationException is then rethrown.
        val cancelled = runCatching { logoutWithCleanup({ throw CancellationException("gone") }, { steps += "clear on cancel" }) }
        assertEquals(listOf("unregister", "clear", "clear after 1500", "clear after failure", "clear on cancel"), steps)
        assertTrue(cancelled.exceptionOrNull() is CancellationException)
    }

    @Test fun uploadTotalLimit() = runTest {
        fun file(name: String, size: Long) = Uri.fromFile(File(app.cacheDir, name).apply { RandomAccessFile(this, "rw").use { it.setLength(size) } }).toString()
        // 25 MiB limit: a total of exactly max passes, max + 1 fails, and a missing file adds
        // nothing.
        val max = 25L * 1024 * 1024
        val big = file("big", max - 10)
        assertFalse(repository.filesExceedTotalBytes(listOf(big, file("ten", 10), "file:///missing"), max))
        assertTrue(repository.filesExceedTotalBytes(listOf(big, file("eleven", 11)), max))
        assertTrue(repository.filesExceedTotalBytes(listOf(file("over", max + 1)), max))
    }

    companion object {
        @BeforeClass @JvmStatic fun keystore() = AndroidKeyStoreStandin.install()
    }
}
