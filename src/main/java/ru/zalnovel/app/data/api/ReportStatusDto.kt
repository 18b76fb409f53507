/*
 * Holds a decoded report-status payload: a required status string, plus an optional request,
 * request list, failures, batch and error.
 */
package ru.zalnovel.app.data.api

import kotlinx.serialization.Serializable

/**
 * Defaults make every field but status optional in the input; absent lists decode as empty, absent
 * objects and error as null.
 */
@Serializable
data class ReportStatusDto(
    val status: String,
    val request: ReportStatusRequestDto? = null,
    val requests: List<ReportStatusRequestDto> = emptyList(),
    val failures: List<ReportStatusFailureDto> = emptyList(),
    val batch: ReportBatchStatusDto? = null,
    val error: String? = null,
)
