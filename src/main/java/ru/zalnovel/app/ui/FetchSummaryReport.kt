/*
 * Fetches one report by the summary's id through the view model's repository.
 */
package ru.zalnovel.app.ui

import ru.zalnovel.app.data.api.ReportDto
import ru.zalnovel.app.data.api.ReportStatusRequestDto

internal suspend fun AppViewModel.fetchSummaryReport(summary: ReportStatusRequestDto): ReportDto {
    return repository.report(summary.id)
}
