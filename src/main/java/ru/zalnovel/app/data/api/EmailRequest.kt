/*
 * Serializable payload holding one email string, encoded by kotlinx.serialization.
 */
package ru.zalnovel.app.data.api

import kotlinx.serialization.Serializable

@Serializable
data class EmailRequest(
    val email: String,
)
