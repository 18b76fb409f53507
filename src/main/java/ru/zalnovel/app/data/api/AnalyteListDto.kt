/*
 * Wraps a list of analytes for kotlinx.serialization decoding.
 */
package ru.zalnovel.app.data.api

import kotlinx.serialization.Serializable

/**
 * A missing "items" field decodes to an empty list.
 */
@Serializable
data class AnalyteListDto(
    val items: List<AnalyteDto> = emptyList(),
)
