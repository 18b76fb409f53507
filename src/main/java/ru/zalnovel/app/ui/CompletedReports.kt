/*
 * Fetches each summary's full report concurrently, returning results in input order.
 */
package ru.zalnovel.app.ui

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

import ru.zalnovel.app.data.api.ReportDto
import ru.zalnovel.app.data.api.ReportStatusRequestDto

internal suspend fun AppViewModel.completedReports(
    summaries: List<ReportStatusRequestDto>,
): List<ReportDto> = coroutineScope {
    // A failing fetch cancels the rest and rethrows; empty input gives an empty list.
    summaries
        .map { summary ->
            async {
                fetchSummaryReport(summary)
            }
        }
        .awaitAll()
}
