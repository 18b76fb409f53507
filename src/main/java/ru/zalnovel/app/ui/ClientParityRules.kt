/*
 * Holds the client-side form rules: masking of phone and birth-date input, validation of the
 * registration, support and password-reset forms with a Russian error message per field, and
 * display titles for status values. Each masking function strips the input to digits and rebuilds
 * it. The TextFieldValue variants count the digits before the caret so the caret can be placed at
 * the same digit in the rebuilt text. validateRegistration reuses normalizeRuPhone and
 * parseBirthDate, and it builds a submission only when every field error is null.
 */
package ru.zalnovel.app.ui

import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import java.time.DateTimeException
import java.time.LocalDate
import java.time.Period

const val ANALYSIS_RECOGNITION_REVIEW_MESSAGE = "Исправьте неточности и добавьте недостающие показатели."
const val ANALYSIS_RECOGNITION_UNCERTAIN_MESSAGE = "Проверьте названия и значения показателей — некоторые данные могли распознаться неточно."
/**
 * The 25L literal keeps the product a Long, which is 26,214,400 bytes.
 */
const val ANALYSIS_UPLOAD_MAX_BYTES = 25L * 1024 * 1024
const val ANALYSIS_UPLOAD_MAX_BYTES_MESSAGE = "Общий размер файлов не должен превышать 25 МБ."
const val ANALYSIS_UPLOAD_MAX_FILES = 8
const val SUPPORT_UPLOAD_MAX_BYTES = 25L * 1024 * 1024
const val SUPPORT_UPLOAD_MAX_BYTES_MESSAGE = "Общий размер файлов не должен превышать 25 МБ."
const val SUPPORT_UPLOAD_MAX_FILES = 5

/**
 * Returns the uncertain-data message when any row was only recognized or at least one qualitative
 * item needs review. Otherwise it returns the general review message.
 */
fun analysisRecognitionReviewMessage(
    hasRecognizedOnlyRows: Boolean,
    qualitativeReviewItems: Int,
): String = if (hasRecognizedOnlyRows || qualitativeReviewItems > 0) {
    ANALYSIS_RECOGNITION_UNCERTAIN_MESSAGE
} else {
    ANALYSIS_RECOGNITION_REVIEW_MESSAGE
}

/**
 * The name must start with a Latin or Cyrillic letter, followed by letters, whitespace, straight
 * or typographic apostrophes, or hyphens. Length is checked separately.
 */
private val registrationNamePattern = Regex("^[A-Za-zА-Яа-яЁё][A-Za-zА-Яа-яЁё\\s'’\\-]*$")
/**
 * Requires exactly one @ and no whitespace. The domain must contain a dot that is neither its
 * first nor its last character.
 */
private val registrationEmailPattern = Regex("^[^\\s@]+@[^\\s@]+\\.[^\\s@]+$")

/**
 * Example: "8 (912) 345-67-89" gives the digits 89123456789. That is 11 digits starting with 8, so
 * the first digit is dropped, leaving 9123456789, and the result is "+79123456789". Any other
 * count of remaining digits returns null.
 */
fun normalizeRuPhone(value: String): String? {
    val digits = value.filter { it.isDigit() }.let { raw ->
        if (raw.length == 11 && (raw.startsWith('7') || raw.startsWith('8'))) raw.drop(1) else raw
    }
    return digits.takeIf { it.length == 10 }?.let { "+7$it" }
}

/**
 * Returns at most 10 bare digits with no prefix. A leading 7 is also dropped when the text starts
 * with "+7", even before 11 digits exist, so "+7 912" becomes "912".
 */
fun formatRuPhoneInput(value: String): String {
    val digits = value.filter { it.isDigit() }
    val dropCountry = (value.trimStart().startsWith("+7") && digits.startsWith('7')) ||
        (digits.length == 11 && (digits.startsWith('7') || digits.startsWith('8')))
    return (if (dropCountry) digits.drop(1) else digits).take(10)
}

/**
 * Builds dd.mm.yyyy progressively. For example, "0102199" becomes "01.02.199", and digits past the
 * eighth are discarded.
 */
