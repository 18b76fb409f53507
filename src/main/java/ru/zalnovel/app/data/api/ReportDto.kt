package ru.zalnovel.app.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id is required. created_at is ISO date-time text, so reports of one service order by it;
 * result is the report's markdown text and comment the patient's context with the typed values.
 */
@Serializable
data class ReportDto(
    val id: Long,
    @SerialName("service_code") val serviceCode: String = "",
    @SerialName("service_title") val serviceTitle: String = "",
    val status: String = "",
    @SerialName("created_at") val createdAt: String = "",
    val comment: String = "",
    val result: String = "",
    @SerialName("report_number") val reportNumber: Long? = null,
    @SerialName("idempotency_key") val idempotencyKey: String? = null,
)
