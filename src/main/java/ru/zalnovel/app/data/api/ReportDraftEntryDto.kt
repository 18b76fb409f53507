/*
 * Holds one report-draft entry as decoded from JSON with kotlinx.serialization, mapping snake_case
 * keys such as title_ru and value_type to the Kotlin property names.
 */
package ru.zalnovel.app.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only code, title and value lack defaults, so decoding fails if any of them is absent; any other
 * missing key takes its default, for example valueType "numeric" and source "manual".
 */
@Serializable
data class ReportDraftEntryDto(
    val code: String,
    @SerialName("title_ru") val title: String,
    @SerialName("short_title_ru") val shortTitle: String = "",
    @SerialName("unit_title") val unit: String = "",
    val value: String,
    @SerialName("value_type") val valueType: String = "numeric",
    @SerialName("input_hint_ru") val inputHint: String = "",
    @SerialName("allowed_values") val allowedValues: List<String> = emptyList(),
    @SerialName("supports_range") val supportsRange: Boolean = false,
    val source: String = "manual",
    @SerialName("recognized_only") val recognizedOnly: Boolean = false,
    @SerialName("direction_code") val directionCode: String = "",
    @SerialName("direction_title") val directionTitle: String = "",
)
