/*
 * Serializable guest insight pairing a numeric value with its label and description; absent fields
 * decode to the defaults.
 */
package ru.zalnovel.app.data.api

import kotlinx.serialization.Serializable

@Serializable
data class GuestInsightDto(
    val kind: String = "report_sections",
    val value: Int = 6,
    val label: String = "разделов в полном отчёте",
    val description: String = "От объяснения результатов до следующих шагов.",
)
