// Stand-in for the phone, a device this machine lacks: the start command. It hosts the app under
// Robolectric (ZalnoVelApplication, MainActivity) with the stand-in server on 127.0.0.1:18080 and the
// AndroidKeyStore stand-in, and reads one command a line from standard input (see DeviceSession).
// Run from /work/main:  mvn -q test-compile exec:java
package standin.device

import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import android.service.notification.StatusBarNotification
import android.util.Log
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import java.io.File
import java.io.FileDescriptor
import java.io.FileOutputStream
import java.io.PrintStream
import java.net.URLConnection
import java.nio.file.Files
import org.junit.runner.JUnitCore
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowApplication
import standin.keystore.AndroidKeyStoreStandin
import standin.server.StandInServer
import kotlin.system.exitProcess

internal const val RESTART = "standin.device.restart"

fun main() {
    System.setOut(PrintStream(FileOutputStream(FileDescriptor.out), true, Charsets.UTF_8))
    println("Device stand-in: starting the app under Robolectric…")
    do {
        System.clearProperty(RESTART)
        JUnitCore.runClasses(DeviceSession::class.java).failures.forEach { println("device failure: ${it.trace}") }
    } while (System.getProperty(RESTART) != null)
    exitProcess(0)
}

/**
 * What outlives one app process. Robolectric keeps one sandbox class loader for every run of
 * DeviceSession, so this object, the server it holds and the key store stand-in's keys last until
 * the device is switched off.
 */
internal object DeviceState {
    val server: StandInServer by lazy { StandInServer().apply { start() } }
    val savedData: File = Files.createTempDirectory("zalnovel-device-data").toFile()
        .also { Runtime.getRuntime().addShutdownHook(Thread { it.deleteRecursively() }) }
    /** Posted notifications outlive the app process too. */
    var notifications: List<StatusBarNotification> = emptyList()
}

/**
 * Starts ZalnoVelApplication as the device would: its `super.onCreate()` reaches this shadow first,
 * which puts back the app's stored files from the last process, forgets what the libraries' statics
 * kept of the last process (the sandbox's classes outlive it, a real process's don't), installs the
 * key store, allows notifications and sets up WorkManager (the device's start-up provider would)
 * under the work-testing driver, so due work runs on `work`.
 */
@Implements(Application::class)
class DeviceShadowApplication : ShadowApplication() {
    @field:RealObject
    private lateinit var real: Application

    @Implementation
    fun onCreate() {
        DeviceState.savedData.copyRecursively(real.dataDir, overwrite = true)
        AndroidViewModelFactory::class.java.getDeclaredField("_instance").run { isAccessible = true; set(null, null) }
        FileProvider::class.java.getDeclaredField("sCache").run { isAccessible = true; (get(null) as MutableMap<*, *>).clear() }
        AndroidKeyStoreStandin.install()
        // The permission is granted without asking, where a real device would ask the user at run
        // time.
        grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
        val config = Configuration.Builder().setExecutor(SynchronousExecutor()).setMinimumLoggingLevel(Log.ERROR).build()
        WorkManagerTestInitHelper.initializeTestWorkManager(real, config)
    }
}

/** The phone's document provider: serves the host files that `pick` hands to the app. */
class PickedFilesProvider : ContentProvider() {
    companion object {
        const val AUTHORITY = "standin.device.documents"
        fun uriFor(file: File): Uri =
            Uri.Builder().scheme("content").authority(AUTHORITY).appendPath(file.parent).appendPath(file.name).build()
    }

    private fun file(uri: Uri) = File(uri.pathSegments[0], uri.pathSegments[1])

    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor {
        val file = file(uri)
        // Selection, arguments and sort are ignored: every query gives one row for the file the
        // URI names.
        val columns = projection ?: arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)
        return MatrixCursor(columns).apply {
            addRow(columns.map { if (it == OpenableColumns.SIZE) file.length() else file.name })
        }
    }

    override fun getType(uri: Uri): String = URLConnection.guessContentTypeFromName(file(uri).name) ?: "application/octet-stream"

    /**
     * The mode is ignored, so the file always opens read-only.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY)

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
}
