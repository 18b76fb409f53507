package ru.zalnovel.app.ui

/** Результат привязки аккаунта. */
data class AccountLinkOutcome(val key: String, val message: String, val failed: Boolean)
