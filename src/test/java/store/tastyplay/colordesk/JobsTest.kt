/*
 * Drives the whole app through its UI, one user job per test, and checks both the screen and what
 * reached library.json. Tests start from the seeded sample library of three photos and eight
 * styles. Most work on "Букет" and read it back from disk through project. Dialogs are dismissed
 * with ok, pickers answered with answer, and each step waits in idle, so assertions run against a
 * settled model. Russian labels act as selectors, so renaming a label in the app means changing it
 * here.
 */
package store.tastyplay.colordesk

import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.exifinterface.media.ExifInterface
import androidx.test.core.app.ApplicationProvider
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** One test a job of shared/JOBS.md, in its order. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h3000dp")
class JobsTest : AppTest() {
    /**
     * Reads the persisted version, so a check proves an edit was saved, not only shown.
     */
    private fun project(name: String) = saved.projects.first { it.name == name }
    /**
     * Entries are not closed one by one. ZipOutputStream closes the open entry when the next one
     * starts and when the stream closes.
     */
    private fun zip(vararg entries: Pair<String, ByteArray>) =
        ByteArrayOutputStream().also { ZipOutputStream(it).use { z -> entries.forEach { (n, b) -> z.putNextEntry(ZipEntry(n)); z.write(b) } } }.toByteArray()

    @Test fun firstStartSeedsTheLibraryOnce() {
        start()
        assertEquals(listOf("Кофе и окно", "Букет", "Блокнот"), saved.projects.map { it.name })
        assertEquals(PRESETS.map { it.name }, saved.styles.map { it.name })
        assertTrue(saved.initialized && saved.projects.all { it.sample })
        shows("Блокнот")
        // A second view model over the same application must load the existing library without
        // seeding again: still 3 projects and 8 styles.
        val again = ColorViewModel(activity.application)
        while (!again.loaded) shadowOf(Looper.getMainLooper()).idle()
        assertEquals(3 to 8, again.library.projects.size to again.library.styles.size)
    }

    @Test fun addingAJpegAppliesItsExifTurn() {
        start()
        val jpg = file("turned.jpg", image(40, 20, Bitmap.CompressFormat.JPEG))
        // EXIF orientation 6 means a quarter turn. The 40×20 input is stored as 20×40, while
        // inputWidth and inputHeight keep the file's own size.
        ExifInterface(jpg).apply { setAttribute(ExifInterface.TAG_ORIENTATION, "6"); saveAttributes() }
        tap("Выбрать JPG, PNG или WebP"); answer(Uri.fromFile(jpg))
        val p = model.current!!
        assertEquals(listOf(20, 40, 40, 20), p.source.run { listOf(width, height, inputWidth, inputHeight) })
        assertEquals(20 to 40, model.preview!!.after.run { width to height })
        assertEquals(p, saved.projects.last())
    }

    @Test fun colourAndLightEditsAreSavedAndRendered() {
        start(); open("Букет")
        val old = model.preview!!
        // Exposure 150 reads as 1.50 EV, hundredths of a stop, as in ColorEngineTest.
        slide(0, 150f); shows("1.50 EV")
        // After switching to the "Хрома" group, the second slider on screen is monochrome.
        tap("Хрома"); slide(1, 100f)
        assertEquals(150 to 100, project("Букет").adjust.run { exposure to monochrome })
        // A new preview key and changed histogram bins show that the preview was rendered again,
        // not reused.
        assertNotEquals(old.key, model.preview!!.key)
        assertFalse(old.histogram.bins.contentEquals(model.preview!!.histogram.bins)); shows("Гистограмма предпросмотра")
    }

    @Test fun turningAndFramingSetTheOutputSize() {
        start(); open("Букет")
        tap("Поворот"); tap("90°")
        // A quarter turn swaps the preview to portrait, 240×320.
        assertEquals(240 to 320, model.preview!!.after.run { width to height })
        tap("1:1"); tap("Кадр"); slide(0, 200f)
        val p = project("Букет")
        assertEquals(Geometry(turns = 1, ratio = "square", zoom = 200), p.geometry)
        // The preview renders at edge 1200, so its size must equal what ColorEngine.size predicts
        // for that edge.
        assertEquals(ColorEngine.size(p.source, p.geometry, 1200), model.preview!!.after.run { width to height })
    }

