/*
 * Legend entry for a dynamics chart, pairing a tone with its label.
 */
package ru.zalnovel.app

data class DynamicsChartLegendItem(
    val tone: String,
    val label: String
)
