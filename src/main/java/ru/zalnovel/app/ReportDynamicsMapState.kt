/*
 * Internal immutable value of key, label and tone; data-class equality compares all three.
 */
package ru.zalnovel.app

internal data class ReportDynamicsMapState(
    val key: String,
    val label: String,
    val tone: String
)
