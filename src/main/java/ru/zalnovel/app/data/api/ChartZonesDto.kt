package ru.zalnovel.app.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// Зоны нормы для графика
@Serializable
data class ChartZonesDto(
    val zones: List<ReferenceZoneDto> = emptyList(),
    val unit: String = "",
    @SerialName("source_unit")
    val sourceUnit: String = "",
    @SerialName("value_type")
    val valueType: String = "numeric",
    @SerialName("value_map")
    val valueMap: List<QualitativeValueMapDto> = emptyList()
)
