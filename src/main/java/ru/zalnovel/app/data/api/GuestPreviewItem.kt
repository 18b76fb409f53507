/*
 * Holds one preview entry decoded from JSON by kotlinx.serialization, with snake_case keys mapped
 * to property names through SerialName.
 */
package ru.zalnovel.app.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding fails unless code, title_ru and value are present; any other missing key takes its
 * default, so value_type becomes numeric and color unknown, while value always stays text.
 */
@Serializable
data class GuestPreviewItem(
    val code: String,
    @SerialName("title_ru") val title: String,
    val value: String,
    @SerialName("unit_title") val unit: String = "",
    @SerialName("value_type") val valueType: String = "numeric",
    @SerialName("recognized_only") val recognizedOnly: Boolean = false,
    @SerialName("direction_code") val directionCode: String = "",
    @SerialName("direction_title") val directionTitle: String = "",
    val color: String = "unknown",
    @SerialName("state_label") val stateLabel: String = "",
    val reference: String = "",
    @SerialName("reference_context") val referenceContext: String = "",
)