    @Test fun exportSizeAndQualityAreSavedAndUndone() {
        start(); open("Букет")
        tap("1024"); slide(3, 80f)
        assertEquals(1024 to 80, project("Букет").run { edge to quality })
        // Edge and quality were two separate edits. One undo reverts only quality, back to its
        // default 92, and keeps edge 1024.
        tap("Отмена")
        assertEquals(1024 to 92, project("Букет").run { edge to quality })
    }

    @Test fun undoRedoAndResetColour() {
        start(); open("Букет")
        slide(1, 40f); tap("Сброс цвета")
        // Setting contrast and resetting colour are two undo steps. Undoing the reset restores
        // contrast 40 and leaves one step to redo.
        assertEquals(Adjustments(), project("Букет").adjust); shows("Отмен: 2 · повторов: 0")
        tap("Отмена"); assertEquals(40, project("Букет").adjust.contrast); shows("Отмен: 1 · повторов: 1")
        tap("Повтор"); assertEquals(Adjustments(), project("Букет").adjust)
    }

    @Test fun undoKeepsTwentySteps() {
        start(); open("Букет")
        // 22 edits set quality to 70 through 91. History keeps only the states before the last 20
        // edits, that is 71 through 90. So 21 undos stop at 71, and the final undo changes
        // nothing.
        repeat(22) { model.edit(editState(model.current!!).copy(quality = 70 + it)); idle() }
        assertEquals(20, model.undoCount)
        repeat(21) { model.undo(); idle() }
        assertEquals(71, project("Букет").quality)
    }

    @Test fun variantIsAnOpenedCopy() {
        // The variant is appended at the end, opened at once, and shares the original's photo
        // source.
        start(); open("Букет"); icon("Создать вариант")
        val copy = saved.projects.last()
        assertEquals("Букет · вариант" to copy.id, copy.name to model.selected)
        assertEquals(project("Букет").source, copy.source)
    }

    // A width or height qualifier freezes a dialog with a text field (robolectric#8460): these two keep the default size.
    @Test @Config(qualifiers = "notnight") fun renameWithANote() {
        // The second "Имя" button belongs to "Букет", the second saved project. fields[0] is the
        // search box, so fields[1] and fields[2] are the dialog's name and note. A blank name
        // disables saving, and the trailing space of "Розы " is trimmed.
        start(); tap("Имя", 1)
        val fields = compose.onAllNodes(hasSetTextAction())
        fields[1].performTextReplacement(" ")
        compose.onNodeWithText("Сохранить").assertIsNotEnabled()
        fields[1].performTextReplacement("Розы "); fields[2].performTextReplacement("утро")
        tap("Сохранить")
        assertEquals("Розы" to "утро", saved.projects[1].run { name to note }); shows("утро")
    }

    @Test fun deleteAProject() {
        // The first project, "Кофе и окно", is removed once the deletion is confirmed.
        start(); compose.onAllNodesWithContentDescription("Удалить проект")[0].performClick()
        tap("Удалить")
        assertEquals(listOf("Букет", "Блокнот"), saved.projects.map { it.name })
    }

    @Test fun searchNarrowsTheList() {
        // Lowercase "бук" finds "Букет", so search ignores case, and only one "Открыть" button
        // remains.
        start(); compose.onNode(hasSetTextAction()).performTextInput("бук")
        compose.onAllNodesWithText("Открыть").assertCountEquals(1); shows("Букет")
    }

    @Test @Config(qualifiers = "notnight") fun saveAndDeleteAnOwnStyle() {
        start(); open("Букет")
        val list = compose.onNode(hasScrollToNodeAction())
        // Slider 0 is exposure, so the new style stores exposure 50.
        list.performScrollToNode(hasText("Экспозиция")); slide(0, 50f)
        list.performScrollToNode(hasText("Сохранить свой стиль")); tap("Сохранить свой стиль")
        compose.onAllNodes(hasSetTextAction()).onLast().performTextReplacement("Мой")
        tap("Сохранить")
        assertEquals("Мой" to 50, saved.styles.last().run { name to adjust.exposure })
        // Index 8 is the first delete button after the eight presets, which is the new style.
        compose.onAllNodesWithContentDescription("Удалить стиль")[8].performScrollTo().performClick()
        tap("Удалить")
        assertEquals(PRESETS.map { it.name }, saved.styles.map { it.name })
    }

