package ru.zalnovel.app.ui

/** Точка серии: дата и показатель отчёта. */
data class PendingPoint(
    val date: String,
    val indicator: ReportTextParser.LabIndicator,
)
