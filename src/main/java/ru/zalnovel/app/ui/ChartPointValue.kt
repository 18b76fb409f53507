/*
 * Holds one chart value, with an optional label and a min–max range flagged by isRange.
 */
package ru.zalnovel.app.ui

internal data class ChartPointValue(
    val value: Double?,
    val valueLabel: String = "",
    val rangeMin: Double? = null,
    val rangeMax: Double? = null,
    val isRange: Boolean = false,
)
