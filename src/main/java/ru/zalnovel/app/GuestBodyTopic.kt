/*
 * Serializable topic: intro text plus its list of GuestBodyFactor entries.
 */
package ru.zalnovel.app

import kotlinx.serialization.Serializable

@Serializable
data class GuestBodyTopic(
    val intro: String,
    val factors: List<GuestBodyFactor>,
)
