/*
 * Serializable record of six strings and one Boolean; recognizedOnly and directionCode are written
 * under snake_case JSON keys.
 */
package ru.zalnovel.app.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class GuestEntryInput(
    val code: String,
    val title: String,
    val value: String,
    val unit: String,
    val source: String,
    @SerialName("recognized_only") val recognizedOnly: Boolean,
    @SerialName("direction_code") val directionCode: String,
)
