/*
 * Exercises ColorStore on the app's files directory. It covers four areas: the guard that refuses
 * writes once library.json changes behind the store's back, recovery from a corrupt index, staging
 * ZIP books into cache directories, and cleanup of unreferenced files. Helpers build small PNGs
 * and ZIPs in memory, so each case controls exactly which entries exist.
 */
package store.tastyplay.colordesk

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Color
import androidx.test.core.app.ApplicationProvider
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.coroutines.EmptyCoroutineContext
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ColorStoreTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val root = File(app.filesDir, "colordesk")
    private val index = File(root, "library.json")
    private fun png(c: Int) = ByteArrayOutputStream().also {
        Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).apply { eraseColor(c) }.compress(Bitmap.CompressFormat.PNG, 100, it)
    }.toByteArray()
    private fun ColorStore.photo(c: Int) = addPhoto(ByteArrayInputStream(png(c)))
    /**
     * Writes the name/bytes pairs as ZIP entries in the given order, with no checks, so tests can
     * build malformed books.
     */
    private fun zip(vararg e: Pair<String, ByteArray>) = ByteArrayOutputStream().also { b ->
        ZipOutputStream(b).use { z -> e.forEach { (n, d) -> z.putNextEntry(ZipEntry(n)); z.write(d); z.closeEntry() } }
    }.toByteArray()

    @Test fun guardRefusesAfterIndexChangedOnDisk() {
        // After its own saves, the store knows the index it last wrote. The outside write below
        // makes that record stale.
        val s = ColorStore(app); s.save(s.load()); s.save(ColorLibrary(theme = 1))
        index.writeBytes(ColorCodec.library(ColorLibrary(theme = 2)))
        // Saving and adding a photo are both refused while the file on disk differs from the
        // store's last write. load re-reads the outside version and lifts the refusal.
        assertThrows(IllegalStateException::class.java) { s.save(ColorLibrary()) }
        assertThrows(IllegalStateException::class.java) { s.photo(Color.RED) }
        assertEquals(2, s.load().theme); s.save(ColorLibrary())
    }

    @Test fun recoverySaveKeepsCorruptIndex() {
        // An unparsable index loads as an empty library and sets blocked. A plain save is then
        // refused, so the broken file is not overwritten.
        val s = ColorStore(app); index.writeBytes("{\"schema\":".toByteArray())
        assertEquals(ColorLibrary(), s.load()); assertNotNull(s.blocked)
        assertThrows(IllegalStateException::class.java) { s.save(ColorLibrary()) }
        val bad = "[1,".toByteArray(); index.writeBytes(bad)
        // The recovery flag still refuses when the file changed after the load that saw it. A
        // fresh load lets the recovery save through.
        assertThrows(IllegalStateException::class.java) { s.save(ColorLibrary(), true) }
        s.load(); s.save(ColorLibrary(theme = 1), true)
        // The recovery save keeps the corrupt bytes as corrupt-<digits>-<uuid>.json. The kept file
        // must hold the latest broken content.
        val kept = root.listFiles()!!.filter { it.name.matches(Regex("corrupt-\\d+-[a-f0-9-]{36}\\.json")) }
        assertArrayEquals(bad, kept.single().readBytes())
        assertNull(s.blocked); assertEquals(1, ColorStore(app).load().theme)
    }

    @Test fun stageRefusesForeignMissingExtraAndAlteredPhotos() {
        val s = ColorStore(app); val src = s.photo(Color.RED); val lib = ColorLibrary(listOf(fullProject(src)), initialized = true)
        // Round trip: archive writes a book of lib and outputFile locates it. stage then unpacks
        // it into a directory and returns the parsed library.
        val book = s.stage(s.outputFile(s.archive(lib)).inputStream())
        assertEquals(lib, book.library)
        val json = "library.json" to ColorCodec.library(lib, true)
        val photo = "photos/${src.id}.png" to File(root, "sources/${src.id}.png").readBytes()
        val own = s.stage(ByteArrayInputStream(zip(json, photo))).directory
        // Refused books: an entry name containing .., a missing photo, an extra unreferenced
        // photo, and a photo whose bytes no longer match its hash.
        listOf(zip(json, photo, "x/../evil" to byteArrayOf(1)), zip(json), zip(json, photo, "photos/${uid()}.png" to photo.second),
            zip(json, photo.first to png(Color.BLUE))
        ).forEach { rejects { s.stage(ByteArrayInputStream(it)) } }
        // Only the two accepted stages leave a color-import- directory, so every refused stage
        // removes its partial work. The .. entry never lands outside it.
        assertEquals(setOf(book.directory, own), app.cacheDir.listFiles()!!.filter { it.name.startsWith("color-import-") }.toSet())
        assertFalse(File(app.cacheDir, "evil").exists())
    }

    @Test fun cleanupDeletesOnlyUnreferencedFiles() {
        val s = ColorStore(app); val a = s.photo(Color.RED); val b = s.photo(Color.GREEN); val p = fullProject(a)
        // kept and lost are both outputs of the same project, but only kept is listed in the
        // library handed to cleanup.
        val kept = s.image(p, "PNG", EmptyCoroutineContext); val lost = s.image(p, "JPG", EmptyCoroutineContext)
        val other = File(root, "sources/notes.txt").apply { writeText("x") }
        // These should go: the photo of an unused source, the unlisted output and a leftover .part
        // file. notes.txt, which is not named like a store file, should stay.
        val gone = listOf(File(root, "sources/${b.id}.png"), File(root, "outputs/${lost.file}"),
            File(root, "outputs/${uid()}.zip.part").apply { writeText("part") })
        val size = gone.sumOf { it.length() }
        // cleanup returns the bytes it freed, which must equal the total size of exactly these
        // files.
        assertEquals(size, s.cleanup(ColorLibrary(listOf(p), outputs = listOf(kept))))
        gone.forEach { assertFalse(it.exists()) }
        // The referenced photo still decodes and the listed output still resolves.
        s.bitmap(a).recycle(); s.outputFile(kept); assertTrue(other.exists())
    }
}
