/*
 * Maps one analyte's serialized record onto Kotlin properties, translating snake_case keys, some
 * with a Russian-language suffix, to camelCase names.
 */
package ru.zalnovel.app.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only code and title_ru are required; any other missing key takes its default, so an analyte
 * without value_type decodes as numeric with empty allowed values.
 */
@Serializable
data class AnalyteDto(
    val code: String,
    @SerialName("title_ru") val title: String,
    @SerialName("short_title_ru") val shortTitle: String = "",
    @SerialName("unit_title") val unitTitle: String = "",
    @SerialName("value_type") val valueType: String = "numeric",
    @SerialName("allowed_values") val allowedValues: List<String> = emptyList(),
    @SerialName("input_hint_ru") val inputHint: String = "",
    @SerialName("display_order") val displayOrder: Int = 0,
    @SerialName("supports_range") val supportsRange: Boolean = false,
    @SerialName("direction_codes") val directionCodes: List<String> = emptyList(),
)
