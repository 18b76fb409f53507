/*
 * Holds one analyte value together with its display titles, unit, input rules and origin, with
 * "manual" as the default source.
 */
package ru.zalnovel.app

internal data class ManualAnalyteEntry(
    val code: String,
    val title: String,
    val shortTitle: String,
    val unit: String,
    val value: String,
    val valueType: String,
    val inputHint: String,
    val allowedValues: List<String>,
    val supportsRange: Boolean = false,
    val source: String = "manual",
    val recognizedOnly: Boolean = false,
    val directionCode: String = "",
    val directionTitle: String = ""
)
