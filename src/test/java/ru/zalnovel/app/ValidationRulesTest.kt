/*
 * Pins down the app's pure input rules with plain JUnit and no Android harness: account links,
 * public rate-limit text, registration, support and password-reset checks, phone and birth-date
 * typing, report credit cost and charge text, draft checks and the PIN offer. The validators
 * return per-field error strings, an optional submission and isValid, and each is compared with
 * the exact Russian message. Registration is checked against a fixed today.
 */
package ru.zalnovel.app

import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import ru.zalnovel.app.data.repository.rateLimitPublicMessage
import ru.zalnovel.app.ui.RegistrationSubmission
import ru.zalnovel.app.ui.complexReportChargeMessage
import ru.zalnovel.app.ui.formatBirthDateFieldInput
import ru.zalnovel.app.ui.formatRuPhoneFieldInput
import ru.zalnovel.app.ui.reportCreditCost
import ru.zalnovel.app.ui.shouldOfferPin
import ru.zalnovel.app.ui.validatePasswordReset
import ru.zalnovel.app.ui.validateRegistration
import ru.zalnovel.app.ui.validateReportDraft
import ru.zalnovel.app.ui.validateSupportRequest

class ValidationRulesTest {
    @Test fun accountLinks() {
        val host = "app.example"
        // The host compares case-insensitively and other query parameters are ignored. The token
        // is URL-decoded: %2B gives a plus and a plain plus gives a space.
        assertEquals(AccountLink.VerifyEmail("a+b c"), parseAccountLink("https://APP.example/verify-email?x=1&token=a%2Bb+c", host))
        // The .html form of the reset path is accepted, and the decoded token is trimmed.
        assertEquals(AccountLink.ResetPassword("t1"), parseAccountLink("https://app.example/reset-password.html?token=%20t1%20", host))
        // Rejected in turn: plain http, another host, user info, a differently named parameter, a
        // token that is blank after decoding, a token over 4096 characters, a trailing slash, an
        // unknown path, a space in the path, and the empty string.
        listOf(
            "http://app.example/verify-email?token=t", "https://other.example/verify-email?token=t",
            "https://u@app.example/verify-email?token=t", "https://app.example/verify-email?mytoken=t",
            "https://app.example/verify-email?token=+", "https://app.example/verify-email?token=" + "a".repeat(4097),
            "https://app.example/verify-email/?token=t", "https://app.example/other?token=t", "https://app.example/ bad?token=t", "",
        ).forEach { assertNull(it, parseAccountLink(it, host)) }
        // A blank expected host rejects even a well-formed link.
        assertNull(parseAccountLink("https://app.example/verify-email?token=t", " "))
    }

    @Test fun rateLimitMessages() {
        // Null text gives the default message. A wait of zero adds no suffix, and the given text
        // is trimmed.
        assertEquals("Слишком много попыток.", rateLimitPublicMessage(null, null))
        assertEquals("Подождите.", rateLimitPublicMessage(" Подождите. ", 0))
        // Text that already names a wait is kept, even when the seconds would say otherwise.
        assertEquals("Подождите. Попробуйте через 5 минут.", rateLimitPublicMessage("Подождите. Попробуйте через 5 минут.", 60))
        // Seconds round up to whole minutes: 30 s gives 1 minute, and 61 s below gives 2,
        // replacing a vague try-later sentence.
        assertEquals("Слишком много попыток. Попробуйте через 1 минуту.", rateLimitPublicMessage("  ", 30))
        assertEquals("Вход закрыт. Попробуйте через 2 минуты.", rateLimitPublicMessage("Вход закрыт. Попробуйте позже.", 61))
        // Minutes take Russian plural forms: 21 takes минуту, 23 takes минуты, and 10 to 12 take
        // минут. A missing final period is added to the text.
        mapOf(600L to "10 минут", 660L to "11 минут", 1260L to "21 минуту", 1380L to "23 минуты", 720L to "12 минут").forEach { (seconds, wait) ->
            assertEquals("Стоп. Попробуйте через $wait.", rateLimitPublicMessage("Стоп", seconds))
        }
    }

    private val today = LocalDate.of(2025, 6, 15)
    /**
     * The defaults form a valid registration, so each call below varies only the fields under
     * test.
     */
    private fun register(
        email: String = "a@b.ru", name: String = "Анна", phone: String = "9123456789", sex: String = "Женский",
        birth: String = "04.05.1990", password: String = "12345678",
    ) = validateRegistration(email, name, phone, sex, birth, password, today)