fun formatBirthDateInput(value: String): String {
    val digits = value.filter { it.isDigit() }.take(8)
    return buildList {
        if (digits.isNotEmpty()) add(digits.take(2))
        if (digits.length > 2) add(digits.substring(2, minOf(4, digits.length)))
        if (digits.length > 4) add(digits.substring(4))
    }.joinToString(".")
}

// Position right after the digitCount-th digit of value, or its end if there are fewer digits.
private fun caretAfterDigits(value: String, digitCount: Int): Int {
    if (digitCount <= 0) return 0
    var seen = 0
    value.forEachIndexed { index, char ->
        if (char.isDigit() && ++seen == digitCount) return index + 1
    }
    return value.length
}

/**
 * The output is digits only, so the number of digits before the old caret is the new caret index,
 * less one when the country digit is removed. Example: "+7 912" with the caret at 6 has 4 digits
 * before it, which gives 3, and the result is "912" with the caret at 3.
 */
fun formatRuPhoneFieldInput(value: TextFieldValue): TextFieldValue {
    val rawDigits = value.text.filter(Char::isDigit)
    val removedPrefixDigit = (value.text.trimStart().startsWith("+7") && rawDigits.startsWith('7')) ||
        (rawDigits.length == 11 && (rawDigits.startsWith('7') || rawDigits.startsWith('8')))
    val oldCaret = value.selection.end.coerceIn(0, value.text.length)
    val before = value.text.take(oldCaret).count(Char::isDigit)
    val digitCount = if (removedPrefixDigit) (before - 1).coerceAtLeast(0) else before
    val normalized = formatRuPhoneInput(value.text)
    return TextFieldValue(normalized, TextRange(digitCount.coerceIn(0, normalized.length)))
}

/**
 * The caret stays after the same digit it followed, so the dots inserted by the formatting do not
 * shift it. For example, "0102" with the caret at 4 becomes "01.02" with the caret at 5.
 */
fun formatBirthDateFieldInput(value: TextFieldValue): TextFieldValue {
    val oldCaret = value.selection.end.coerceIn(0, value.text.length)
    val digitCount = value.text.take(oldCaret).count(Char::isDigit)
    val normalized = formatBirthDateInput(value.text)
    val caret = caretAfterDigits(normalized, digitCount)
    return TextFieldValue(normalized, TextRange(caret))
}

/**
 * LocalDate.of throws for impossible dates such as 31.02.2000, which yields null. The date must
 * also be strictly before today and at most 120 full years back.
 */
private fun parseBirthDate(value: String, today: LocalDate): LocalDate? {
    val match = Regex("^(\\d{2})\\.(\\d{2})\\.(\\d{4})$").matchEntire(value) ?: return null
    val date = try {
        LocalDate.of(match.groupValues[3].toInt(), match.groupValues[2].toInt(), match.groupValues[1].toInt())
    } catch (_: DateTimeException) {
        return null
    }
    return date.takeIf { it.isBefore(today) && Period.between(it, today).years <= 120 }
}

/**
 * Every field is checked independently, so the form can show all errors at once. On success, the
 * email and name are trimmed, the phone becomes +7XXXXXXXXXX, and the birth date is sent as ISO
 * yyyy-MM-dd. The sex and password are passed unchanged. The today parameter can be fixed to make
 * the date checks deterministic.
 */
