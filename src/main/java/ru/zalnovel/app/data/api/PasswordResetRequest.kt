/*
 * Serializable body that pairs a reset token with the new password.
 */
package ru.zalnovel.app.data.api

import kotlinx.serialization.Serializable

@Serializable
data class PasswordResetRequest(
    val token: String,
    val password: String,
)
