/*
 * Wraps a JSON report list; a missing items key decodes as an empty list.
 */
package ru.zalnovel.app.data.api

import kotlinx.serialization.Serializable

@Serializable
data class ReportListDto(
    val items: List<ReportDto> = emptyList(),
)
