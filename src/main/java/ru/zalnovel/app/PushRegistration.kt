/*
 * Registers and unregisters this device's Firebase messaging token with the app repository. sync
 * fetches the current token asynchronously and hands it to syncToken, which uploads only when a
 * session exists. unregister suspends until the token is fetched.
 */
package ru.zalnovel.app

import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

object PushRegistration {
    /**
     * SupervisorJob keeps one failed upload from cancelling later launches in this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    fun sync(application: ZalnoVelApplication) {
        if (FirebaseApp.getApps(application).isEmpty()) return
        FirebaseMessaging.getInstance().token.addOnSuccessListener { token -> syncToken(application, token) }
    }

    fun syncToken(application: ZalnoVelApplication, token: String) {
        if (token.isBlank() || !application.container.repository.hasSession()) return
        scope.launch {
            // Upload failures are caught and discarded here.
            runCatching { application.container.repository.registerPushDevice(token) }
        }
    }

    suspend fun unregister(application: ZalnoVelApplication) {
        if (FirebaseApp.getApps(application).isEmpty()) return
        // await throws if the token task fails, and the exception reaches the caller.
        val token = FirebaseMessaging.getInstance().token.await()
        application.container.repository.unregisterPushDevice(token)
    }
}
