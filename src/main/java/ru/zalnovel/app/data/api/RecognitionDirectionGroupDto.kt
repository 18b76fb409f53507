/*
 * Decodes one recognition direction group from snake_case JSON, where only service_code must be
 * present.
 */
package ru.zalnovel.app.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A missing title decodes as an empty string, and a missing count decodes as zero.
 */
@Serializable
data class RecognitionDirectionGroupDto(
    @SerialName("service_code") val serviceCode: String,
    @SerialName("service_title") val serviceTitle: String = "",
    @SerialName("item_count") val itemCount: Int = 0,
)
