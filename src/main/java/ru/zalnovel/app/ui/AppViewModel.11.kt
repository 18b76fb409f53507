package ru.zalnovel.app.ui

import ru.zalnovel.app.data.api.ReferenceZoneDto
import ru.zalnovel.app.data.api.ReportDto
import ru.zalnovel.app.data.auth.StoredReportNotice

/**
 * Returns the first zone in list order whose bounds contain the value, so overlapping zones
 * resolve to the earlier one; a null bound is open, and null is returned when nothing matches.
 */
internal fun referenceZoneForValue(value: Double, zones: List<ReferenceZoneDto>): ReferenceZoneDto? =
    zones.firstOrNull { zone ->
        val afterLowerBound = zone.lowerBound == null ||
            value > zone.lowerBound ||
            (value == zone.lowerBound && zone.lowerInclusive)
        val beforeUpperBound = zone.upperBound == null ||
            value < zone.upperBound ||
            (value == zone.upperBound && zone.upperInclusive)
        afterLowerBound && beforeUpperBound
    }

fun indicatorSeriesKey(name: String, unit: String): String {
    // Names collapse inner whitespace to one space while units drop it entirely, so "Мг / л" and
    // "мг/л" give the same key.
    val normalizedName = name.trim().lowercase().replace('ё', 'е').replace(Regex("\\s+"), " ")
    val normalizedUnit = unit.trim().lowercase().replace('ё', 'е').replace(Regex("\\s+"), "")
    // A NUL separator keeps name and unit apart, so no name/unit split can collide with another.
    return "$normalizedName\u0000$normalizedUnit"
}

fun reportsWithLatest(
    reports: List<ReportDto>,
    completedReport: ReportDto,
): List<ReportDto> = reportsWithLatest(reports, listOf(completedReport))

fun reportsWithLatest(
    reports: List<ReportDto>,
    completedReports: List<ReportDto>,
): List<ReportDto> {
    // Completed reports replace earlier copies with the same id; a null reportNumber sorts as 0,
    // last.
    val completedIds = completedReports.mapTo(LinkedHashSet()) { it.id }
    return (completedReports + reports.filter { report -> report.id !in completedIds })
        .sortedByDescending { it.reportNumber ?: 0L }
}

internal fun StoredReportNotice.toUiNotice(): ReportNotice =
    ReportNotice(
        type, userId, reportId, serviceTitle,
        message, noticeId, reportNumber,
    )
