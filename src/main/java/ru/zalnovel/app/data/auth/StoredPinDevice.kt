/*
 * Pairs the decrypted email and credential id returned by SecureSessionStore.pinDevice.
 */
package ru.zalnovel.app.data.auth

data class StoredPinDevice(
    val email: String,
    val credentialId: String,
)
