package ru.zalnovel.app.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Изменение профиля: дата рождения в формате ISO (yyyy-mm-dd). */
@Serializable
data class ProfileUpdateRequest(
    @SerialName("birth_date") val birthDate: String?,
)
