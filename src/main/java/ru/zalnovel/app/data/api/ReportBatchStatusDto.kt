package ru.zalnovel.app.data.api

import kotlinx.serialization.Serializable

/**
 * A batch without an id decodes with null.
 */
@Serializable
data class ReportBatchStatusDto(
    val id: String? = null,
)
