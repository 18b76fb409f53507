package ru.zalnovel.app.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * birth_date is ISO (yyyy-mm-dd); pregnancy_trimester is null unless pregnancy_status is "yes".
 */
@Serializable
data class GuestPreviewRequest(
    val entries: List<GuestEntryInput>,
    @SerialName("birth_date") val birthDate: String,
    val sex: String,
    @SerialName("pregnancy_status") val pregnancyStatus: String,
    @SerialName("pregnancy_trimester") val pregnancyTrimester: Int?,
    @SerialName("health_data_consent") val consent: Boolean,
)
