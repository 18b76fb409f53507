/*
 * Decodes one qualitative value from snake_case JSON keys, pairing its text forms with a numeric
 * value, zone code and color code.
 */
package ru.zalnovel.app.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every key is required, because no property has a default value.
 */
@Serializable
data class QualitativeValueMapDto(
    @SerialName("value_text") val valueText: String,
    @SerialName("canonical_value") val canonicalValue: String,
    @SerialName("value_key") val valueKey: String,
    @SerialName("numeric_value") val numericValue: Double,
    @SerialName("zone_code") val zoneCode: String,
    @SerialName("color_code") val colorCode: String,
)
