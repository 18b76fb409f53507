package ru.zalnovel.app.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Push-токен устройства. */
@Serializable
data class PushDeviceRequest(
    @SerialName("installation_id") val installationId: String,
)
