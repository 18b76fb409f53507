/*
 * Holds per-field password reset errors; the form is valid only when both are null.
 */
package ru.zalnovel.app.ui

data class PasswordResetValidation(
    val passwordError: String? = null,
    val confirmationError: String? = null
) {
    val isValid: Boolean get() = passwordError == null && confirmationError == null
}
