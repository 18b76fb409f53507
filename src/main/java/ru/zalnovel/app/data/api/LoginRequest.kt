package ru.zalnovel.app.data.api

import kotlinx.serialization.Serializable

/**
 * The identifier is an email or a Russian phone number, sent as typed after trimming.
 */
@Serializable
data class LoginRequest(
    val identifier: String,
    val password: String,
)
