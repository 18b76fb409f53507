/*
 * Holds per-field registration error texts and an optional submission, whose presence alone marks
 * the form valid.
 */
package ru.zalnovel.app.ui

data class RegistrationValidation(
  val emailError: String? = null,
  val nameError: String? = null,
  val phoneError: String? = null,
  val sexError: String? = null,
  val birthDateError: String? = null,
  val passwordError: String? = null,
  val submission: RegistrationSubmission? = null,
) {
  val isValid: Boolean get() = submission != null
}
