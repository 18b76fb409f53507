/*
 * Records which required parts of a report draft are missing; the draft is valid only when neither
 * is.
 */
package ru.zalnovel.app.ui

data class ReportDraftValidation(
  val analysisMissing: Boolean,
  val consentMissing: Boolean,
) {
  val isValid: Boolean get() = !analysisMissing && !consentMissing
}
