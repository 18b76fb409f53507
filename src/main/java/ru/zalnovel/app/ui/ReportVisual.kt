/*
 * Holds a report's indicators and dynamics series; both default to empty lists.
 */
package ru.zalnovel.app.ui

data class ReportVisual(
    val indicators: List<VisualIndicator> = emptyList(),
    val dynamics: List<DynamicsSeries> = emptyList(),
)
