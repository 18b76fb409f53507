/*
 * Serializable payload of an event name, a source and a Boolean flag whose JSON key is
 * analytics_consent, not consent.
 */
package ru.zalnovel.app.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class GuestEventRequest(
    val event: String,
    val source: String,
    @SerialName("analytics_consent") val consent: Boolean,
)
