package ru.zalnovel.app.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default; a missing status stays null and is shown as "Статус не указан".
 */
@Serializable
data class PurchaseDto(
    val id: Long = 0,
    val title: String = "",
    val status: String? = null,
    @SerialName("created_at") val createdAt: String = "",
)
