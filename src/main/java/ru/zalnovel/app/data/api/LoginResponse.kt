package ru.zalnovel.app.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Both fields are required; a response without a token or user fails to decode.
 */
@Serializable
data class LoginResponse(
    @SerialName("access_token") val accessToken: String,
    val user: UserDto,
)
