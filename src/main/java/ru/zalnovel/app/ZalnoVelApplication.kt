/*
 * Owns the app-wide AppContainer, and at process start sets up Firebase from build config values,
 * then schedules any pending report and recognition status work.
 */
package ru.zalnovel.app

import android.app.Application
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import ru.zalnovel.app.data.AppContainer

class ZalnoVelApplication : Application() {
    /**
     * The container is built on first access, not in onCreate.
     */
    val container: AppContainer by lazy { AppContainer(this) }

    override fun onCreate() {
        super.onCreate()
        initializeFirebase()
        ReportStatusWork.scheduleIfPending(this)
        RecognitionStatusWork.scheduleIfPending(this)
    }

    // Firebase is initialized only when all credentials are configured.
    private fun initializeFirebase() {
        val projectId = BuildConfig.FIREBASE_PROJECT_ID
        val applicationId = BuildConfig.FIREBASE_APP_ID
        val apiKey = BuildConfig.FIREBASE_API_KEY
        val senderId = BuildConfig.FIREBASE_SENDER_ID
        if (projectId.isBlank() || applicationId.isBlank() || apiKey.isBlank() || senderId.isBlank()) return
        // Skipping when an app already exists avoids a second initializeApp for the default name,
        // which would throw IllegalStateException.
        if (FirebaseApp.getApps(this).isNotEmpty()) return
        FirebaseApp.initializeApp(
            this,
            FirebaseOptions.Builder()
                .setProjectId(projectId)
                .setApplicationId(applicationId)
                .setApiKey(apiKey)
                .setGcmSenderId(senderId)
                .build()
        )
    }
}
