/*
 * A point's lower and upper values, their screen offsets, and source index.
 */
package ru.zalnovel.app

import androidx.compose.ui.geometry.Offset

private data class ChartDrawPoint(
    val sourceIndex: Int,
    val lowerValue: Double,
    val upperValue: Double,
    val lower: Offset,
    val upper: Offset,
    val isRange: Boolean
)
