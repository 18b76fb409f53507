/*
 * Internal holder for a category's key, label, count and tone text.
 */
package ru.zalnovel.app

internal data class ReportDynamicsMapCategory(
    val key: String,
    val label: String,
    val count: Int,
    val tone: String,
)
