// Stand-in for the phone (see Device.kt): one run of the app process. Named so that surefire never
// picks it up; the start command runs it through JUnitCore, once per app process.
package standin.device

import android.app.Activity
import android.app.NotificationManager
import android.content.ClipData
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.test.AndroidComposeUiTest
import androidx.compose.ui.test.AndroidComposeUiTestEnvironment
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkQuery
import androidx.work.testing.WorkManagerTestInitHelper
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.RemoteMessage
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Duration
import kotlin.time.Duration.Companion.days
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import ru.zalnovel.app.MainActivity
import ru.zalnovel.app.ZalnoVelApplication
import ru.zalnovel.app.ZalnoVelMessagingService
import ru.zalnovel.app.ui.AppViewModel

private const val HELP = """Commands:
  show                      what is on the screen: texts, [field] label: "value", [button] …
  tap <text>[ #n]           tap the (n-th) element showing that text
  type <label> = <text>     replace the text of the field with that label
  scroll <text>             scroll until that text is on the screen
  back                      the back button (or close the picker / viewer that is open)
  background | foreground   send the app to the background / bring it back
  screenshot <file.png>     save the screen as PNG
  open <url>                open a link as the phone would; `open mail [n]`: the link in the last (n-th) mail
  pick <path> [<path>…]     answer the open file or photo picker with these local files
  push <key=value …>        deliver a push message, e.g. push type=report_ready report_id=1 user_id=1
  token <value>             the push service hands out a new token
  notifications             list the posted notifications
  tapnotification <n>       tap notification n
  work                      run the background work that is due
  wait <seconds>            let time pass
  mail                      the stand-in server's outbox
  restart                   kill and restart the app process; stored data stays
  quit                      switch the device off (also at end of input)"""

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w393dp-h852dp-xhdpi", shadows = [DeviceShadowApplication::class])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@OptIn(ExperimentalTestApi::class)
class DeviceSession {
    private lateinit var ui: AndroidComposeUiTest<MainActivity>
    private var controller: ActivityController<MainActivity>? = null
    private var activity: MainActivity? = null
    /** A picker the app started and is waiting on. */
    private var pendingPick: Intent? = null
    /** Another app (a viewer) is in front of this one. */
    private var otherAppOpen = false
    private val app get() = ApplicationProvider.getApplicationContext<ZalnoVelApplication>()

