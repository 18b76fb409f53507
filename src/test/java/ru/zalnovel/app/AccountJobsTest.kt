/*
 * Drives the account screens through the running app: which screen a launch opens, registration
 * checks, the mailed verify link, sign-in refusals and a password reset. Accounts come from
 * AppHarness.account, which verifies and may sign in, or from unverified, which only registers;
 * mail links are rebuilt from tokens in the server's outbox and opened as view intents on
 * MainActivity.
 */
package ru.zalnovel.app

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasText
import androidx.test.core.app.ActivityScenario
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class AccountJobsTest : AppHarness() {
    /**
     * The scenario and exact intent of the last opened link, kept so the After hook can hand that
     * intent back to the activity.
     */
    private var linked: Pair<ActivityScenario<MainActivity>, Intent>? = null

    private fun openLink(path: String, email: String) {
        // mailToken takes the newest mail to this address holding "/path?token=", so after a
        // resend the latest link is the one opened.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://${BuildConfig.APP_LINK_HOST}/$path?token=${mailToken(email, path)}"), app, MainActivity::class.java)
        linked = launch(intent) to intent
    }

    /** MainActivity drops a handled link from its intent, and ActivityScenario finds its activity by that intent. */
    @After fun restoreLinkIntent() { linked?.let { (scenario, intent) -> scenario.onActivity { it.intent = intent } } }

    private fun signIn(identifier: String, password: String) {
        type("Email или телефон", identifier)
        type("Пароль", password)
        tap("Войти")
    }

    /** An account registered through the repository and not yet verified. */
    private fun unverified(): String = "new${System.nanoTime()}@mail.test".also {
        // The phone is "+795" plus eight zero-padded clock digits; for example, nanoTime
        // 123456789012 gives 56789012 and "+79556789012". No verifyEmail follows, so sign-in is
        // expected to be refused.
        runBlocking { repository.register(it, "Анна", "+795%08d".format(System.nanoTime() % 100_000_000), "Женский", "1990-05-04", PASSWORD) }
    }

    @Test fun startOpensSignInSavedSessionOrPinGate() {
        launch().also { waitFor("Вход") }.close()
        val email = account()
        val scenario = launch()
        waitFor("Кабинет")
        waitFor("Анна")
        // A fresh verified account is expected to show one report on its balance.
        waitFor("На балансе: 1 отчёт")
        // The PIN is set while the session is live, so the next launch must open the PIN gate with
        // the email instead of the cabinet.
        runBlocking { repository.setupPin("2468") }
        scenario.close()
        launch()
        waitFor("Вход по PIN-коду")
        waitFor(email)
    }

    @Test fun registerFormatsInputRefusesBadFieldsAndMailsLink() {
        val email = "reg${System.nanoTime()}@mail.test"
        val phone = "96%08d".format(System.nanoTime() % 100_000_000)
        launch()
        tap("Регистрация")
        type("Email", "anna@mail")
        type("Имя", "Анна")
        type("Телефон (10 цифр после +7)", "+7 912")
        waitFor("912")
        // The eight digits come back with dots, and 31.02.1990 is no real date, so the date error
        // below is expected.
        type("Дата рождения (дд.мм.гггг)", "31021990")
        waitFor("31.02.1990")
        type("Пароль", "short1")
        // This attempt has a domainless email, only "912" after +7, no sex chosen, a bad date and
        // a six-character password, one error for each.
        tap("Зарегистрироваться")
        listOf(
            "Проверьте формат email, например name@example.ru.", "Введите российский номер полностью: 10 цифр после +7.",
            "Выберите пол.", "Укажите корректную прошедшую дату в формате дд.мм.гггг.", "Пароль должен содержать не менее 8 символов.",
        ).forEach { waitFor(it) }
        type("Email", email)
        // The masked form typed here is expected to read back as the bare ten digits.
        type("Телефон (10 цифр после +7)", "+7 (${phone.take(3)}) ${phone.drop(3)}")
        waitFor(phone)
        type("Дата рождения (дд.мм.гггг)", "04051990")
        waitFor("04.05.1990")
        tap("Женский")
        type("Пароль", PASSWORD)
        tap("Зарегистрироваться")
        waitFor("Мы отправили письмо для подтверждения на $email.")
        // single also checks that registration sent exactly one mail to this address.
        val mail = server.outbox().single { it.to == email }
        assertTrue("https://${BuildConfig.APP_LINK_HOST}/verify-email?token=" in mail.body)
    }

    @Test fun verifyLinkShowsOutcomeAndAllowsSignIn() {
        val email = unverified()
        openLink("verify-email", email)
        waitFor("Email подтверждён. Теперь можно войти.")
        tap("Продолжить")
        signIn(email, PASSWORD)
        waitFor("Кабинет")
    }

    @Test fun signInRefusesUnverifiedAndWrongPasswordThenOpensCabinet() {
        val fresh = unverified()
        val email = account(signIn = false)
        launch()
        signIn(fresh, PASSWORD)
        waitFor("Подтвердите email: откройте ссылку из письма.")
        tap("Отправить письмо ещё раз")
        waitFor("Если адрес зарегистрирован и не подтверждён, мы отправили новое письмо.")
        // Two mails: the registration one and the one just resent.
        assertEquals(2, server.outbox().count { it.to == fresh && "/verify-email?token=" in it.body })
        signIn(email, "Wrong-pass1")
        waitFor("Неверный email, телефон или пароль")
        tap("Регистрация")
        tap("Назад")
        waitFor("Вход")
        // Leaving for registration and coming back must drop the old error text.
        compose.onAllNodes(hasText("Неверный email, телефон или пароль"), useUnmergedTree = true).assertCountEquals(0)
        signIn(email, PASSWORD)
        waitFor("Кабинет")
    }

    @Test fun resetPasswordByMailLinkReplacesOldPassword() {
        val email = account(signIn = false)
        val scenario = launch()
        tap("Забыли пароль?")
        type("Email", email)
        tap("Отправить ссылку")
        waitFor("Если адрес зарегистрирован, мы отправили ссылку для сброса пароля.")
        scenario.close()
        openLink("reset-password", email)
        type("Новый пароль", "Fresh-pass2")
        // The repeat differs by one character, so the save must be refused with a mismatch error.
        type("Повторите пароль", "Fresh-pass3")
        tap("Сохранить новый пароль")
        waitFor("Пароли не совпадают.")
        type("Повторите пароль", "Fresh-pass2")
        tap("Сохранить новый пароль")
        waitFor("Пароль изменён. Войдите с новым паролем.")
        tap("Продолжить")
        signIn(email, PASSWORD)
        waitFor("Неверный email, телефон или пароль")
        signIn(email, "Fresh-pass2")
        waitFor("Кабинет")
    }
}
