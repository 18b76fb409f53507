/*
 * Serializable request body sending an email, a credential_id and a PIN: the two fields
 * PinDeviceResponse carries, plus the PIN.
 */
package ru.zalnovel.app.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PinLoginRequest(
    val email: String,
    @SerialName("credential_id")
    val credentialId: String,
    val pin: String,
)
