/*
 * Holds one server reply about a file-parsing job, decoded by kotlinx.serialization: the job id
 * and status, an error or message, the parsed items with their review counts and direction groups,
 * and the report charge details. Snake_case JSON keys map to the camelCase fields through
 * SerialName.
 */
package ru.zalnovel.app.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so a reply that lacks a key still decodes: absent counts read as 0,
 * flags as false, pollAfterMs as 1000 and reportCreditCost as 1.
 */
@Serializable
data class ParseFilesResponse(
    val id: String = "",
    val status: String = "",
    val error: String = "",
    // Минимальная пауза до следующего опроса статуса.
    @SerialName("poll_after_ms") val pollAfterMs: Long = 1000L,
    val items: List<ParsedAnalyteDto> = emptyList(),
    val message: String = "",
    @SerialName("service_code") val serviceCode: String = "",
    @SerialName("service_title") val serviceTitle: String = "",
    @SerialName("service_changed") val serviceChanged: Boolean = false,
    val rotations: List<Int> = emptyList(),
    @SerialName("catalog_items") val catalogItems: Int = 0,
    @SerialName("recognized_only_items") val recognizedOnlyItems: Int = 0,
    @SerialName("qualitative_review_items") val qualitativeReviewItems: Int = 0,
    @SerialName("needs_review") val needsReview: Boolean = false,
    @SerialName("direction_groups") val directionGroups: List<RecognitionDirectionGroupDto> = emptyList(),
    @SerialName("report_credit_cost") val reportCreditCost: Int = 1,
    @SerialName("report_charge_message") val reportChargeMessage: String = "",
)
