/*
 * Immutable record of a kind, a Long value, a label and continuation text.
 */
package ru.zalnovel.app

data class ResultMapTeaser(
    val kind: String,
    val value: Long,
    val label: String,
    val continuation: String,
)
