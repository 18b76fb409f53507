/*
 * Bundles the registration form fields as plain strings for one submission.
 */
package ru.zalnovel.app.ui

data class RegistrationSubmission(
    val email: String,
    val name: String,
    val phone: String,
    val sex: String,
    val birthDateIso: String,
    val password: String
)
