/*
 * Holds the display strings for one pricing plan, all already formatted.
 */
package ru.zalnovel.app

private data class PricingPlanUi(
    val title: String,
    val price: String,
    val unitPrice: String,
    val description: String,
    val benefit: String,
)