    @Test fun registration() {
        // Email and name are trimmed, the 8-prefixed phone becomes +7 plus ten digits, and the
        // date turns into ISO form. The password keeps its trailing space, which counts toward its
        // 8 characters. A birth exactly 120 years before today passes.
        val ok = register(" a@b.ru ", " Анна-Мария д’Арк ", "8 (912) 345-67-89", "Мужской", "15.06.1905", "1234567 ")
        assertEquals(RegistrationSubmission("a@b.ru", "Анна-Мария д’Арк", "+79123456789", "Мужской", "1905-06-15", "1234567 "), ok.submission)
        // Both limits are inclusive: a 160-character name and a 128-character password pass.
        assertEquals("1990-05-04", register(name = "А".repeat(160), password = "x".repeat(128)).submission?.birthDateIso)

        val empty = register("", " ", "", "", " ", "")
        assertEquals(
            listOf("Введите email.", "Введите имя.", "Введите российский номер полностью: 10 цифр после +7.", "Выберите пол.", "Введите дату рождения.", "Введите пароль."),
            listOf(empty.emailError, empty.nameError, empty.phoneError, empty.sexError, empty.birthDateError, empty.passwordError),
        )
        assertNull(empty.submission)
        // A lower-case sex, nine phone digits and a birth 121 years back each fail.
        val bad = register("a@b", "А", "912345678", "женский", "14.06.1904", "1234567")
        assertEquals(
            listOf("Проверьте формат email, например name@example.ru.", "Имя должно содержать не менее двух символов.", "Пароль должен содержать не менее 8 символов."),
            listOf(bad.emailError, bad.nameError, bad.passwordError),
        )
        listOf(bad.phoneError, bad.sexError, bad.birthDateError).forEach { assertTrue(it != null) }
        assertEquals("Используйте только буквы, пробел, дефис или апостроф.", register(name = "Анна2").nameError)
        assertEquals("Имя не должно быть длиннее 160 символов.", register(name = "А".repeat(161)).nameError)
        assertEquals("Пароль не должен быть длиннее 128 символов.", register(password = "x".repeat(129)).passwordError)
        // Today itself, an impossible day, unpadded parts and ISO input all fail with one message;
        // the input serves as the assertion message.
        listOf("15.06.2025", "31.02.2000", "1.3.1990", "1990-05-04").forEach {
            val result = register(birth = it)
            assertEquals(it, "Укажите корректную прошедшую дату в формате дд.мм.гггг.", result.birthDateError)
            assertEquals(false, result.isValid)
        }
        assertEquals("+79123456789", register(phone = "+7 912 345 67 89", birth = "14.06.2025").submission?.phone)
    }

    @Test fun supportAndPasswordReset() {
        // Surrounding blanks are allowed; a 255-character subject and a 3000-character message are
        // the inclusive maxima.
        assertTrue(validateSupportRequest(" a@b.ru ", " ab ", " abcde ", true).isValid)
        assertTrue(validateSupportRequest("a@b.ru", "a".repeat(255), "a".repeat(3000), true).isValid)
        val empty = validateSupportRequest(" ", " ", " ", false)
        assertEquals(
            listOf("Введите email.", "Укажите тему обращения.", "Напишите сообщение.", "Для продолжения примите соглашения и согласия."),
            listOf(empty.emailError, empty.subjectError, empty.messageError, empty.consentError),
        )
        // A space in the email fails the format check; the subject needs 2 characters and the
        // message 5.
        val short = validateSupportRequest("a b@c.ru", "a", "abcd", true)
        assertEquals(
            listOf("Проверьте формат email, например name@example.ru.", "Тема должна содержать не менее 2 символов.", "Сообщение должно содержать не менее 5 символов."),
            listOf(short.emailError, short.subjectError, short.messageError),
        )
        val long = validateSupportRequest("a@b.ru", "a".repeat(256), "a".repeat(3001), true)
        assertEquals(listOf("Тема не должна быть длиннее 255 символов.", "Сообщение не должно быть длиннее 3000 символов."), listOf(long.subjectError, long.messageError))
        assertEquals(false, long.isValid)

        assertTrue(validatePasswordReset("x".repeat(128), "x".repeat(128)).isValid)
        val short8 = validatePasswordReset("1234567", "1234567")
        assertEquals("Пароль должен содержать не менее 8 символов." to null, short8.passwordError to short8.confirmationError)
        val mismatch = validatePasswordReset("x".repeat(129), "12345678")
        // A too-long password and a differing confirmation are reported together.
        assertEquals("Пароль не должен быть длиннее 128 символов." to "Пароли не совпадают.", mismatch.passwordError to mismatch.confirmationError)
        assertEquals(false, validatePasswordReset("12345678", "12345679").isValid)
    }

