package ru.zalnovel.app.data.api

import kotlinx.serialization.Serializable

// Запрос на удаление аккаунта
@Serializable
data class DeleteAccountRequest(val password: String)
