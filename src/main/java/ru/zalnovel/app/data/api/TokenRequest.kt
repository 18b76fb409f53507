/*
 * Serializable model with one token string, which has no default and must be present.
 */
package ru.zalnovel.app.data.api

import kotlinx.serialization.Serializable

@Serializable
data class TokenRequest(val token: String)
