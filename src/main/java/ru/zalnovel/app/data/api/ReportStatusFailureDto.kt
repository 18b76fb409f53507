/*
 * Holds one failure entry decoded from JSON, mapping snake_case keys onto Kotlin properties.
 */
package ru.zalnovel.app.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Absent keys decode to defaults: null id and error, empty code and title, and position 1.
 */
@Serializable
data class ReportStatusFailureDto(
    val id: Long? = null,
    @SerialName("service_code") val serviceCode: String = "",
    @SerialName("service_title") val serviceTitle: String = "",
    @SerialName("batch_position") val batchPosition: Int = 1,
    val error: String? = null,
)
