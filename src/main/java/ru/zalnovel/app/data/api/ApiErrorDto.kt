package ru.zalnovel.app.data.api

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/** Ошибки API: `{"detail": ...}`. */
@Serializable
data class ApiErrorDto(
    val detail: JsonElement? = null,
)
