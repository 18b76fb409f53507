package ru.zalnovel.app

import org.junit.Test

class SmokeTest : AppHarness() {
    @Test fun signsIn() {
        val email = account(signIn = false)
        launch()
        type("Email или телефон", email)
        type("Пароль", PASSWORD)
        tap("Войти")
        waitFor("Профиль")
    }
}
