/*
 * Holds one dated measurement, with the same value, label and range fields as ChartPointValue.
 */
package ru.zalnovel.app.ui

data class DynamicsPoint(
    val date: String,
    val value: Double?,
    val valueLabel: String = "",
    val rangeMin: Double? = null,
    val rangeMax: Double? = null,
    val isRange: Boolean = false,
)
