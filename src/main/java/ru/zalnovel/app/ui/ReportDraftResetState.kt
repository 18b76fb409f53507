/*
 * Describes the values a report draft returns to on reset: only the service code must be supplied,
 * and every other field defaults to an empty, false, zero or null state.
 */
package ru.zalnovel.app.ui

/**
 * Input mode starts as "files" and context mode as "comment"; the pending camera URI stays null
 * until one is set.
 */
data class ReportDraftResetState(
  val serviceCode: String,
  val comment: String = "",
  val medications: String = "",
  val diagnoses: String = "",
  val pregnancyStatus: String = "",
  val pregnancyTrimester: String = "",
  val pregnancyError: Boolean = false,
  val inputMode: String = "files",
  val contextMode: String = "comment",
  val contextExpanded: Boolean = false,
  val fileUris: List<String> = emptyList(),
  val parsedFromFiles: Boolean = false,
  val hasRecognizedOnlyRows: Boolean = false,
  val qualitativeReviewItems: Int = 0,
  val healthConsent: Boolean = false,
  val analysisError: Boolean = false,
  val consentError: Boolean = false,
  val showAttachmentSource: Boolean = false,
  val pendingCameraUri: String? = null,
  val preserveEntriesOnServiceChange: Boolean = false,
)
