/*
 * Holds the guest preview payload decoded with kotlinx.serialization: a summary, named counts, an
 * assessed count, items and direction groups, plus optional warnings, locked sections, insight and
 * example.
 */
package ru.zalnovel.app.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding needs the first five fields in the input; the last four fall back to their defaults
 * when absent, and the snake_case keys map through SerialName.
 */
@Serializable
data class GuestPreviewDto(
    val summary: String,
    val counts: Map<String, Int>,
    @SerialName("assessed_count") val assessedCount: Int,
    val items: List<GuestPreviewItem>,
    @SerialName("direction_groups") val directionGroups: List<RecognitionDirectionGroupDto>,
    val warnings: List<GuestWarningDto> = emptyList(),
    @SerialName("locked_sections") val lockedSections: List<String> = emptyList(),
    val insight: GuestInsightDto = GuestInsightDto(),
    val example: GuestExampleDto = GuestExampleDto(),
)
