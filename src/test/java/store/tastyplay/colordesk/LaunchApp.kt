/*
 * Passes once the sample project "Блокнот" is on screen, which means the first load and seeding
 * have finished. If it never appears, the test fails by timeout after 30 seconds. The root is then
 * captured and written as a PNG whose size is printed.
 */
package store.tastyplay.colordesk

import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import android.graphics.Bitmap
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File

/**
 * Starts the app in its host here, Robolectric: launches MainActivity as Android would, waits until
 * the first load has finished and writes a PNG of the screen. Not part of `mvn test` (the name does
 * not end in Test): `mvn -B test -Dtest=LaunchApp [-Dshot=target/shot.png]`.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class LaunchApp {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // fetchSemanticsNodes returns an empty list rather than failing, so waitUntil can keep
        // polling until the text appears.
        compose.waitUntil(30_000) { compose.onAllNodesWithText("Блокнот").fetchSemanticsNodes().isNotEmpty() }
        // A relative path resolves against the working directory. The parent folder is created, so
        // a fresh path such as target/ works.
        val shot = File(System.getProperty("shot") ?: "target/shot.png").absoluteFile
        shot.parentFile!!.mkdirs()
        val image = compose.onRoot().captureToImage().asAndroidBitmap()
        shot.outputStream().use { image.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot ${image.width}x${image.height} -> $shot")
    }
}
