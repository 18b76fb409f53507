package ru.zalnovel.app.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id is required; the profile fields fall back to empty values when absent.
 */
@Serializable
data class UserDto(
    val id: Long,
    val email: String = "",
    val name: String = "",
    val phone: String = "",
    val sex: String = "",
    @SerialName("birth_date") val birthDate: String? = null,
    @SerialName("report_credits") val reportCredits: Int = 0,
)
