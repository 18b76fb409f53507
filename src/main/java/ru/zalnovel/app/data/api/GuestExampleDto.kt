/*
 * Serializable guest example; any field absent from decoded input takes the default shown.
 */
package ru.zalnovel.app.data.api

import kotlinx.serialization.Serializable

@Serializable
data class GuestExampleDto(
    val id: String = "comparison",
    val title: String = "Что происходит внутри",
    val text: String = "",
)
