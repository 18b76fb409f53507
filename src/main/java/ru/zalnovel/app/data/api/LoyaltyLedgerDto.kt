/*
 * Models the loyalty ledger JSON payload, with snake_case keys mapped to Kotlin properties.
 */
package ru.zalnovel.app.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Both lists default to empty when their keys are missing, but both point counts are required.
 */
@Serializable
data class LoyaltyLedgerDto(
    @SerialName("pulse_points") val pulsePoints: Int,
    @SerialName("consultation_cost") val consultationCost: Int,
    @SerialName("pulse_transactions") val pulseTransactions: List<PulseTransactionDto> = emptyList(),
    val purchases: List<PurchaseDto> = emptyList(),
)
