package ru.zalnovel.app.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Один интервал нормы. null lower/upper = «бесконечность» в том же направлении. */
@Serializable
data class ReferenceZoneDto(
    @SerialName("zone_code") val zoneCode: String,
    @SerialName("color_code") val colorCode: String,
    @SerialName("lower_bound") val lowerBound: Double? = null,
    @SerialName("upper_bound") val upperBound: Double? = null,
    @SerialName("lower_inclusive") val lowerInclusive: Boolean = true,
    @SerialName("upper_inclusive") val upperInclusive: Boolean = true,
)
