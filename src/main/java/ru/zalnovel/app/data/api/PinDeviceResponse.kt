/*
 * Serializable response holding an email and a credential id, read from the JSON key
 * credential_id.
 */
package ru.zalnovel.app.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PinDeviceResponse(
    val email: String,
    @SerialName("credential_id")
    val credentialId: String,
)
