// Stand-in for com.google.firebase.messaging.FirebaseMessaging (firebase-messaging is not served
// here): hands out this install's push token, kept in memory.
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseMessaging private constructor() {
    /** The install's token; the device stand-in may set a new one before delivering onNewToken. */
    @Volatile
    var installToken: String = "standin-" + UUID.randomUUID().toString().replace("-", "")

    /**
     * Completes at once, unlike Firebase's network fetch.
     */
    val token: Task<String>
        get() = Tasks.forResult(installToken)

    companion object {
        private val instance = FirebaseMessaging()

        @JvmStatic
        fun getInstance(): FirebaseMessaging = instance
    }
}