    @Test
    fun run() {
        DeviceState.server
        Robolectric.setupContentProvider(PickedFilesProvider::class.java, PickedFilesProvider.AUTHORITY)
        // The notification manager is empty at the start of each run here, so the saved list is
        // posted anew. On a phone, the system keeps notifications across the app's process.
        DeviceState.notifications.forEach { notificationManager.notify(it.tag, it.id, it.notification) }
        AndroidComposeUiTestEnvironment(testTimeout = 3650.days) { activity }.runTest {
            ui = this
            launch(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER))
            settle()
            println("The app is running; type `help` for the commands.")
            while (true) {
                if (System.console() != null) print("> ")
                val line = readCommand() ?: break
                if (line.isBlank()) continue
                if (System.console() == null) println("> $line")
                val (command, rest) = line.trim().split(Regex("\\s+"), limit = 2).let { it[0] to it.getOrElse(1) { "" } }
                if (command == "quit") break
                if (command == "restart") {
                    restart()
                    break
                }
                runCatching { execute(command, rest) }.onFailure { println("error: ${it.message?.lineSequence()?.firstOrNull() ?: it}") }
                runCatching { settle(); reportStartedActivities() }.onFailure { println("the app crashed: $it (`restart` starts it again)") }
                System.out.flush()
            }
        }
    }

    private fun execute(command: String, arg: String) {
        if (command in listOf("tap", "type", "scroll", "screenshot")) {
            check(resumed()) { "the app is not on the screen; `show` says why" }
        }
        when (command) {
            "help" -> println(HELP)
            "show" -> print(screen())
            "tap" -> tap(arg)
            "type" -> typeInto(arg)
            "scroll" -> scrollTo(arg)
            "back" -> back()
            "background" -> background()
            "foreground" -> foreground()
            "screenshot" -> screenshot(arg)
            "open" -> openLink(arg)
            "pick" -> pick(arg.split(Regex("\\s+")).filter(String::isNotEmpty))
            "push" -> push(arg)
            "token" -> newToken(arg)
            "notifications" -> notifications().ifEmpty { listOf("no notifications") }.forEach(::println)
            "tapnotification" -> tapNotification(arg.toIntOrNull() ?: error("usage: tapnotification <n>"))
            "work" -> runWork()
            "wait" -> { advance(((arg.toDoubleOrNull() ?: error("usage: wait <seconds>")) * 1000).toLong()); println("waited ${arg}s") }
            "mail" -> DeviceState.server.outbox().ifEmpty { null }?.forEachIndexed { i, mail ->
                println("#${i + 1} to ${mail.to}: ${mail.subject}\n${mail.body.trimEnd().prependIndent("    ")}")
            } ?: println("the outbox is empty")
            else -> println("unknown command `$command`; type `help`")
        }
    }

    // ---- the app process and its activity ----

    private fun launch(intent: Intent) {
        pendingPick = null
        otherAppOpen = false
        controller = Robolectric.buildActivity(MainActivity::class.java, intent.setClass(app, MainActivity::class.java)).setup()
        activity = controller!!.get()
    }

    private fun alive() = activity?.let { !it.isFinishing && !it.isDestroyed } == true

    private fun resumed() = alive() && activity!!.lifecycle.currentState == Lifecycle.State.RESUMED

    /** Walks the activity's lifecycle to [target] the way the system would. */
    private fun moveTo(target: Lifecycle.State) {
        val c = controller ?: return
        while (true) {
            val current = c.get().lifecycle.currentState
            when {
                current == target || current == Lifecycle.State.DESTROYED -> return
                current == Lifecycle.State.RESUMED -> c.pause()
                current == Lifecycle.State.STARTED -> if (target == Lifecycle.State.RESUMED) c.resume() else c.stop()
                current == Lifecycle.State.CREATED -> if (target == Lifecycle.State.DESTROYED) c.destroy() else c.restart()
                else -> return
            }
        }
    }

    private fun background() {
        check(alive()) { "the app is not open; `foreground` starts it" }
        moveTo(Lifecycle.State.CREATED)
        advance(1000)
        println("the app is in the background")
    }

    private fun foreground() {
        if (!alive()) launch(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER))
        else {
            if (pendingPick != null) deliverPick(Activity.RESULT_CANCELED, null)
            otherAppOpen = false
            moveTo(Lifecycle.State.RESUMED)
        }
        println("the app is in the foreground")
    }

    /** An intent for the running activity (singleTop) arrives in onNewIntent, or starts it anew. */
    private fun deliver(intent: Intent) {
        if (!alive()) return launch(intent)
        if (pendingPick != null) deliverPick(Activity.RESULT_CANCELED, null)
        otherAppOpen = false
        moveTo(Lifecycle.State.STARTED)
        controller!!.newIntent(intent.setClass(app, MainActivity::class.java))
        moveTo(Lifecycle.State.RESUMED)
    }

    private fun back() {
        when {
            pendingPick != null -> { deliverPick(Activity.RESULT_CANCELED, null); println("the picker was closed") }
            otherAppOpen -> { otherAppOpen = false; moveTo(Lifecycle.State.RESUMED); println("back in the app") }
            else -> {
                check(alive()) { "the app is not open" }
                activity!!.onBackPressedDispatcher.onBackPressed()
                advance(300)
                if (activity!!.isFinishing) moveTo(Lifecycle.State.DESTROYED)
                println(if (alive()) "back" else "the app was closed; `foreground` starts it again")
            }
        }
    }

    private fun restart() {
        moveTo(Lifecycle.State.DESTROYED)
        controller = null
        activity = null
        // Pending SharedPreferences writes reach the disk before the process "dies".
        Class.forName("android.app.QueuedWork").getMethod("waitToFinish").invoke(null)
        DeviceState.savedData.deleteRecursively()
        app.dataDir.copyRecursively(DeviceState.savedData, overwrite = true)
        DeviceState.notifications = notificationManager.activeNotifications.toList()
        System.setProperty(RESTART, "1")
        println("restarting the app process…")
    }

    /** After a command: the app's own launches of other activities (pickers, viewers). */
    private fun reportStartedActivities() {
        val shadow = shadowOf(app)
        while (true) {
            val intent = shadow.nextStartedActivity ?: break
            if (intent.component?.className == MainActivity::class.java.name) continue
            if (intent.action in listOf(Intent.ACTION_OPEN_DOCUMENT, Intent.ACTION_GET_CONTENT, Intent.ACTION_PICK)) {
                pendingPick = intent
                println("the app opened a picker (${intent.action?.substringAfterLast('.')}, ${intent.type}" +
                    "${if (intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false)) ", several files" else ""}): answer with `pick <path>…` or `back`")
            } else {
                otherAppOpen = true
                val inner = intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java) ?: intent
                val size = inner.data?.let { uri -> runCatching { app.contentResolver.openInputStream(uri)!!.use { it.readBytes().size } }.getOrNull() }
                println("the app handed over to another app: ${inner.action} ${inner.data} ${inner.type ?: ""}" +
                    "${size?.let { " ($it bytes)" } ?: ""}${if (intent.action == Intent.ACTION_CHOOSER) " via a chooser" else ""}; `back` returns")
            }
            // The other app never runs here. This activity only drops to CREATED, as it would
            // behind another activity, and nothing answers until `pick`, `back` or `foreground`.
            if (alive()) moveTo(Lifecycle.State.CREATED)
        }
    }

    // ---- time ----

    private fun step(ms: Long) {
        Thread.sleep(ms)
        ShadowLooper.idleMainLooper(ms, java.util.concurrent.TimeUnit.MILLISECONDS)
        // Compose keeps recomposing (and running effects) while the app is in the background.
        if (resumed()) ui.waitForIdle() else if (alive()) ui.mainClock.advanceTimeBy(ms)
    }

    private fun advance(ms: Long) {
        var left = ms
        while (left > 0) { step(minOf(100, left)); left -= 100 }
    }

    /** Lets in-flight requests finish: until the app isn't busy and the screen stays the same. */
    private fun settle(maxMs: Long = 8000) {
        var last = ""
        var stable = 0
        var waited = 0L
        while (waited < maxMs && stable < 3) {
            step(100)
            waited += 100
            val now = if (alive()) screen() else ""
            if (now == last && !busy()) stable++ else { stable = 0; last = now }
        }
    }

    private fun busy(): Boolean {
        val current = activity?.takeIf { alive() } ?: return false
        val vm = ViewModelProvider(current)[AppViewModel::class.java]
        return vm.state.value.let { it.busy || it.booting } || vm.guestDemo.state.value.busy
    }

    // ---- the screen ----

    private fun screen(): String {
        if (!alive()) return "the app is not open\n"
        if (pendingPick != null) return "(a picker is open in front of the app)\n"
        if (otherAppOpen) return "(another app is open in front of this one)\n"
        if (!resumed()) return "(the app is in the background)\n"
        val out = StringBuilder()
        ui.onAllNodes(isRoot()).fetchSemanticsNodes().forEachIndexed { i, root ->
            if (i > 0) out.append("-- window ${i + 1} --\n")
            describe(root, out)
        }
        return out.toString()
    }

    private fun describe(node: SemanticsNode, out: StringBuilder) {
        val c = node.config
        val label = labelOf(node)
        val edit = c.getOrNull(SemanticsProperties.EditableText)?.text
        val flags = buildList {
            c.getOrNull(SemanticsProperties.ToggleableState)?.let { add(if (it == ToggleableState.On) "on" else "off") }
            c.getOrNull(SemanticsProperties.Selected)?.let { add(if (it) "selected" else "not selected") }
            if (SemanticsProperties.Disabled in c) add("disabled")
            c.getOrNull(SemanticsProperties.Error)?.let { add("error: $it") }
            if (node.boundsInRoot.isEmpty) add("off-screen")
        }.joinToString(", ").let { if (it.isEmpty()) "" else " ($it)" }
        val line = when {
            edit != null -> "[field] $label: \"${if (SemanticsProperties.Password in c) "•".repeat(edit.length) else edit}\""
            SemanticsActions.OnClick in c -> "[${c.getOrNull(SemanticsProperties.Role)?.toString()?.lowercase() ?: "button"}] $label"
            label.isNotEmpty() -> label
            else -> null
        }
        line?.let { out.append(it).append(flags).append('\n') }
        node.children.forEach { describe(it, out) }
    }

    private fun labelOf(node: SemanticsNode) = listOfNotNull(
        node.config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" "),
        node.config.getOrNull(SemanticsProperties.Text)?.joinToString(" ") { it.text },
    ).joinToString(" ").replace('\n', ' ').trim()

    /** Nodes whose label is [text] exactly, else contains it; among them the clickable ones first. */
    private fun find(text: String, extra: (SemanticsNode) -> Boolean) =
        listOf<(String) -> Boolean>({ it == text }, { it.contains(text, ignoreCase = true) }).firstNotNullOfOrNull { fits ->
            val matcher = SemanticsMatcher("label $text") { extra(it) && fits(labelOf(it)) }
            val nodes = ui.onAllNodes(matcher).fetchSemanticsNodes()
            if (nodes.isEmpty()) null
            else (nodes.indices.sortedBy { if (SemanticsActions.OnClick in nodes[it].config) 0 else 1 }) to ui.onAllNodes(matcher)
        }

    private fun tap(arg: String) {
        val (text, n) = Regex("(.*?)(?:\\s+#(\\d+))?").matchEntire(arg.trim())!!.destructured
        val (order, nodes) = find(text) { true } ?: error("nothing on the screen shows \"$text\"")
        val index = order.getOrNull((n.toIntOrNull() ?: 1) - 1) ?: error("only ${order.size} match \"$text\"")
        val node = nodes[index]
        runCatching { node.performScrollTo() }
        val label = labelOf(node.fetchSemanticsNode())
        node.performClick()
        println("tapped \"$label\"${if (order.size > 1 && n.isEmpty()) " (1 of ${order.size}; add #n for another)" else ""}")
    }

    private fun typeInto(arg: String) {
        val label = arg.substringBefore('=').trim()
        require('=' in arg && label.isNotEmpty()) { "usage: type <label> = <text>" }
        val (order, nodes) = find(label) { SemanticsActions.SetText in it.config } ?: error("no field labelled \"$label\"")
        val node = nodes[order.first()]
        runCatching { node.performScrollTo() }
        node.performTextReplacement(arg.substringAfter('=').trim())
        ui.waitForIdle()
        val field = node.fetchSemanticsNode().config
        val value = field.getOrNull(SemanticsProperties.EditableText)?.text.orEmpty()
        println("[field] ${labelOf(node.fetchSemanticsNode())}: \"${if (SemanticsProperties.Password in field) "•".repeat(value.length) else value}\"")
    }

    private fun scrollTo(text: String) {
        find(text) { true }?.let { (order, nodes) -> nodes[order.first()].performScrollTo(); return println("scrolled to \"$text\"") }
        val matcher = SemanticsMatcher("label $text") { labelOf(it).contains(text, ignoreCase = true) }
        val lists = ui.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.ScrollToIndex))
        for (i in lists.fetchSemanticsNodes().indices) {
            if (runCatching { lists[i].performScrollToNode(matcher) }.isSuccess) return println("scrolled to \"$text\"")
        }
        error("nothing on the screen shows \"$text\"")
    }

    private fun screenshot(path: String) {
        require(path.isNotBlank()) { "usage: screenshot <file.png>" }
        val file = File(path).absoluteFile.also { it.parentFile?.mkdirs() }
        val bitmap = ui.onAllNodes(isRoot())[0].captureToImage().asAndroidBitmap()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("saved ${bitmap.width}x${bitmap.height} screenshot to $file")
    }

    // ---- the phone's other apps and services ----

    private fun openLink(arg: String) {
        val url = if (!arg.startsWith("mail")) arg else DeviceState.server.outbox().let { mails ->
            val mail = mails.getOrNull(arg.removePrefix("mail").trim().toIntOrNull()?.minus(1) ?: mails.lastIndex) ?: error("no such mail")
            Regex("https://\\S+").find(mail.body)?.value ?: error("that mail holds no link")
        }
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE)
        if (app.packageManager.queryIntentActivities(intent, 0).none { it.activityInfo.packageName == app.packageName }) {
            // No browser exists here, so a link the app's package does not claim is only reported.
            return println("the app doesn't handle this link; the phone would open it in a browser")
        }
        deliver(intent)
        println("opened $url in the app")
    }

    private fun pick(paths: List<String>) {
        val request = pendingPick ?: error("no picker is open")
        require(paths.isNotEmpty()) { "usage: pick <path> [<path>…]" }
        val files = paths.map { File(it).absoluteFile }
        files.firstOrNull { !it.isFile }?.let { error("no such file: $it") }
        if (files.size > 1 && !request.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false)) error("this picker takes one file")
        val uris = files.map(PickedFilesProvider::uriFor)
        val result = Intent().setData(uris.first()).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        if (uris.size > 1) result.clipData = ClipData.newRawUri(null, uris.first()).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } }
        deliverPick(Activity.RESULT_OK, result)
        println("picked ${files.joinToString { it.name }}")
    }

    /** The picker closes: the app comes back to STARTED, gets the result, then resumes. */
    private fun deliverPick(code: Int, result: Intent?) {
        val request = pendingPick!!
        pendingPick = null
        if (!alive()) return
        moveTo(Lifecycle.State.STARTED)
        shadowOf(activity).receiveResult(request, code, result)
        moveTo(Lifecycle.State.RESUMED)
    }

    private fun <T> withMessagingService(block: (ZalnoVelMessagingService) -> T): T {
        val controller = Robolectric.buildService(ZalnoVelMessagingService::class.java).create()
        return try { block(controller.get()) } finally { controller.destroy() }
    }

    private fun push(arg: String) {
        val data = Regex("(\\w+)=(.*?)(?=\\s+\\w+=|$)").findAll(arg.trim()).associate { it.groupValues[1] to it.groupValues[2] }
        require(data.isNotEmpty()) { "usage: push key=value …" }
        withMessagingService { it.onMessageReceived(RemoteMessage(data)) }
        println("delivered push $data")
    }

    private fun newToken(token: String) {
        require(token.isNotBlank()) { "usage: token <value>" }
        FirebaseMessaging.getInstance().installToken = token
        withMessagingService { it.onNewToken(token) }
        println("new push token $token")
    }

    private val notificationManager get() = app.getSystemService(NotificationManager::class.java)

    private fun notifications() = notificationManager.activeNotifications.mapIndexed { i, posted ->
        val extras = posted.notification.extras
        "#${i + 1} ${extras.getCharSequence("android.title")} — ${extras.getCharSequence("android.text")}"
    }

    private fun tapNotification(n: Int) {
        val posted = notificationManager.activeNotifications.getOrNull(n - 1) ?: error("no notification #$n")
        val intent = shadowOf(posted.notification.contentIntent).savedIntent
        // The PendingIntent is not sent. Its saved intent goes straight to the activity, and
        // auto-cancel is applied by hand, which on a phone the system does on the tap.
        if (posted.notification.flags and android.app.Notification.FLAG_AUTO_CANCEL != 0) notificationManager.cancel(posted.tag, posted.id)
        deliver(Intent(intent))
        println("tapped notification #$n")
    }

    private fun runWork() {
        val workManager = WorkManager.getInstance(app)
        val driver = WorkManagerTestInitHelper.getTestDriver(app)!!
        val due = workManager.getWorkInfos(WorkQuery.fromStates(WorkInfo.State.ENQUEUED)).get()
        if (due.isEmpty()) return println("no background work is due")
        due.forEach { info ->
            driver.setAllConstraintsMet(info.id)
            driver.setInitialDelayMet(info.id)
            var state = info.state
            for (i in 0 until 300) {
                step(100)
                state = workManager.getWorkInfoById(info.id).get()?.state ?: break
                if (state.isFinished || (state == WorkInfo.State.ENQUEUED && i > 0)) break
            }
            println("ran ${info.tags.firstOrNull { '.' in it }?.substringAfterLast('.') ?: info.id}: $state" +
                if (state == WorkInfo.State.ENQUEUED) " (will retry)" else "")
        }
    }

    private fun readCommand(): String? {
        val bytes = ByteArrayOutputStream()
        while (true) {
            val b = System.`in`.read()
            if (b < 0) return if (bytes.size() == 0) null else bytes.toString(Charsets.UTF_8)
            if (b == '\n'.code) return bytes.toString(Charsets.UTF_8).trimEnd('\r')
            bytes.write(b)
        }
    }
}
