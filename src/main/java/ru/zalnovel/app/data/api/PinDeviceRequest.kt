/*
 * Serializable request body pairing a PIN with an optional replace_credential_id, which defaults
 * to null.
 */
package ru.zalnovel.app.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PinDeviceRequest(
    val pin: String,
    @SerialName("replace_credential_id")
    val replaceCredentialId: String? = null,
)