fun validateRegistration(
    email: String,
    name: String,
    phone: String,
    sex: String,
    birthDate: String,
    password: String,
    today: LocalDate = LocalDate.now(),
): RegistrationValidation {
    val cleanEmail = email.trim()
    val cleanName = name.trim()
    val normalizedPhone = normalizeRuPhone(phone)
    val parsedBirthDate = parseBirthDate(birthDate.trim(), today)
    val emailError = when {
        cleanEmail.isEmpty() -> "Введите email."
        !registrationEmailPattern.matches(cleanEmail) -> "Проверьте формат email, например name@example.ru."
        else -> null
    }
    val nameError = when {
        cleanName.isEmpty() -> "Введите имя."
        // This check comes before the pattern check, so a one-character name gets the length
        // message even if it contains invalid characters.
        cleanName.length < 2 -> "Имя должно содержать не менее двух символов."
        !registrationNamePattern.matches(cleanName) -> "Используйте только буквы, пробел, дефис или апостроф."
        cleanName.length > 160 -> "Имя не должно быть длиннее 160 символов."
        else -> null
    }
    val phoneError = if (normalizedPhone == null) "Введите российский номер полностью: 10 цифр после +7." else null
    val sexError = if (sex in setOf("Женский", "Мужской")) null else "Выберите пол."
    val birthDateError = when {
        // Only blank raw input gets the prompt to enter a date. Any other text that fails to parse
        // gets the format message.
        birthDate.isBlank() -> "Введите дату рождения."
        parsedBirthDate == null -> "Укажите корректную прошедшую дату в формате дд.мм.гггг."
        else -> null
    }
    val passwordError = when {
        password.isEmpty() -> "Введите пароль."
        // The password is not trimmed, and its length counts UTF-16 chars.
        password.length < 8 -> "Пароль должен содержать не менее 8 символов."
        password.length > 128 -> "Пароль не должен быть длиннее 128 символов."
        else -> null
    }
    if (listOf(emailError, nameError, phoneError, sexError, birthDateError, passwordError).any { it != null }) {
        return RegistrationValidation(emailError, nameError, phoneError, sexError, birthDateError, passwordError)
    }
    val submission = RegistrationSubmission(
        cleanEmail,
        cleanName,
        requireNotNull(normalizedPhone),
        sex,
        requireNotNull(parsedBirthDate).toString(),
        password,
    )
    return RegistrationValidation(submission = submission)
}

/**
 * Always returns the four results in the order email, subject, message, consent. It builds no
 * submission, so the caller must send the raw fields itself.
 */
fun validateSupportRequest(
    email: String,
    subject: String,
    message: String,
    consent: Boolean,
): SupportValidation {
    val cleanEmail = email.trim()
    val cleanSubject = subject.trim()
    val cleanMessage = message.trim()
    return SupportValidation(
        when {
            cleanEmail.isEmpty() -> "Введите email."
            !registrationEmailPattern.matches(cleanEmail) -> "Проверьте формат email, например name@example.ru."
            else -> null
        },
        when {
            cleanSubject.isEmpty() -> "Укажите тему обращения."
            cleanSubject.length < 2 -> "Тема должна содержать не менее 2 символов."
            cleanSubject.length > 255 -> "Тема не должна быть длиннее 255 символов."
            else -> null
        },
        when {
            cleanMessage.isEmpty() -> "Напишите сообщение."
            cleanMessage.length < 5 -> "Сообщение должно содержать не менее 5 символов."
            cleanMessage.length > 3000 -> "Сообщение не должно быть длиннее 3000 символов."
            else -> null
        },
        if (consent) null else "Для продолжения примите соглашения и согласия.",
    )
}

/**
 * An empty password receives the minimum-length message. The mismatch check runs regardless of the
 * length result.
 */
fun validatePasswordReset(password: String, confirmation: String): PasswordResetValidation =
    PasswordResetValidation(
        when {
            password.length < 8 -> "Пароль должен содержать не менее 8 символов."
            password.length > 128 -> "Пароль не должен быть длиннее 128 символов."
            else -> null
        },
        if (password == confirmation) null else "Пароли не совпадают.",
    )

fun notificationStatusTitle(enabled: Boolean): String = if (enabled) {
    "Включены"
} else {
    "Выключены"
}

/**
 * Unknown non-blank codes are shown as they are, while null or blank values fall back to a
 * placeholder.
 */
fun purchaseStatusTitle(value: String?): String = when (value) {
    "pending" -> "Ожидает оплаты"
    "succeeded" -> "Оплачено"
    "canceled" -> "Отменено"
    else -> value?.takeIf { it.isNotBlank() } ?: "Статус не указан"
}
