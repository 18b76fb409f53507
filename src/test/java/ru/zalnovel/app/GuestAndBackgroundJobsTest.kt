/*
 * Drives the app through the shared harness to check the guest demo, the background status
 * workers, incoming push messages and opening a report from its notification. Every test calls
 * account() first. Each test then mixes screen steps with direct repository calls and checks on
 * the fake server. Posted notifications are read back from Robolectric's shadow
 * NotificationManager, so the permission is granted before each test.
 */
package ru.zalnovel.app

import android.Manifest
import android.app.NotificationManager
import android.net.Uri
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import com.google.firebase.messaging.RemoteMessage
import java.io.File
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class GuestAndBackgroundJobsTest : AppHarness() {
    /**
     * A getter, so each read returns what the shadow manager holds at that moment, including
     * notifications posted since the last read.
     */
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    /**
     * Reads the standard title extra of each notification; a missing title becomes the text "null"
     * rather than throwing.
     */
    private fun titles() = notifications.map { it.extras.getCharSequence("android.title").toString() }

    @Before fun allowNotifications() = shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)

    @Test fun guestDemoPreviewThenEntriesOfferedForFullReport() {
        val email = account(signIn = false)
        launch()
        tap("Демо без регистрации")
        tap("Добавить: Гемоглобин")
        type("Гемоглобин, г/л", "135")
        tap("Женский")
        tap("Беременность: нет")
        type("Дата рождения (дд.мм.гггг)", "04.05.1990")
        tap("Согласие на обработку анализов")
        tap("Показать разбор")
        // One value was entered and it lies inside its range, so the summary reads 1 of 1
        // evaluated, 1 normal and 0 needing attention.
        waitFor("Оценено показателей: 1 из 1. В пределах нормы: 1, требуют внимания: 0.")
        waitForZone("Гемоглобин: 135 г/л — В пределах нормы", "green")
        waitFor("Лабораторные показатели отражают работу разных систем организма и сравниваются с референсными зонами.")
        tap("Продолжить и войти")
        type("Email или телефон", email)
        type("Пароль", PASSWORD)
        tap("Войти")
        tap("Новый отчёт")
        // Matching only editable nodes keeps label text elsewhere from matching; the imported demo
        // value must fill the field with 135.
        tap("Перенести из демо: Общий анализ крови")
        compose.onNode(hasSetTextAction() and hasText("Гемоглобин, г/л")).assert(hasText("135"))
        tap("Согласие на обработку данных о здоровье")
        tap("Создать отчёт")
        waitPassing("Отчёт №1")
        tap("Назад")
        tap("Новый отчёт")
        // Waiting for a known label first makes sure the form is shown, so the absence check below
        // can't pass on a screen that is still loading.
        waitFor("Направление")
        node("Показатели из демо").assertDoesNotExist()
    }

    @Test fun workersFinishPendingReportAndRecognitionWhileScreenIsGone() {
        account()
        val key = runBlocking { repository.createReport("blood_general", "", "Гемоглобин: 135 г/л", "", "", "", "", "").first }
        // Polls the server job until it leaves "processing", so the worker below can finish in one
        // run.
        runBlocking { while (repository.reportStatus(key).status == "processing") delay(50) }
        var result: ListenableWorker.Result? = null
        runTest { result = TestListenableWorkerBuilder<ReportStatusWorker>(app).build().doWork() }
        assertEquals(ListenableWorker.Result.success(), result)
        assertNull(repository.pendingReportKey())
        assertEquals(listOf("Отчёт №1 готов"), titles())
        val file = File(app.cacheDir, "blood.txt").apply { writeText("Гемоглобин 135 г/л") }
        val id = runBlocking { repository.startParseFiles("blood_general", listOf(Uri.fromFile(file).toString())).id }
        runBlocking { while (repository.parseFilesStatus(id).status == "processing") delay(50) }
        runTest { result = TestListenableWorkerBuilder<RecognitionStatusWorker>(app).build().doWork() }
        assertEquals(ListenableWorker.Result.success(), result)
        assertNull(repository.pendingRecognitionId())
        // Quotes are trimmed from the single recognized value, so a quoted 135 still compares
        // equal.
        assertEquals("135", repository.reportDraft()?.recognitionResult?.items?.single()?.value?.toString()?.trim('"'))
        launch()
        waitFor("1. Отчёт №1 готов: Общий анализ крови")
        waitFor("Распознавание готово: 1 показатель.")
    }

    @Test fun pushReachesOnlyTheSignedInUserAndNewTokenIsRegistered() {
        val email = account()
        val me = repository.currentUserId()!!
        val service = Robolectric.buildService(ZalnoVelMessagingService::class.java).create().get()
        // Report 901 is addressed to another user id (me + 1) and report 902 to the signed-in
        // user; only 902 may produce a notification and a stored notice.
        listOf(me + 1 to 901L, me to 902L).forEach { (user, report) ->
            service.onMessageReceived(RemoteMessage(mapOf("type" to "report_ready", "report_id" to "$report", "report_number" to "7", "user_id" to "$user", "service_title" to "Общий анализ крови")))
        }
        // The title uses report_number 7 from the message, not the report id.
        assertEquals(listOf("Отчёт №7 готов"), titles())
        assertEquals(listOf(902L), repository.reportNotices().map { it.reportId })
        service.onNewToken("token-$me")
        compose.waitUntil(15_000) { "token-$me" in server.pushTokens(email) }
        launch()
        waitFor("1. Отчёт №7 готов: Общий анализ крови")
    }

    @Test fun tappingReadyNotificationOpensThatReport() {
        account()
        val id = madeReport()
        ReportNotifications.showReady(app, id, "Общий анализ крови", 1)
        // The saved intent inside the notification's PendingIntent is what a tap would start.
        launch(shadowOf(notifications.single().contentIntent).savedIntent)
        waitFor("Отчёт №1")
        waitFor("Общая оценка")
        waitForZone("Гемоглобин: 135 г/л", "green")
    }
}
