/*
 * Two legend kinds for report charts: Dynamics and Distribution.
 */
package ru.zalnovel.app

enum class ReportChartLegendKind {
    Dynamics,
    Distribution
}
