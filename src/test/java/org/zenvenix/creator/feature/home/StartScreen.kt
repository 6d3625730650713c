/*
 * Starts the app through the launcher intent its manifest declares, resolving the activity class
 * by name so that callers never name it. StartScreen then draws that first screen into a PNG file.
 * launchHome runs the activity through setup, so it is created, started and resumed before callers
 * use it.
 */
package org.zenvenix.creator.feature.home

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.zenvenix.creator.BackendRule
import java.io.File

/** Starts the activity the manifest's launcher intent names, as a launcher does; [extras] are what a sender adds. */
fun launchHome(extras: Intent.() -> Unit = {}): AppCompatActivity {
    val app = RuntimeEnvironment.getApplication()
    // The !! throws at once if the manifest declares no launcher activity for the package. Extras
    // are applied to the intent before the activity is built, so the activity sees them on
    // creation.
    val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!.apply(extras)
    @Suppress("UNCHECKED_CAST")
    val type = Class.forName(intent.component!!.className) as Class<AppCompatActivity>
    return Robolectric.buildActivity(type, intent).setup().get()
}

/**
 * The start command (README, "Start"), not a test (its name keeps it out of the suite):
 * `mvn -B test -Dtest=StartScreen` starts the stand-in backend on loopback, points the host setting
 * at it (BackendRule), launches the manifest's launcher activity and saves what the screen shows,
 * drawn with native graphics, to <build dir>/start-screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartScreen {
    @get:Rule val rule = BackendRule()

    @Test
    fun start() {
        val screen = launchHome().window.decorView
        // Lets posted main-thread work finish so that the drawing includes it.
        shadowOf(Looper.getMainLooper()).idle()
        val picture = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(picture))
        // Falls back to "target" when no build.dir property is set. The bitmap is written at PNG
        // quality 100, and use closes the stream.
        val file = File(System.getProperty("build.dir") ?: "target", "start-screen.png")
        file.outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("The start screen is in ${file.absolutePath}")
    }
}
