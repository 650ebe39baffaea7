package com.lorbelio.fcemulator.android

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import com.lorbelio.fcemulator.stubs.AndroidKeyStoreProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The program's start on a machine without an Android device: Robolectric hosts it. Launches
 * MainActivity as the launcher does, prints the shelves and games the library screen shows, and
 * writes a picture of the window to target/start-screen.png. Run alone (its own JVM and graphics
 * mode): `mvn -B test -Dtest=StartProgram`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartProgram {
    @Test
    fun start() {
        AndroidKeyStoreProvider.install()
        val context = RuntimeEnvironment.getApplication()
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        val library = activity.libraryView ?: error("the library screen did not open")
        println("Shelves: " + library.filters.joinToString(" | ") { it.label })
        println("Games:")
        library.visibleGames.forEach { println("  " + library.localizedTitle(it) + "  [" + it.system + "]") }
        val root = activity.window.decorView
        val picture = Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888)
        fun draw() {
            root.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY))
            root.layout(0, 0, 1280, 720)
            root.draw(Canvas(picture))
        }
        // The first draw asks for the covers, which load on a worker and post back: the picture is
        // drawn again after giving them 2 s.
        draw()
        repeat(80) { Thread.sleep(25); shadowOf(Looper.getMainLooper()).idle() }
        draw()
        val file = File(System.getProperty("user.dir"), "target/start-screen.png")
        file.parentFile.mkdirs()
        file.outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen: " + file)
    }
}
