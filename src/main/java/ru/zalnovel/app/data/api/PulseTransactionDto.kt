package ru.zalnovel.app.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so a sparse transaction still decodes; amount is signed points.
 */
@Serializable
data class PulseTransactionDto(
    val id: Long = 0,
    val amount: Int = 0,
    val description: String = "",
    @SerialName("created_at") val createdAt: String = "",
)
