/*
 * Immutable record pairing a text label with an integer value.
 */
package ru.zalnovel.app

data class TemperamentAxis(
    val label: String,
    val value: Int,
)
