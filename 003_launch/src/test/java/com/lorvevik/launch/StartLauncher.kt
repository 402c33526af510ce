package com.lorvevik.launch

import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The launcher's start on this machine (README): Robolectric hosts the app as its manifest declares
 * it, JozzApplication then MainActivity, against the stand-in server. It lets the first screen
 * settle, prints the texts on screen and writes a screenshot to target/launcher.png. Not a test:
 * run it with -Dtest=StartLauncher.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h400dp-land")
class StartLauncher {
    @Test
    fun start() {
        val screen = LauncherScreen()
        screen.settle(2_000)
        println("On screen:\n" + screen.texts().joinToString("\n") { "  $it" })
        val view = screen.activity.get().window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File("target/launcher.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${file.absolutePath}")
    }
}
