/*
 * Private immutable holder pairing a ReportDynamicsMapItem list with a ReportDynamicsMapCategory
 * list.
 */
package ru.zalnovel.app

private data class ReportDynamicsMapModel(
    val items: List<ReportDynamicsMapItem>,
    val categories: List<ReportDynamicsMapCategory>
)
