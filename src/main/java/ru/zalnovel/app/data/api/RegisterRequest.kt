/*
 * Holds the fields of a registration request for kotlinx.serialization to encode as one keyed
 * object.
 */
package ru.zalnovel.app.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Two properties are written under snake_case keys, and the other keys keep their property names.
 */
@Serializable
data class RegisterRequest(
    val email: String,
    val name: String,
    val phone: String,
    val sex: String,

    @SerialName("birth_date")
    val birthDate: String,

    val password: String,

    @SerialName("legal_accepted")
    val legalAccepted: Boolean
)
