/*
 * Orders reports oldest first by their createdAt value.
 */
package ru.zalnovel.app.ui

import java.util.Comparator

import kotlin.comparisons.compareValues

import ru.zalnovel.app.data.api.ReportDto

/** Компаратор по возрастанию `createdAt`. */
class ReportCreatedAtComparator : Comparator<ReportDto> {
    /**
     * Equal timestamps give 0, so a stable sort keeps their prior order.
     */
    override fun compare(a: ReportDto, b: ReportDto): Int =
        compareValues(a.createdAt, b.createdAt)
}
