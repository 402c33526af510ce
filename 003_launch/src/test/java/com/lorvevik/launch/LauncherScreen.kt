package com.lorvevik.launch

import android.app.ActivityManager
import android.os.Looper
import android.view.Choreographer
import android.view.View
import android.view.View.MeasureSpec
import android.view.ViewGroup
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import com.lorvevik.stubs.keystore.AndroidKeyStoreProvider
import com.lorvevik.stubs.server.StubServer
import java.time.Duration
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.EmptyCoroutineContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowChoreographer

/**
 * Drives the launcher as a user does: starts MainActivity against the stand-in server and finds,
 * reads, clicks and types into what is on screen through Compose's semantics, dialogs included.
 */
class LauncherScreen(fresh: Boolean = true, putOffUpdate: Boolean = true) {
    private val earlierWindows = windows().toSet()
    val activity: ActivityController<MainActivity>

    init {
        // One app at a time: the previous one ends first, as it would on a device.
        running?.runCatching { pause().stop().destroy() }
        AndroidKeyStoreProvider.install()
        StubServer.start()
        // The device: 64-bit, 8 GiB of memory, half of it free (Robolectric reports none).
        ShadowBuild.setSupportedAbis(arrayOf("arm64-v8a"))
        val memory = ActivityManager.MemoryInfo().apply { totalMem = 8L shl 30; availMem = 4L shl 30 }
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ActivityManager::class.java)).setMemoryInfo(memory)
        // The app's singletons and Android's preferences cache outlive Robolectric's per-test
        // application; a fresh start forgets them, a restart (fresh = false) keeps the preferences.
        if (fresh) {
            RuntimeEnvironment.getApplication().dataDir.listFiles()?.forEach { it.deleteRecursively() }
            Class.forName("android.app.ContextImpl").getDeclaredField("sSharedPrefsCache").apply { isAccessible = true }.set(null, null)
        }
        listOf(
            "com.lorvevik.launch.data.AccountApi" to "instance",
            "com.lorvevik.launch.data.AppearanceStore" to "instance",
            "com.lorvevik.launch.game.VoiceCall" to "instance",
            // AndroidX keeps the first application it sees for every view model it makes.
            "androidx.lifecycle.ViewModelProvider\$AndroidViewModelFactory" to "_instance",
        ).forEach { (name, field) -> Class.forName(name).getDeclaredField(field).apply { isAccessible = true }.set(null, null) }
        // Frames come every 16 ms, as on a device. The main thread's Choreographer and Compose's
        // dispatcher outlive a test while Robolectric drops the frames they had scheduled, so
        // each start gets new ones.
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
        (Choreographer::class.java.getDeclaredField("sThreadInstance").apply { isAccessible = true }.get(null) as ThreadLocal<*>).remove()
        (AndroidUiDispatcher::class.java.getDeclaredField("currentThread").apply { isAccessible = true }.get(null) as ThreadLocal<*>).remove()
        // Compose's process-wide dispatcher, which sends snapshot changes on, may still wait for a
        // message Robolectric dropped: it is told none is pending and kicked once.
        val main = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
        listOf("scheduledTrampolineDispatch", "scheduledFrameDispatch").forEach {
            AndroidUiDispatcher::class.java.getDeclaredField(it).apply { isAccessible = true }.setBoolean(main, false)
        }
        main.dispatch(EmptyCoroutineContext, Runnable {})
        activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        running = activity
        settle()
        // The release check at start may offer an update; the user puts it off unless the test
        // means to use it.
        val offered = System.currentTimeMillis() + 3_000
        while (putOffUpdate && !shows("Daha sonra") && System.currentTimeMillis() < offered) settle(100)
        if (putOffUpdate && shows("Daha sonra")) click("Daha sonra")
    }

    val model: LauncherViewModel get() = activity.get().let { androidx.lifecycle.ViewModelProvider(it)[LauncherViewModel::class.java] }

    /** Shows one screen in place of the app's, for a screen that no route of the build reaches. */
    fun show(content: @Composable () -> Unit) {
        activity.get().setContent(content = content)
        settle()
    }

    /** Lets the main thread, frames and background work run for a while. */
    fun settle(millis: Long = 300) {
        repeat((millis / 20).toInt()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            // Robolectric draws nothing on its own, and Compose lays out new content when it draws.
            composeRoots().map { it as View }.forEach { view ->
                view.forceLayout()
                view.measure(MeasureSpec.makeMeasureSpec(view.width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(view.height, MeasureSpec.EXACTLY))
                view.layout(view.left, view.top, view.right, view.bottom)
            }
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

    /** The windows on screen: Robolectric keeps earlier tests' windows, so those are left out. */
    private fun windows(): List<View> {
        val global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null)
        @Suppress("UNCHECKED_CAST")
        return (global.javaClass.getDeclaredField("mViews").apply { isAccessible = true }.get(global) as List<View>).toList()
    }

    private fun composeRoots(): List<RootForTest> = windows().filterNot(earlierWindows::contains).flatMap(::composeRoots)

    private fun roots(): List<SemanticsNode> = composeRoots().map { it.semanticsOwner.rootSemanticsNode }

    private fun composeRoots(view: View): List<RootForTest> = when (view) {
        is RootForTest -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { composeRoots(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** Every node, window by window; the topmost window (a dialog or menu) last. */
    private fun nodes(): List<SemanticsNode> = roots().flatMap { root -> generateSequence(listOf(root)) { level -> level.flatMap { it.children }.ifEmpty { null } }.flatten() }

    private fun SemanticsNode.words(): List<String> =
        config.getOrNull(SemanticsProperties.Text).orEmpty().map(AnnotatedString::text) +
            config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() +
            listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text)

    /** Every text on screen, in tree order. */
    fun texts(): List<String> = nodes().flatMap { it.words() }

    fun shows(text: String) = texts().any { text in it }

    /** Clicks the node that shows [text] (the topmost one), or its nearest clickable ancestor. */
    fun click(text: String) {
        val node = nodes().lastOrNull { node -> node.words().any { it == text } } ?: error("No \"$text\" on screen: ${texts()}")
        val target = generateSequence(node) { it.parent }.firstOrNull { SemanticsActions.OnClick in it.config }
            ?: error("\"$text\" can't be clicked")
        checkNotNull(target.config[SemanticsActions.OnClick].action).invoke()
        settle()
    }

    /** Types into the text field labelled [label]. */
    fun type(label: String, value: String) {
        val field = nodes().lastOrNull { node -> SemanticsActions.SetText in node.config && node.words().any { it == label } }
            ?: error("No field \"$label\" on screen: ${texts()}")
        checkNotNull(field.config[SemanticsActions.SetText].action).invoke(AnnotatedString(value))
        settle(100)
    }

    /** Flips the switch beside the text [label]. */
    fun toggle(label: String) {
        val around = nodes().lastOrNull { node -> node.words().any { it == label } }?.parent ?: error("No \"$label\" on screen: ${texts()}")
        val switch = generateSequence(listOf(around)) { level -> level.flatMap { it.children }.ifEmpty { null } }.flatten()
            .first { SemanticsProperties.ToggleableState in it.config }
        checkNotNull(switch.config[SemanticsActions.OnClick].action).invoke()
        settle()
    }

    /** Swipes the lists on screen to their end, or back to their start. */
    fun scroll(down: Boolean = true) {
        nodes().filter { SemanticsActions.ScrollBy in it.config }
            .forEach { checkNotNull(it.config[SemanticsActions.ScrollBy].action).invoke(0f, if (down) 100_000f else -100_000f) }
        settle(1_000)
    }

    /** Moves the slider on screen to [value]. */
    fun slide(value: Float) {
        val slider = nodes().lastOrNull { SemanticsActions.SetProgress in it.config } ?: error("No slider on screen: ${texts()}")
        checkNotNull(slider.config[SemanticsActions.SetProgress].action).invoke(value)
        settle()
    }

    private companion object {
        var running: ActivityController<MainActivity>? = null
    }
}

/** What the user does in the browser with the latest link mailed to [address]. */
fun openMailedLink(address: String) {
    OkHttpClient().newCall(Request.Builder().url(StubServer.latestLink(address)!!).build()).execute().close()
}
