package com.lorvevik.launch

import android.app.ActivityManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import com.lorvevik.stubs.keystore.AndroidKeyStoreProvider
import com.lorvevik.stubs.server.StubServer
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer

/**
 * Drives the launcher as a user does: starts MainActivity against the stand-in server and finds,
 * reads, clicks and types into what is on screen through Compose's semantics, dialogs included.
 */
class LauncherScreen {
    val activity: ActivityController<MainActivity>

    init {
        AndroidKeyStoreProvider.install()
        StubServer.start()
        // The device: 8 GiB of memory, half of it free (Robolectric reports none).
        val memory = ActivityManager.MemoryInfo().apply { totalMem = 8L shl 30; availMem = 4L shl 30 }
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ActivityManager::class.java)).setMemoryInfo(memory)
        // The app's singletons outlive Robolectric's per-test application; each test starts fresh.
        listOf("com.lorvevik.launch.data.AccountApi", "com.lorvevik.launch.data.AppearanceStore", "com.lorvevik.launch.game.VoiceCall")
            .forEach { name -> runCatching { Class.forName(name).getDeclaredField("instance").apply { isAccessible = true }.set(null, null) } }
        // Frames come every 16 ms, as on a device, so a popup's per-frame polling can't spin.
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
        activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        settle()
    }

    val model: LauncherViewModel get() = activity.get().let { androidx.lifecycle.ViewModelProvider(it)[LauncherViewModel::class.java] }

    /** Lets the main thread, frames and background work run for a while. */
    fun settle(millis: Long = 300) {
        repeat((millis / 20).toInt()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(5)
        }
    }

    fun waitUntil(what: String, timeoutMillis: Long = 15_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMillis
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "Timed out waiting for $what; on screen: ${texts()}" }
            settle(100)
        }
    }

    private fun roots(): List<SemanticsNode> {
        val global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null)
        @Suppress("UNCHECKED_CAST")
        val views = global.javaClass.getDeclaredField("mViews").apply { isAccessible = true }.get(global) as List<View>
        return views.flatMap(::composeRoots).map { it.semanticsOwner.rootSemanticsNode }
    }

    private fun composeRoots(view: View): List<RootForTest> = when (view) {
        is RootForTest -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { composeRoots(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun nodes(): List<SemanticsNode> = roots().flatMap { root -> generateSequence(listOf(root)) { level -> level.flatMap { it.children }.ifEmpty { null } }.flatten() }

    private fun SemanticsNode.words(): List<String> =
        config.getOrNull(SemanticsProperties.Text).orEmpty().map(AnnotatedString::text) +
            config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() +
            listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text)

    /** Every text on screen, in tree order. */
    fun texts(): List<String> = nodes().flatMap { it.words() }

    fun shows(text: String) = texts().any { text in it }

    /** Clicks the node that shows [text], or its nearest clickable ancestor. */
    fun click(text: String) {
        val node = nodes().firstOrNull { node -> node.words().any { it == text } } ?: error("No \"$text\" on screen: ${texts()}")
        val target = generateSequence(node) { it.parent }.firstOrNull { SemanticsActions.OnClick in it.config }
            ?: error("\"$text\" can't be clicked")
        checkNotNull(target.config[SemanticsActions.OnClick].action).invoke()
        settle()
    }

    /** Types into the text field labelled [label]. */
    fun type(label: String, value: String) {
        val field = nodes().firstOrNull { node -> SemanticsActions.SetText in node.config && node.words().any { it == label } }
            ?: error("No field \"$label\" on screen: ${texts()}")
        checkNotNull(field.config[SemanticsActions.SetText].action).invoke(AnnotatedString(value))
        settle(100)
    }
}
