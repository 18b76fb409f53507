package ru.zalnovel.app.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One request of a status answer; only id is required.
 */
@Serializable
data class ReportStatusRequestDto(
    val id: Long,
    @SerialName("service_title") val serviceTitle: String? = null,
    @SerialName("report_number") val reportNumber: Long? = null,
)
