/*
 * Checks cabinet features of a signed-in account: the report notice list, points exchange, the
 * support form, logout and account deletion. Data is seeded through the repository or the server's
 * helpers, then each test checks both the screen and what the repository or server holds
 * afterwards.
 */
package ru.zalnovel.app

import androidx.work.WorkInfo
import androidx.work.WorkManager
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import ru.zalnovel.app.data.api.ReportDraftDto
import ru.zalnovel.app.data.auth.StoredReportNotice

class CabinetJobsTest : AppHarness() {
    /**
     * A "ready" notice whose report id and number are both n, so ready(me, 5) reads as "Отчёт №5
     * готов".
     */
    private fun ready(userId: Long, n: Long) = StoredReportNotice("ready", userId, n, "Общий анализ крови", null, "n$n", reportNumber = n)

    @Test fun noticesShowOnlyThisUsersNewestTwentyAndClear() {
        account()
        val me = repository.currentUserId()!!
        (1L..21L).forEach { repository.saveReportNotice(ready(me, it)) }
        repository.saveReportNotice(StoredReportNotice("error", me + 1, null, "Чужой", "чужое", "other"))
        launch()
        waitFor("1. Отчёт №3 готов: Общий анализ крови")
        waitFor("19. Отчёт №21 готов: Общий анализ крови")
        listOf("20. ", "№2 готов", "Ошибка").forEach { node(it, substring = true).assertDoesNotExist() }
        tap("Скрыть уведомление 1")
        waitFor("1. Отчёт №4 готов: Общий анализ крови")
        // Hiding item 1 removed №3, leaving own notices №4 to №21.
        assertEquals((4L..21L).toList(), repository.reportNotices().filter { it.userId == me }.map { it.reportId })
        repository.saveReportNotice(ready(me, 22))
        // №22 was saved behind the screen's back, so the list needs a refresh; with №4 to №22 it
        // lands at item 19.
        tap("Обновить")
        waitFor("19. Отчёт №22 готов: Общий анализ крови")
        tap("Скрыть все уведомления")
        node("Уведомления").assertDoesNotExist()
        assertTrue(repository.reportNotices().none { it.userId == me })
    }

    @Test fun loyaltyShowsPointsHistoryAndServerRefusal() {
        val email = account()
        server.addPoints(email, 350)
        server.grantReportCredits(email, 2)
        launch()
        tap("Баланс")
        waitFor("Баллы: 350")
        waitFor(": +350 Начисление баллов Пульс", substring = true)
        waitFor(": Отчёты: 2 шт. — Оплачено", substring = true)
        // 350 points buy one report for 300, leaving 50; the balance becomes 4: the fresh
        // account's one, two granted and one bought.
        tap("Обменять баллы на отчёт")
        waitFor("Один отчёт добавлен на баланс.")
        waitFor("Баллы: 50")
        waitFor("На балансе: 4 отчёта")
        waitFor(": -300 Обмен на консультацию", substring = true)
        waitFor(": Консультация за баллы — Оплачено", substring = true)
        tap("Обменять баллы на отчёт")
        waitFor("Недостаточно баллов Пульс: нужно 300, на счёте 50.")
    }

    @Test fun supportValidatesThenSendsTicketWithFile() {
        val email = account()
        val scenario = launch()
        tap("Поддержка")
        type("Email", "")
        tap("Отправить обращение")
        // All four checks fail at once, and no ticket may reach the server.
        listOf("Введите email.", "Укажите тему обращения.", "Напишите сообщение.", "Для продолжения примите соглашения и согласия.").forEach { waitFor(it) }
        assertTrue(server.supportTickets().none { it.email == email })
        type("Email", email)
        type("Тема", "PDF")
        type("Сообщение", "Не открывается отчёт")
        tap("Согласен на обработку персональных данных")
        tap("Прикрепить файлы")
        // Answers the picker that "Прикрепить файлы" opened with one text file.
        pick(scenario, "Скриншот")
        waitFor("Прикреплено файлов: 1")
        tap("Отправить обращение")
        // The ticket number is unknown until the server is read, so this wait matches a substring
        // and the full text is checked below.
        waitFor(" принято. Ответ придёт на $email.", substring = true)
        val ticket = server.supportTickets().last { it.email == email }
        assertEquals(listOf("PDF", "Не открывается отчёт", "1"), listOf(ticket.subject, ticket.message, "${ticket.fileNames.size}"))
        waitFor("Обращение №${ticket.id} принято. Ответ придёт на $email.")
    }

    @Test fun logoutClearsLocalDataAndDeletionNeedsRightPassword() {
        val email = account()
        val me = repository.currentUserId()!!
        val now = System.currentTimeMillis()
        repository.saveReportNotice(ready(me, 1))
        // The draft is still unexpired, so finding it gone after logout shows logout removed it.
        repository.saveReportDraft(ReportDraftDto(me, now, now + 86_400_000L, "blood_general"))
        // Scheduled so logout's cancelling of the "pending-report-status" unique work can be
        // checked.
        ReportStatusWork.schedule(app)
        launch()
        tap("Профиль")
        type("Пароль для удаления аккаунта", "Wrong-pass1")
        tap("Удалить аккаунт")
        waitFor("Неверный пароль.")
        waitFor("Email: $email")
        assertTrue(repository.hasSession())
        tap("Выйти")
        waitFor("Вход")
        assertFalse(repository.hasSession())
        assertNull(repository.currentUserId())
        assertTrue(repository.reportNotices().isEmpty())
        assertNull(repository.reportDraft())
        assertEquals(WorkInfo.State.CANCELLED, WorkManager.getInstance(app).getWorkInfosForUniqueWork("pending-report-status").get().single().state)
        type("Email или телефон", email)
        type("Пароль", PASSWORD)
        tap("Войти")
        tap("Профиль")
        type("Пароль для удаления аккаунта", PASSWORD)
        tap("Удалить аккаунт")
        waitFor("Вход")
        assertFalse(repository.hasSession())
        // After deletion the same credentials must no longer log in.
        assertTrue(runCatching { runBlocking { repository.login(email, PASSWORD) } }.isFailure)
    }
}
