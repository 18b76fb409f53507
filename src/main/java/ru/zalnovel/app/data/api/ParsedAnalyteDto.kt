/*
 * Holds one analyte entry decoded from JSON by kotlinx.serialization, with snake_case keys mapped
 * onto Kotlin properties.
 */
package ru.zalnovel.app.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Only code and value have no default, so JSON without either fails to decode. Value stays a raw
 * JsonElement of any JSON kind, and a missing value_type becomes "numeric".
 */
@Serializable
data class ParsedAnalyteDto(
    val code: String,
    @SerialName("title_ru") val title: String = "",
    val value: JsonElement,
    @SerialName("unit_title") val unitTitle: String = "",
    @SerialName("value_type") val valueType: String = "numeric",
    @SerialName("recognized_only") val recognizedOnly: Boolean = false,
    @SerialName("supports_range") val supportsRange: Boolean = false,
    @SerialName("direction_code") val directionCode: String = "",
    @SerialName("direction_title") val directionTitle: String = "",
)
