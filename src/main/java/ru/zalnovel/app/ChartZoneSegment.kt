/*
 * A reference zone's value range, raw top and bottom, and mutable drawn edges.
 */
package ru.zalnovel.app

import ru.zalnovel.app.data.api.ReferenceZoneDto

private data class ChartZoneSegment(
    val zone: ReferenceZoneDto,
    val lower: Double,
    val upper: Double,
    val rawTop: Float,
    val rawBottom: Float,
    var drawTop: Float,
    var drawBottom: Float
)
