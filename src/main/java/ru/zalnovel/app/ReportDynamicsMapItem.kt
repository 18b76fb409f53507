package ru.zalnovel.app

/**
 * Map item text; state is nullable, so items may carry no state.
 */
private data class ReportDynamicsMapItem(
    val text: String,
    val state: ReportDynamicsMapState?,
)
