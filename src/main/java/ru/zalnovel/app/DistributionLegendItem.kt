/*
 * Legend entry for a distribution, pairing a tone with its label.
 */
package ru.zalnovel.app

data class DistributionLegendItem(
    val tone: String,
    val label: String
)
