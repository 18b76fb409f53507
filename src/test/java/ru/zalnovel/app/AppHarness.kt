package ru.zalnovel.app

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyChild
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import java.io.File
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import standin.keystore.AndroidKeyStoreStandin
import standin.server.StandInServer

/**
 * Runs the app as it runs for a person: MainActivity → ZalnoVelApp → AppViewModel → AppRepository →
 * Retrofit → the stand-in server on this machine.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppHarness {
    /**
     * Empty rule, because activities are started by ActivityScenario and not by the rule.
     */
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * Only the latest launch is tracked; closeApp closes just that one.
     */
    private var scenario: ActivityScenario<MainActivity>? = null

    val app: ZalnoVelApplication get() = ApplicationProvider.getApplicationContext()
    val repository get() = app.container.repository

    fun launch(intent: Intent = Intent(app, MainActivity::class.java)): ActivityScenario<MainActivity> =
        ActivityScenario.launch<MainActivity>(intent).also { scenario = it }

    @After fun closeApp() { scenario?.close() }

    /** WorkManager as the device's start-up provider would set it up; due work runs only when a test says so. */
    @Before fun setUpWorkManager() =
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())

    /** The lifecycle library caches its factory with the first test's Application; each test's app gets its own. */
    @Before fun forgetViewModelFactory() =
        AndroidViewModelFactory::class.java.getDeclaredField("_instance").run { isAccessible = true; set(null, null) }

    /**
     * Unmerged tree, so text inside a button is found as its own node.
     */
    fun node(text: String, substring: Boolean = false): SemanticsNodeInteraction =
        compose.onNodeWithText(text, substring = substring, useUnmergedTree = true)

    fun waitFor(text: String, substring: Boolean = false, timeoutMs: Long = 15_000) {
        compose.waitUntil(timeoutMs) {
            compose.onAllNodes(hasText(text, substring = substring), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
        }
    }

    fun tap(text: String, substring: Boolean = false) {
        waitFor(text, substring)
        // Waits on the unmerged tree but clicks on the merged one, so the click reaches the
        // clickable parent. It fails if the text matches more than one node.
        compose.onNodeWithText(text, substring = substring).performScrollTo().performClick()
        compose.waitForIdle()
    }

    /** [waitFor] a line whose zone mark shows [color]. */
    fun waitForZone(text: String, color: String, substring: Boolean = false) = compose.waitUntil(15_000) {
        // The tagged zone node must have the text as a direct child.
        compose.onAllNodes(hasTestTag("zone-$color") and hasAnyChild(hasText(text, substring = substring)), useUnmergedTree = true)
            .fetchSemanticsNodes().isNotEmpty()
    }

    fun type(label: String, value: String) {
        waitFor(label)
        // The label text picks the field among editable nodes; replacing with "" clears it.
        compose.onNode(hasSetTextAction() and hasText(label)).performScrollTo().performTextReplacement(value)
    }

    /** A verified account made through the app's own repository; signed in when [signIn]. */
    fun account(signIn: Boolean = true, password: String = PASSWORD): String = runBlocking {
        // The counter plus the clock keeps addresses distinct, since one server serves every test
        // in the JVM.
        val n = counter.incrementAndGet()
        val email = "user$n-${System.nanoTime() % 100_000}@mail.test"
        // With n = 3 and a remainder of 123456 this gives "+79003123456", ten digits after +7
        // while n stays below 1000.
        val phone = "+79%09d".format(n * 1_000_000L + System.nanoTime() % 1_000_000L)
        repository.register(email, "Анна", phone, "Женский", "1990-05-04", password)
        repository.verifyEmail(mailToken(email, "verify-email"))
        if (signIn) repository.login(email, password)
        email
    }

    /**
     * The newest matching mail wins, so after a resend its token is used. The token ends at the
     * first whitespace, and the call throws if no mail matches.
     */
    fun mailToken(email: String, path: String): String =
        server.outbox().last { it.to == email && "/$path?token=" in it.body }.body.substringAfter("/$path?token=").takeWhile { !it.isWhitespace() }

    /** [waitFor] while the main looper's clock runs on, so the app's delays and polling pass. */
    fun waitPassing(text: String, substring: Boolean = false, timeoutMs: Long = 30_000) = compose.waitUntil(timeoutMs) {
        // Each poll moves the main looper clock on by 500 ms, so app delays and polling run. The
        // timeout counts wall time.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS)
        compose.onAllNodes(hasText(text, substring = substring), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
    }

    /** A finished report of the signed-in account, made through the repository with no pending key left; its id. */
    fun madeReport(results: String = "Гемоглобин: 135 г/л", service: String = "blood_general"): Long = runBlocking {
        // The pending key is cleared so the app does not take this report up as its own pending
        // one.
        val (key, report) = repository.createReport(service, "", results, "", "", "", "", "")
        repository.clearPendingReportKey()
        // The server keeps a report in processing for about 300 ms; this polls every 50 ms until
        // it leaves.
        while (repository.reportStatus(key).status == "processing") delay(50)
        report.id
    }

    /** Answers the app's pending file picker with text files holding [texts]. */
    fun pick(scenario: ActivityScenario<MainActivity>, vararg texts: String) = scenario.onActivity { activity ->
        val uris = texts.mapIndexed { i, text -> Uri.fromFile(File(app.cacheDir, "picked-$i.txt").apply { writeText(text) }) }
        val data = Intent().apply { clipData = ClipData.newRawUri("", uris[0]).also { clip -> uris.drop(1).forEach { clip.addItem(ClipData.Item(it)) } } }
        shadowOf(activity).run { receiveResult(nextStartedActivityForResult.intent, Activity.RESULT_OK, data) }
    }

    companion object {
        const val PASSWORD = "Secret-pass1"
        private val counter = AtomicInteger()
        lateinit var server: StandInServer

        @BeforeClass @JvmStatic fun startHost() {
            // The keystore must be in place before app code touches it. The server starts once and
            // is shared by every test class.
            AndroidKeyStoreStandin.install()
            if (!::server.isInitialized) server = StandInServer().apply { processingDelayMs = 300; start() }
        }
    }
}
