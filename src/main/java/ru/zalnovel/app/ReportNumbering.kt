/*
 * Builds titles and PDF names, adding the number only when positive; otherwise the plain form.
 */
package ru.zalnovel.app

fun personalReportTitle(number: Long?, title: String = "Отчёт"): String =
    number?.takeIf { it > 0L }?.let { "$title №$it" } ?: title

fun personalReportFilename(number: Long?): String =
    number?.takeIf { it > 0L }?.let { "moi-puls-report-$it.pdf" } ?: "moi-puls-report.pdf"
