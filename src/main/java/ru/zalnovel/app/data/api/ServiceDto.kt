package ru.zalnovel.app.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Both fields are required, as in AnalyteDto, whose direction_codes name these codes.
 */
@Serializable
data class ServiceDto(
    val code: String,
    @SerialName("title_ru") val title: String,
)
