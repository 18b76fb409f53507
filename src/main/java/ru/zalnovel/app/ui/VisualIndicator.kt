package ru.zalnovel.app.ui

import ru.zalnovel.app.data.api.ReferenceZoneDto

/**
 * Данные для визуального отображения показателя:
 * значение [value], набор зон [zones], подпись значения [valueLabel] и тип шкалы [qualitativeScale].
 */
data class VisualIndicator(
    val name: String,
    val value: Double?,
    val unit: String,
    val zones: List<ReferenceZoneDto>,
    val color: String?,
    val valueLabel: String = "",
    val qualitativeScale: Boolean = false,
    val rangeMin: Double? = null,
    val rangeMax: Double? = null,
    val isRange: Boolean = false,
)
