package ru.zalnovel.app.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * expires_at is ISO-8601 date-time text with an offset, e.g. "2025-01-31T12:00:00Z".
 */
@Serializable
data class GuestSessionDto(
    val token: String,
    @SerialName("expires_at") val expiresAt: String,
)