    @Test fun phoneAndBirthDateTyping() {
        fun phone(text: String, caret: Int = text.length) = formatRuPhoneFieldInput(TextFieldValue(text, TextRange(caret)))
        // Only the ten national digits are kept, so the +7 prefix is dropped.
        assertEquals(TextFieldValue("912", TextRange(3)), phone("+7 912"))
        // Caret 6 sits after 912 in the typed text, so it maps to position 3 among the kept
        // digits.
        assertEquals(TextFieldValue("912345", TextRange(3)), phone("+7 912 345", 6))
        // An 8 in front of ten digits is dropped; with only four digits, the 8 stays.
        assertEquals(TextFieldValue("9123456789", TextRange(10)), phone("89123456789"))
        assertEquals(TextFieldValue("8912", TextRange(4)), phone("8912"))
        assertEquals(TextFieldValue("9123456789", TextRange(10)), phone("912 345-67-89 00"))
        // A 7 typed after the prefix is kept as a digit, and the caret, which was inside the
        // prefix, goes to 0.
        assertEquals(TextFieldValue("7", TextRange(0)), phone("+7 7", 2))

        fun date(text: String, caret: Int = text.length) = formatBirthDateFieldInput(TextFieldValue(text, TextRange(caret)))
        // Dots are inserted after the day and the month; letters are dropped and digits beyond
        // eight are cut.
        assertEquals(TextFieldValue("12.03.1990", TextRange(10)), date("12031990"))
        assertEquals(TextFieldValue("12.03", TextRange(5)), date("1203"))
        assertEquals(TextFieldValue("12", TextRange(2)), date("12a"))
        // Caret 5, after the month, stays at 5 once the missing dot is added after it.
        assertEquals(TextFieldValue("12.03.1990", TextRange(5)), date("12.031990", 5))
        assertEquals(TextFieldValue("12.03.1990", TextRange(10)), date("12.03.19901"))
        assertEquals(TextFieldValue("12.03.1990", TextRange(0)), date("12.03.1990", 0))
    }

    @Test fun chargesConsentAndPinOffer() {
        // The cost counts distinct non-blank codes after trimming: A and B give 2, while an
        // all-blank list still costs 1.
        assertEquals(listOf(1, 2), listOf(reportCreditCost(listOf(" ", "")), reportCreditCost(listOf(" A", "A", "", "B "))))
        assertEquals("", complexReportChargeMessage(1))
        // Russian plural forms: 21 takes отчёт, 2 and 104 take отчёта, and 5, 11 and 14 take
        // отчётов. A cost of 1 gives no message at all.
        mapOf(2 to "2 отчёта", 5 to "5 отчётов", 11 to "11 отчётов", 14 to "14 отчётов", 21 to "21 отчёт", 104 to "104 отчёта").forEach { (n, label) ->
            assertEquals("При создании комплексного лабораторного профиля с основного баланса будет списано $label.", complexReportChargeMessage(n))
        }
        // Missing results are reported alone, without the consent error; with results present,
        // only missing consent is flagged.
        assertEquals(listOf(true to false, false to true, false to false), listOf(false to false, true to false, true to true).map { (results, consent) ->
            validateReportDraft(results, consent).let { it.analysisMissing to it.consentMissing }
        })
        // The offer is made only for email sign-in with the flag set and a saved email that
        // matches after trimming and ignoring case.
        assertTrue(shouldOfferPin(" A@B.ru ", "email", "a@b.ru", true))
        assertEquals(listOf(false, false, false, false), listOf(
            shouldOfferPin("a@b.ru", "phone", "a@b.ru", true), shouldOfferPin("a@b.ru", "email", "a@b.ru", false),
            shouldOfferPin("a@b.ru", "email", null, true), shouldOfferPin("c@b.ru", "email", "a@b.ru", true),
        ))
    }
}
