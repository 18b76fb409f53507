/*
 * Exercises report creation from the screen: values typed or read from picked files, the consent
 * gate, the credit balance, file recognition and its limits, list order, report sections with
 * zones and dynamics, and PDF export. Every test calls account(). The checks cover visible text,
 * posted notifications, repository state and the fake server's job list.
 */
package ru.zalnovel.app

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ReportJobsTest : AppHarness() {
    private fun newBloodReport() {
        tap("Новый отчёт")
        tap("Общий анализ крови")
        // Waiting for the hemoglobin field makes sure the form is loaded before values are typed.
        waitFor("Гемоглобин, г/л")
    }

    /**
     * Vertical position in root coordinates; a smaller value is higher on screen.
     */
    private fun top(text: String) = node(text).fetchSemanticsNode().positionInRoot.y

    @Test fun reportFromEnteredValuesOpensWithNoticeAndNotification() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        account()
        launch()
        newBloodReport()
        type("Гемоглобин, г/л", "135")
        type("СОЭ, мм/ч", "20")
        type("Комментарий", "Сдавала натощак")
        type("Лекарства", "Витамин D")
        type("Диагнозы", "Анемия")
        tap("Беременность: да")
        tap("2 триместр")
        // The first attempt, made without consent, only shows the consent prompt.
        tap("Создать отчёт")
        waitFor("Подтвердите согласие на обработку данных о здоровье.")
        tap("Согласие на обработку данных о здоровье")
        tap("Создать отчёт")
        waitFor("Отчёт готовится…")
        waitPassing("Отчёт №1")
        // Context fields come back as bullet lines; the pregnancy answer and trimester 2 share one
        // line.
        listOf("• Комментарий: Сдавала натощак", "• Препараты: Витамин D", "• Диагнозы: Анемия", "• Беременность: да, триместр 2")
            .forEach { waitFor(it) }
        // An ESR of 20 falls in the red zone.
        waitForZone("СОЭ: 20 мм/ч", "red")
        val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        assertEquals(listOf("Отчёт №1 готов"), posted.map { it.extras.getCharSequence("android.title").toString() })
        tap("Назад")
        waitFor("1. Отчёт №1 готов: Общий анализ крови")
    }

    @Test fun noCreditLeftPointsToBalanceAndCreatesNothing() {
        account()
        madeReport()
        launch()
        newBloodReport()
        type("Гемоглобин, г/л", "140")
        tap("Согласие на обработку данных о здоровье")
        tap("Создать отчёт")
        // With one report already made, the balance is expected to be at 0 reports, so this
        // attempt is refused and leads to the balance screen, creating no report and leaving no
        // pending key.
        waitPassing("Недостаточно отчётов на балансе. Пополните баланс или обменяйте баллы.")
        waitFor("Баланс")
        waitFor("На балансе: 0 отчётов")
        assertEquals(1, runBlocking { repository.reports() }.size)
        assertNull(repository.pendingReportKey())
    }

    @Test fun recognizedFilesAreOfferedFailuresShownAndTooManyRefused() {
        account()
        val scenario = launch()
        newBloodReport()
        tap("Выбрать файлы")
        pick(scenario, "Анализ без показателей")
        tap("Распознать файлы")
        waitPassing("Не удалось найти показатели анализов в файлах. Проверьте, что текст читается, или внесите значения вручную.")
        tap("Скрыть распознавание")
        // After hiding, no recognition failure text may remain.
        node("Распознать файлы не удалось.").assertDoesNotExist()
        tap("Выбрать файлы")
        pick(scenario, "Гемоглобин 135 г/л")
        tap("Распознать файлы")
        waitPassing("Распознавание готово: 1 показатель.")
        tap("Подставить распознанные значения")
        compose.onNode(hasSetTextAction() and hasText("Гемоглобин, г/л")).assert(hasText("135"))
        node("Распознавание готово: 1 показатель.").assertDoesNotExist()
        // The server job count is read under server.lock, to compare it after the refused attempt
        // below.
        val jobs = synchronized(server.lock) { server.jobs.size }
        tap("Выбрать файлы")
        // Nine files (hemoglobin 130 to 138): the selection accepts them, but recognition refuses
        // more than 8 without reaching the server, as the absent pending id and the unchanged job
        // count show.
        pick(scenario, *Array(9) { "Гемоглобин 13$it г/л" })
        waitFor("Выбрано файлов: 9")
        tap("Распознать файлы")
        waitFor("За один раз можно выбрать не более 8 файлов.")
        assertNull(repository.pendingRecognitionId())
        assertEquals(jobs, synchronized(server.lock) { server.jobs.size })
    }

    @Test fun reportFromFilesAloneReadsTheFiles() {
        account()
        val scenario = launch()
        newBloodReport()
        tap("Выбрать файлы")
        // Two values sit in one file and none are typed; the report must read both from the file.
        pick(scenario, "Гемоглобин 135 г/л\nСОЭ 8 мм/ч")
        tap("Согласие на обработку данных о здоровье")
        tap("Создать отчёт")
        waitPassing("Отчёт №1")
        waitForZone("Гемоглобин: 135 г/л", "green")
        waitForZone("СОЭ: 8 мм/ч", "green")
    }

    @Test fun reportListNewestFirstAndReportWithSectionsZonesAndDynamics() {
        // One extra credit is granted so that two reports can be made.
        server.grantReportCredits(account(), 1)
        madeReport("Гемоглобин: 135 г/л")
        madeReport("Гемоглобин: 170 г/л\nСОЭ: 8 мм/ч")
        launch()
        waitFor("Отчёт №2")
        waitFor("Отчёт №1")
        assertTrue(top("Отчёт №2") < top("Отчёт №1"))
        tap("Отчёт №2")
        listOf("Общая оценка", "Отклонения", "Контекст", "Следующие шаги", "Показатель | Значение | Референс | Оценка").forEach { waitFor(it) }
        // Dynamics compare against the earlier report: 135 then 170, marked as a rise.
        waitFor("• Гемоглобин: 135 → 170 г/л (рост)")
        waitForZone("Гемоглобин: 170 г/л", "yellow")
        waitFor("Гемоглобин, г/л")
        // Substring matching picks the table cells that hold each value, together with each cell's
        // zone.
        waitForZone(": 135", "green", substring = true)
        waitForZone(": 170", "yellow", substring = true)
    }

    @Test fun pdfIsSavedUnderCacheAndOfferedThroughFileProvider() {
        account()
        val id = madeReport()
        val scenario = launch()
        tap("Отчёт №1")
        tap("Открыть PDF")
        var chooser: Intent? = null
        compose.waitUntil(15_000) {
            // nextStartedActivity removes the intent it returns, so ?: keeps the first one found.
            scenario.onActivity { chooser = chooser ?: shadowOf(it).nextStartedActivity }
            chooser != null
        }
        val view = chooser!!.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_CHOOSER, chooser!!.action)
        // The URI points through the file provider at the cached file read below, under
        // reports/<id>.
        assertEquals("content://ru.zalnovel.app.files/reports/$id/moi-puls-report-1.pdf", view.data.toString())
        assertEquals("application/pdf", view.type)
        assertTrue(view.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // A PDF file starts with the bytes %PDF.
        assertEquals("%PDF", File(app.cacheDir, "reports/$id/moi-puls-report-1.pdf").readText().take(4))
    }
}
