/*
 * Models a generic server reply in which every field has a default, so missing keys never fail
 * decoding.
 */
package ru.zalnovel.app.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * free_credit_granted stays null when absent, unlike an explicit false.
 */
@Serializable
data class MessageResponse(
    val ok: Boolean = true,
    val message: String = "",
    val email: String? = null,
    @SerialName("free_credit_granted") val freeCreditGranted: Boolean? = null,
)
