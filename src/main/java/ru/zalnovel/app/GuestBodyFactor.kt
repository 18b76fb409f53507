/*
 * A serializable pair of title and text strings, both required when decoding since neither has a
 * default.
 */
package ru.zalnovel.app

import kotlinx.serialization.Serializable

@Serializable
data class GuestBodyFactor(
    val title: String,
    val text: String
)
