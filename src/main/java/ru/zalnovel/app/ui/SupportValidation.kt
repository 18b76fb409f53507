/*
 * Holds an error text for each support form field: email, subject, message and consent; null means
 * the field passed.
 */
package ru.zalnovel.app.ui

data class SupportValidation(
    val emailError: String? = null,
    val subjectError: String? = null,
    val messageError: String? = null,
    val consentError: String? = null,
) {
    /**
     * True only when all four errors are null, so any one message makes the whole form invalid.
     */
    val isValid: Boolean get() = listOf(emailError, subjectError, messageError, consentError).all { it == null }
}
