/*
 * Groups a named measurement's unit, reference zones and dated points into one series.
 */
package ru.zalnovel.app.ui

import ru.zalnovel.app.data.api.ReferenceZoneDto

data class DynamicsSeries(
    val name: String,
    val unit: String,
    val zones: List<ReferenceZoneDto>,
    val points: List<DynamicsPoint>,
)