    @Test fun applyAStyleToTheOpenPhotoButABatchNeedsPro() {
        start(); open("Букет")
        // While the open photo still renders, a style for one other photo renders it again with the same key.
        val renders = model.renders; runBlocking { renders.lock() }
        // press skips idle. The held render lock keeps the model rendering, so idle would only
        // wait out its 30-second limit. press pumps the looper 100 times instead.
        fun press(text: String) { compose.onAllNodesWithText(text)[0].performClick(); repeat(100) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(5) } }
        // "Тепло" goes to the open photo. The first toggle then selects another photo for "Моно".
        press("Тепло"); press("Понятно"); compose.onAllNodes(isToggleable())[0].performClick(); press("Моно")
        // Unlocking lets the held render finish, and the confirmation must count one photo.
        assertTrue(model.rendering); renders.unlock(); idle(); shows("Стиль применён: 1 фото"); ok()
        assertEquals(PRESETS[1].adjust to PRESETS[6].adjust, project("Букет").adjust to project("Кофе и окно").adjust)
        // With another photo toggled, "Моно" is refused as a PRO function, so "Блокнот" keeps
        // default adjustments.
        compose.onAllNodes(isToggleable())[2].performClick()
        tap("Моно"); shows("функция PRO"); ok()
        assertEquals(Adjustments(), project("Блокнот").adjust)
    }

    @Test fun exportAJpgAndAPng() {
        start(); open("Букет"); tap("Поворот"); tap("90°")
        // JPG is prepared first, then PNG. saved.outputs lists them as png, jpg, the newest first.
        tap("Подготовить JPG"); shows("Подготовлено 1 JPG"); ok(); tap("PNG"); ok()
        val (png, jpg) = saved.outputs
        assertEquals("PNG" to "JPG", png.kind to jpg.kind)
        val bitmap = BitmapFactory.decodeFile(File(dir, "outputs/${jpg.file}").path)
        // The exported JPG carries the quarter turn: 240×320.
        assertEquals(240 to 320, bitmap.width to bitmap.height)
        icon("Файлы"); shows("Букет.jpg"); shows("Букет.png")
    }

    @Test fun saveShareDeleteAndCleanUpAResult() {
        start(); open("Букет"); tap("PNG"); ok(); icon("Файлы")
        val out = File(dir, "outputs/${saved.outputs[0].file}")
        // The target starts twice as long as the output. Equal bytes afterwards prove the save
        // truncates the file rather than writing over its start.
        tap("Сохранить"); val target = file("saved.png", out.readBytes() + out.readBytes()); answer(Uri.fromFile(target)); ok()
        assertArrayEquals(out.readBytes(), target.readBytes())
        shadowOf(activity).clearNextStartedActivities(); tap("Передать")
        // The chooser starts asynchronously, so the test polls up to 2000 times, sleeping 5 ms
        // each time, until an activity appears.
        val chooser = (1..2000).firstNotNullOf { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(5); shadowOf(activity).nextStartedActivity }
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        // The shared uri must come from the app's own file provider authority.
        assertEquals("store.tastyplay.colordesk.files", send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!.authority)
        compose.onAllNodesWithContentDescription("Удалить результат")[0].performClick(); tap("Удалить")
        // After the result is deleted, cleanup removes its file and the outputs list is empty.
        tap("Очистить неиспользуемые файлы"); tap("Очистить"); shows("Освобождено")
        assertFalse(out.exists()); assertTrue(saved.outputs.isEmpty())
    }

    @Test fun exportTheBookAsZip() {
        start(); tap("Файлы"); tap("Создать ZIP всей книги"); shows("ZIP-книга готова"); ok()
        val zip = ZipFile(File(dir, "outputs/${saved.outputs[0].file}"))
        // The book holds library.json first, then one PNG per project named by its source id, in
        // project order.
        assertEquals(listOf("library.json") + saved.projects.map { "photos/${it.source.id}.png" }, zip.entries().toList().map { it.name })
        // The book's index is in copy form, so it parses only with the copy flag, and the projects
        // come back unchanged.
        assertEquals(saved.projects, ColorCodec.parse(zip.getInputStream(zip.getEntry("library.json")).readBytes(), true).projects)
    }

    @Test fun importAZipBookAsCopies() {
        start(); tap("Файлы"); tap("Создать ZIP всей книги"); ok()
        // A ZIP holding only notes.txt is refused with "Это не ZIP-книга".
        tap("Импортировать с просмотром"); answer(Uri.fromFile(file("other.zip", zip("notes.txt" to byteArrayOf(1)))))
        shows("Это не ZIP-книга"); ok()
        tap("Импортировать с просмотром"); answer(Uri.fromFile(File(dir, "outputs/${saved.outputs[0].file}")))
        shows("Состав ZIP-книги"); shows("• Блокнот")
        // Importing appends copies suffixed " · импорт" after the three originals. Each copy gets
        // its own photo source, giving 6 distinct source ids.
        tap("Добавить копии"); shows("3 фото, 8 стилей"); ok()
        assertEquals(listOf("Кофе и окно", "Букет", "Блокнот").map { "$it · импорт" }, saved.projects.drop(3).map { it.name })
        assertTrue(saved.projects.map { it.source.id }.distinct().size == 6)
    }

    @Test fun aDamagedIndexOpensReadOnlyAndRecoversFromAZipBook() {
        val damaged = "{ broken".toByteArray()
        // The damaged index is written before the activity starts, so the first load fails and the
        // app opens read-only.
        start { File(ApplicationProvider.getApplicationContext<Application>().filesDir, "colordesk/library.json").apply { parentFile!!.mkdirs(); writeBytes(damaged) } }
        assertTrue(model.readOnly); shows("Индекс не прочитан"); ok()
        tap("Справка"); tap("Сохранить повреждённый индекс")
        // The copy target is prefilled with 64 bytes, more than the damaged index, so equality
        // proves the copy replaced all of it.
        val copy = file("damaged.json", ByteArray(64)); answer(Uri.fromFile(copy)); ok()
        assertArrayEquals(damaged, copy.readBytes())
        val png = image(8, 6)
        // The hash is computed from the PNG itself, so staging accepts the photo.
        val p = ColorProject(name = "Фото", source = PhotoSource(uid(), hashBytes(png), 8, 6, 8, 6))
        val book = zip("library.json" to ColorCodec.library(ColorLibrary(projects = listOf(p)), true), "photos/${p.source.id}.png" to png)
        tap("Восстановить из ZIP-книги"); answer(Uri.fromFile(file("book.zip", book)))
        tap("Добавить копии"); ok()
        // Recovery clears read-only. The library then holds only the imported copy, and the
        // samples are not seeded.
        assertFalse(model.readOnly); assertEquals(listOf("Фото · импорт"), saved.projects.map { it.name })
    }

    @Test fun themeFollowsTheChoice() {
        start(); tap("Справка"); tap("Тёмная")
        assertEquals(2, saved.theme)
        val shot = compose.onRoot().captureToImage().asAndroidBitmap()
        // A pixel at the left edge, halfway down, must be dark, with luminance under 0.2.
        assertTrue(Color.luminance(shot.getPixel(4, shot.height / 2)) < 0.2f)
    }

    @Test fun helpAndPrivacy() {
        start(); tap("Справка"); shows("До и после"); shows("Метаданные и папки")
        tap("Политика конфиденциальности"); shows("пока вы сами не сохраните")
    }

    @Test fun proIsUnpaidSoABatchExportRefusesWhileOnePhotoWorks() {
        start(); tap("PRO"); shows("PRO купить нельзя"); ok()
        // With two photos toggled, "Пакет JPG" is a batch.
        open("Букет"); compose.onAllNodes(isToggleable()).run { get(0).performClick(); get(1).performClick() }
        tap("Пакет JPG"); shows("функция PRO"); ok()
        assertTrue(saved.outputs.isEmpty())
        // Clearing the first toggle leaves one photo, so the export goes through and yields only
        // "Букет.jpg".
        compose.onAllNodes(isToggleable())[0].performClick(); tap("Пакет JPG"); ok()
        assertEquals(listOf("Букет.jpg"), saved.outputs.map { it.name })
    }

    @Test fun aMessageIsClearedByGotIt() {
        start(); tap("Выбрать JPG, PNG или WebP"); answer(Uri.fromFile(file("note.txt", "text".toByteArray())))
        shows("Нужен JPG, PNG или WebP"); ok()
        // ok clears model.message, and no text containing "Нужен" remains on screen.
        assertNull(model.message); compose.onAllNodesWithText("Нужен", substring = true).assertCountEquals(0)
    }
}
