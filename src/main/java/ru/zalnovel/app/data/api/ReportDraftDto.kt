package ru.zalnovel.app.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Черновик отчёта. */
@Serializable
data class ReportDraftDto(
    @SerialName("user_id") val userId: Long,
    @SerialName("saved_at") val savedAt: Long,
    @SerialName("expires_at") val expiresAt: Long,
    @SerialName("service_code") val serviceCode: String = "",
    val comment: String = "",
    val medications: String = "",
    val diagnoses: String = "",
    @SerialName("pregnancy_status") val pregnancyStatus: String = "",
    @SerialName("pregnancy_trimester") val pregnancyTrimester: String = "",
    @SerialName("input_mode") val inputMode: String = "files",
    @SerialName("context_mode") val contextMode: String = "comment",
    @SerialName("context_expanded") val contextExpanded: Boolean = false,
    val entries: List<ReportDraftEntryDto> = emptyList(),
    @SerialName("parsed_from_files") val parsedFromFiles: Boolean = false,
    @SerialName("recognized_only_rows") val recognizedOnlyRows: Boolean = false,
    @SerialName("qualitative_review_items") val qualitativeReviewItems: Int = 0,
    @SerialName("recognition_status") val recognitionStatus: String = "",
    @SerialName("recognition_started_at") val recognitionStartedAt: Long = 0L,
    @SerialName("recognition_dismissed") val recognitionDismissed: Boolean = false,
    @SerialName("recognition_result") val recognitionResult: ParseFilesResponse? = null,
)
