/*
 * Base class for the UI tests. start lets a test plant files, resets the view model factory,
 * creates MainActivity through Robolectric and waits for the first load. Every helper that acts
 * like a user (tap, icon, slide, answer) ends in idle, so the next step sees a settled state.
 * Results can be read two ways: model is the live ColorViewModel, while saved re-parses
 * library.json from disk. An assertion on saved therefore proves a change was persisted and not
 * only held in memory.
 */
package store.tastyplay.colordesk

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.lifecycle.ViewModelProvider
import java.io.ByteArrayOutputStream
import java.io.File
import org.junit.Rule
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Starts MainActivity as Android would and drives it as a user does; pickers are answered with files. */
abstract class AppTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    lateinit var activity: MainActivity
    /**
     * Looked up on each access. The provider hands back the same instance for the same activity,
     * so all reads see one model.
     */
    val model get() = ViewModelProvider(activity)[ColorViewModel::class.java]
    val dir get() = File(activity.filesDir, "colordesk")
    val saved get() = ColorCodec.parse(File(dir, "library.json").readBytes())

    /**
     * before runs ahead of the activity's creation, so a test can write files, such as a damaged
     * index, that the first load will find.
     */
    fun start(before: () -> Unit = {}) {
        before()
        // The factory keeps the first test's Application in a static field; each test has its own.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
    }
    /**
     * Background work runs off the main thread. The loop therefore drains the main looper and
     * sleeps in turn until the model is loaded and neither busy nor rendering. After 30 seconds
     * check throws "still busy" rather than hanging the test.
     */
    fun idle() {
        val end = System.currentTimeMillis() + 30_000
        while (!model.loaded || model.busy || model.rendering) {
            check(System.currentTimeMillis() < end) { "still busy" }
            shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(5)
        }
        compose.waitForIdle()
    }
    fun tap(text: String, i: Int = 0) { compose.onAllNodesWithText(text)[i].performClick(); idle() }
    fun icon(description: String) { compose.onNodeWithContentDescription(description).performClick(); idle() }
    fun ok() = tap("Понятно")
    /**
     * Uses the project's index in the model's list as the index among "Открыть" buttons. That
     * holds only while each listed project shows one such button, in the same order. A missing
     * name gives -1 and the node lookup fails.
     */
    fun open(name: String) { tap("Открыть", model.library.projects.indexOfFirst { it.name == name }) }
    /**
     * Takes the i-th node on the whole screen that accepts SetProgress and sets it straight to
     * value, in the slider's own units.
     */
    fun slide(i: Int, value: Float) {
        compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))[i]
            .performSemanticsAction(SemanticsActions.SetProgress) { it(value) }
        idle()
    }
    /**
     * Answers the latest activity started for a result with RESULT_OK and the given uri, as a file
     * picker would.
     */
    fun answer(uri: Uri) {
        val request = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
        idle()
    }
    fun file(name: String, bytes: ByteArray = byteArrayOf()): File = File(activity.cacheDir, name).apply { writeBytes(bytes) }
    fun image(w: Int, h: Int, format: Bitmap.CompressFormat = Bitmap.CompressFormat.PNG): ByteArray =
        ByteArrayOutputStream().also { Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }.compress(format, 90, it) }.toByteArray()
    fun shows(text: String) = compose.onAllNodesWithText(text, substring = true).onFirst().assertExists()
}
