/*
 * Checks PIN quick sign-in, the profile screen, the service list of a new report, and how the app
 * reacts to an expired session and to rate limiting. Sessions are ended from outside the app by a
 * password reset through the repository, after which a refresh in the app must notice it. Moving
 * the activity scenario to CREATED and back to RESUMED models leaving the app and returning to it.
 */
package ru.zalnovel.app

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasText
import androidx.lifecycle.Lifecycle
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

class PinAndProfileJobsTest : AppHarness() {
    /** A password reset through the server ends every session of [email]. */
    private fun endSessions(email: String) = runBlocking {
        repository.forgotPassword(email)
        // The reset token comes from the reset-password mail, so forgotPassword must run before
        // this call.
        repository.resetPassword(mailToken(email, "reset-password"), PASSWORD)
    }

    @Test fun pinLocksOnReturnExceptOnceForTrustedFlow() {
        val email = account()
        val scenario = launch()
        tap("Профиль")
        type("Новый PIN-код", "1357")
        tap("Сохранить PIN-код")
        waitFor("Быстрый вход настроен на этом устройстве.")
        tap("Назад")
        tap("Новый отчёт")
        waitFor("Общий анализ крови")
        tap("Выбрать файлы")
        // Leaving for the file picker and coming back must not ask for the PIN; only this one
        // return is let through.
        scenario.moveToState(Lifecycle.State.CREATED)
        pick(scenario, "Гемоглобин: 135 г/л")
        scenario.moveToState(Lifecycle.State.RESUMED)
        waitFor("Выбрано файлов: 1")
        tap("Назад")
        // A plain leave and return afterwards does lock.
        scenario.moveToState(Lifecycle.State.CREATED)
        scenario.moveToState(Lifecycle.State.RESUMED)
        waitFor("Вход по PIN-коду")
        type("PIN-код", "2468")
        tap("Войти по PIN-коду")
        waitFor("Неверный PIN-код")
        type("PIN-код", "1357")
        tap("Войти по PIN-коду")
        waitFor("Кабинет")
        endSessions(email)
        // With a PIN set, the expired session leads back to the PIN prompt, not to the password
        // form that the test without a PIN sees.
        tap("Обновить")
        waitFor("Время сессии истекло. Введите PIN-код снова.")
        waitFor("Вход по PIN-коду")
    }

    @Test fun profileShowsServerDataAndSavesTypedBirthDate() {
        val email = account()
        launch()
        waitFor("Кабинет")
        runBlocking { repository.updateBirthDate("1970-01-02") }
        tap("Профиль")
        waitFor("Email: $email")
        waitFor("Дата рождения: 02.01.1970")
        // Digits typed without dots are shown formatted while typing.
        type("Новая дата рождения (дд.мм.гггг)", "15081985")
        waitFor("15.08.1985")
        tap("Сохранить дату рождения")
        waitFor("Дата рождения обновлена.")
        waitFor("Дата рождения: 15.08.1985")
        assertEquals("1985-08-15", runBlocking { repository.me() }.birthDate)
    }

    @Test fun newReportListsServicesAndChosenServiceAnalytes() {
        account()
        launch()
        tap("Новый отчёт")
        listOf("Комплексный лабораторный профиль", "Общий анализ крови", "Биохимический анализ крови", "Общий анализ мочи").forEach { waitFor(it) }
        tap("Биохимический анализ крови")
        listOf("Глюкоза, ммоль/л", "Холестерин общий, ммоль/л", "Ферритин, нг/мл").forEach { waitFor(it) }
        // The unmerged tree is searched so that a label inside a merged field still counts; zero
        // means the blood-count fields are gone.
        compose.onAllNodes(hasText("Гемоглобин, г/л"), useUnmergedTree = true).assertCountEquals(0)
    }

    @Test fun expiredSessionReturnsToSignInAndRateLimitShowsMinutes() {
        val email = account()
        launch()
        waitFor("Кабинет")
        endSessions(email)
        tap("Обновить")
        waitFor("Время сессии истекло. Войдите снова.")
        // Four wrong logins go straight to the repository, and runCatching swallows their errors;
        // the fifth, from the form, must show the 15-minute limit.
        repeat(4) { runBlocking { runCatching { repository.login(email, "Wrong-pass1") } } }
        type("Email или телефон", email)
        type("Пароль", "Wrong-pass1")
        tap("Войти")
        waitFor("Слишком много попыток. Попробуйте через 15 минут.")
    }
}
