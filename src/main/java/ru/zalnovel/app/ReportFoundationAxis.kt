/*
 * Immutable value of key, label, Int value, level and detail; equality compares all five.
 */
package ru.zalnovel.app

data class ReportFoundationAxis(
    val key: String,
    val label: String,
    val value: Int,
    val level: String,
    val detail: String
)
