package ru.zalnovel.app.data.api

import kotlinx.serialization.Serializable

/**
 * Both fields default to "", so a sparse warning still decodes.
 */
@Serializable
data class GuestWarningDto(
    val code: String = "",
    val message: String = "",
)
