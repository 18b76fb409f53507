/*
 * Internal pairing of text with an optional map state, which may be null.
 */
package ru.zalnovel.app

internal data class ReportDynamicsMapItem(
    val text: String,
    val state: ReportDynamicsMapState?,
)
