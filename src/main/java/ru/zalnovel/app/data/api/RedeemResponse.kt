/*
 * Holds the decoded JSON reply to a redeem request.
 */
package ru.zalnovel.app.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * All three keys are required because none has a default.
 */
@Serializable
data class RedeemResponse(
    val status: String,
    @SerialName("credits_added") val creditsAdded: Int,
    @SerialName("pulse_points") val pulsePoints: Int,
)
