/*
 * Posts a one-time "report ready" notification per report that opens MainActivity with the report
 * id, and reports whether such notifications can reach the user. showReady skips ids already
 * stored in the "notification_state" preferences, needs POST_NOTIFICATIONS on Android 13+, makes
 * sure the channel exists, posts, and only then records the id. The report id truncated to Int
 * serves as both notification id and PendingIntent request code, and dismiss cancels by that same
 * Int, so the conversions must stay identical.
 */
package ru.zalnovel.app

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

object ReportNotifications {
    private const val NOTIFIED_REPORTS = "notified_report_ids_v2"
    private const val CHANNEL_ID = "ready_reports"
    /**
     * Intent extra key under which the report id is attached as a Long.
     */
    const val EXTRA_REPORT_ID = "report_id"

    fun createChannel(context: Context) {
        // Creating a channel that already exists only updates its name and description, so the
        // repeated calls from showReady keep any importance the user chose.
        context.getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Готовые отчёты", NotificationManager.IMPORTANCE_DEFAULT).apply {
                description = "Уведомления о готовности лабораторных отчётов"
            }
        )
    }

    /**
     * True only when app-level notifications are on, the runtime permission is granted (checked
     * only on Android 13+), and the channel is either not yet created (null counts as enabled) or
     * not set to IMPORTANCE_NONE.
     */
    fun areEnabled(context: Context): Boolean =
        NotificationManagerCompat.from(context).areNotificationsEnabled() &&
            (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) ==
                PackageManager.PERMISSION_GRANTED) &&
            context.getSystemService(NotificationManager::class.java)
                .getNotificationChannel(CHANNEL_ID)
                .let { channel -> channel == null || channel.importance != NotificationManager.IMPORTANCE_NONE }

    fun dismiss(context: Context, reportId: Long) {
        // toInt keeps the low 32 bits, matching the id showReady posted with; for example,
        // 4294967297 becomes 1.
        NotificationManagerCompat.from(context).cancel(reportId.toInt())
    }

    /**
     * Serializes callers on this object so the read, check and write of the stored id set cannot
     * double-notify within the process.
     */
    @Synchronized
    fun showReady(
        context: Context,
        reportId: Long,
        serviceTitle: String?,
        reportNumber: Long? = null
    ) {
        val preferences = context.getSharedPreferences("notification_state", Context.MODE_PRIVATE)
        val reportKey = reportId.toString()
        if (preferences.getStringSet(NOTIFIED_REPORTS, emptySet()).orEmpty().contains(reportKey)) return
        // Returns before recording the id, so a later call after permission is granted can still
        // notify.
        if (
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) return
        createChannel(context)
        // CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity at the top instead of stacking
        // a new one.
        val intent = Intent(context, MainActivity::class.java)
            .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            .putExtra(EXTRA_REPORT_ID, reportId)
        // A per-report request code keeps PendingIntents for different reports distinct;
        // UPDATE_CURRENT refreshes the extra when codes match.
        val pending = PendingIntent.getActivity(
            context,
            reportId.toInt(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setColor(ContextCompat.getColor(context, R.color.brand_green))
            .setContentTitle("${personalReportTitle(reportNumber)} готов")
            .setContentText(serviceTitle ?: "Лабораторный отчёт можно открыть.")
            .setContentIntent(pending)
            .setAutoCancel(true)
            .build()
        NotificationManagerCompat.from(context).notify(reportId.toInt(), notification)
        // The set is copied because the one returned by getStringSet must not be modified in
        // place.
        preferences.edit().putStringSet(
            NOTIFIED_REPORTS,
            preferences.getStringSet(NOTIFIED_REPORTS, emptySet()).orEmpty().toMutableSet().apply {
                // Keep the stored set of notified reports bounded
                if (size >= 200) clear()
                // Added after any clear, so a wiped set restarts holding just this id.
                add(reportKey)
            }
        ).apply()
    }
}
