/*
 * Keeps a photo-editing library in app storage: a JSON index written through AtomicFile, PNG
 * working copies of imported photos, and exported JPG, PNG or ZIP results, all under one
 * size-capped folder. Before writing, the public write paths call guard, which compares a hash of
 * the index on disk with the hash recorded by the last load or save, so load must run before any
 * write. New files go through managed, which builds a .part file, checks its size and the free
 * space, checks the guard again and then renames the file. ZIP books are imported in two steps:
 * stage unpacks and verifies the archive in the cache, then materialize copies the photos in under
 * fresh ids and returns a library without saving it.
 */
package store.tastyplay.colordesk

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ColorSpace
import android.graphics.Matrix
import android.util.AtomicFile
import androidx.exifinterface.media.ExifInterface
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FilterInputStream
import java.io.InputStream
import java.io.OutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import kotlin.coroutines.CoroutineContext

class ColorStore(private val context: Context) {
    private val root = File(context.filesDir, "colordesk").apply { mkdirs() }
    private val sources = File(root, "sources").apply { mkdirs() }
    private val outputs = File(root, "outputs").apply { mkdirs() }
    private val index = AtomicFile(File(root, "library.json"))
    /**
     * The cap covers every file under the root that room sums, including the index, corrupt copies
     * and leftover .part files.
     */
    private val storageCap = 384L * 1024L * 1024L
    /**
     * Holds a user-facing message after a failed load. While it is set, guard rejects every write
     * except those made in recovery mode, and a successful save clears it.
     */
    var blocked: String? = null
        private set
    /**
     * Hash of the index bytes last read or written. It is null when no index file existed, which
     * matches bytes returning null, so a first save on a fresh install passes guard.
     */
    private var baseline: String? = null

    private fun bytes(): ByteArray? {
        // Returns null only when neither the index nor a .bak file beside it exists. Otherwise the
        // read is capped at 2 MiB and throws past that.
        if (!index.baseFile.exists() && !File(index.baseFile.path + ".bak").exists()) return null
        return index.openRead().use { it.readBounded(2L * 1024L * 1024L) }
    }

    fun load(): ColorLibrary {
        // A read failure leaves baseline untouched. A parse failure still records the hash of the
        // bytes read, so a recovery save can then overwrite the damaged index.
        val data = try {
            bytes()
        } catch (_: Exception) {
            blocked = "Индекс не прочитан. Сохраните повреждённую копию и импортируйте свою ZIP-книгу."
            return ColorLibrary()
        }
        baseline = data?.let(::hashBytes)
        return try { if (data == null) ColorLibrary() else ColorCodec.parse(data) }
        catch (_: Exception) {
            blocked = "Индекс не прочитан. Сохраните повреждённую копию и импортируйте свою ZIP-книгу. Исходные файлы остаются."
            ColorLibrary()
        }
    }

    // Refuses to write when the index on disk differs from the one last loaded or saved.
    private fun guard(recovery: Boolean = false) {
        // Recovery mode skips only the blocked check. The hash comparison still runs, so an index
        // changed since the last load or save stops every write.
        if (!recovery) blocked?.let { error(it) }
        if (bytes()?.let(::hashBytes) != baseline)
            error("Библиотека изменилась. Закройте и снова откройте приложение.")
    }

    fun save(l: ColorLibrary, recovery: Boolean = false) {
        guard(recovery)
        val data = ColorCodec.library(l)
        // In recovery after a failed load, the current bytes are first copied to a uniquely named
        // corrupt-*.json under the root, so they survive when the index is replaced.
        if (recovery && blocked != null) bytes()?.also { File(root, "corrupt-${System.currentTimeMillis()}-${uid()}.json").writeBytes(it) }
        val out = index.startWrite()
        // If the write fails, failWrite discards the partial file and the old index stays.
        // Baseline and blocked change only after finishWrite returns.
        try {
            out.write(data); index.finishWrite(out)
            baseline = hashBytes(data); blocked = null
        } catch (error: Throwable) { index.failWrite(out); throw error }
    }

    private fun room(extra: Long = 0L) {
        // Sums all files under the root at call time. Once usage exceeds the cap, even extra = 0
        // fails because the range becomes empty. For example, with 380 MiB used, an extra of 10
        // MiB fails because only 4 MiB remain.
        val used = root.walkTopDown().filter(File::isFile).sumOf(File::length)
        require(extra in 0..(storageCap - used)) { "Хранилище заполнено (384 МиБ). Сохраните нужные копии и удалите лишние проекты/результаты." }
    }

    // Builds into a .part file and renames it into place only after the size and storage checks pass.
    private fun managed(file: File, cap: Long, recovery: Boolean = false, build: (File) -> Unit) {
        // Both the target and its .part file must be absent, so a clash of ids or a leftover part
        // aborts the build instead of overwriting a file.
        guard(recovery); require(!file.exists())
        val temp = File(file.parentFile, "${file.name}.part"); require(!temp.exists())
        try {
            // room runs after the build, so the new .part bytes already count toward the cap. The
            // second guard catches an index that changed while the file was being built. The
            // finally deletes the .part on any failure and does nothing after a successful rename.
            build(temp); require(temp.length() in 1..cap) { "Результат больше допустимого размера" }; room()
            guard(recovery); require(temp.renameTo(file)) { "Файл не сохранён" }
        } finally { temp.delete() }
    }

    private fun InputStream.readBounded(limit: Long): ByteArray = ByteArrayOutputStream().also { copyBounded(it, limit) }.toByteArray()
    /**
     * Throws as soon as the running total passes the limit, before that chunk is written, so out
     * never receives more than limit bytes. Returns the number of bytes copied.
     */
    private fun InputStream.copyBounded(out: OutputStream, limit: Long): Long {
        var total = 0L; val buffer = ByteArray(65536)
        while (true) {
            val count = read(buffer); if (count < 0) break
            total += count; require(total <= limit) { "Файл слишком большой" }; out.write(buffer, 0, count)
        }
        return total
    }

    fun addPhoto(input: InputStream): PhotoSource {
        guard()
        // The whole input, at most 40 MiB, is held in memory so the bounds decode, the full decode
        // and the EXIF read can all reuse it.
        val data = input.use { it.readBounded(40L * 1024L * 1024L) }
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(data, 0, data.size, bounds)
        // The header-only decode gives size and type without pixels. A failed decode leaves the
        // width at -1 and the mime type null, and this same check rejects both.
        require(bounds.outWidth in 1..20000 && bounds.outHeight in 1..20000 &&
            bounds.outWidth.toLong() * bounds.outHeight <= 100_000_000L &&
            bounds.outMimeType in listOf("image/jpeg", "image/png", "image/webp")
        ) { "Нужен JPG, PNG или WebP до 40 МиБ /100 Мп" }
        // Doubles the sample until the longer side is at most 4096 and the pixel count at most 8
        // M. For example, 6000×4000 fails at sample 1 because 6000 > 4096. At sample 2 the longer
        // side is 3000 and the count is 6 M, so sample stays 2.
        var sample = 1
        while (maxOf(bounds.outWidth, bounds.outHeight) / sample > 4096 ||
            bounds.outWidth.toLong() * bounds.outHeight / sample / sample > 8_000_000L) sample *= 2
        var source = BitmapFactory.decodeByteArray(data, 0, data.size, BitmapFactory.Options().apply {
            inSampleSize = sample; inPreferredConfig = Bitmap.Config.ARGB_8888
            inPreferredColorSpace = ColorSpace.get(ColorSpace.Named.SRGB)
        }) ?: error("Фото не прочитано")
        val exif = runCatching { ExifInterface(ByteArrayInputStream(data)) }.getOrNull()
        try {
            val matrix = Matrix()
            // Mirrors first, then rotates by the EXIF angle. Missing or unreadable EXIF leaves the
            // identity matrix, and the bitmap is kept as decoded.
            if (exif?.isFlipped == true) matrix.setScale(-1f, 1f)
            if (exif != null) matrix.postRotate(exif.rotationDegrees.toFloat())
            // createBitmap may return the same instance, and that one must not be recycled here
            // because the finally recycles source.
            if (!matrix.isIdentity) source = Bitmap.createBitmap(source, 0, 0, source.width, source.height, matrix, true).also { if (it !== source) source.recycle() }
            // Rechecked on the final oriented bitmap, since the earlier limits were computed from
            // the header rather than from the decoded result.
            require(source.width <= 4096 && source.height <= 4096 && source.width.toLong() * source.height <= 8_000_000L)
            val id = uid(); val file = File(sources, "$id.png")
            managed(file, 40L * 1024L * 1024L) { target ->
                target.outputStream().use { check(source.compress(Bitmap.CompressFormat.PNG, 100, it)) }
            }
            // The record keeps the oriented working-copy size, the original header size and the
            // hash of the written PNG, which source checks on every later read.
            return PhotoSource(id, hashFile(file), source.width, source.height, bounds.outWidth, bounds.outHeight)
        } finally { source.recycle() }
    }

    /**
     * Every read of a working copy checks the id format, a size between 1 byte and 40 MiB, and the
     * stored hash, so a missing or altered file throws.
     */
    private fun source(a: PhotoSource): File {
        require(validId(a.id))
        val file = File(sources, "${a.id}.png")
        if (!file.isFile || file.length() !in 1..(40L * 1024L * 1024L) || hashFile(file) != a.sha)
            throw IllegalArgumentException("Рабочая копия фото отсутствует или повреждена. Импортируйте свою ZIP-книгу.")
        return file
    }

    fun bitmap(a: PhotoSource, preview: Boolean = false): Bitmap {
        val file = source(a)
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.path, bounds)
        // The stored dimensions and the PNG type must match the record before the full decode
        // runs.
        require(bounds.outWidth == a.width && bounds.outHeight == a.height && bounds.outMimeType == "image/png")
        var sample = 1
        // For previews, the sample doubles until the longer side is at most 1200. For example,
        // 4000 → 2000 → 1000 gives sample 4. Full decodes use sample 1.
        if (preview) while (maxOf(a.width, a.height) / sample > 1200) sample *= 2
        return BitmapFactory.decodeFile(file.path, BitmapFactory.Options().apply {
            inSampleSize = sample; inPreferredConfig = Bitmap.Config.ARGB_8888
            inPreferredColorSpace = ColorSpace.get(ColorSpace.Named.SRGB)
        }) ?: error("Рабочая копия не прочитана")
    }

    /**
     * On success, geometric and result are handed to the returned Preview and not recycled here.
     * On failure both are recycled, and the decoded source is recycled in every case.
     */
    fun preview(p: ColorProject, key: String, context: CoroutineContext): Preview {
        checkProject(p)
        val source = bitmap(p.source, true)
        try {
            val geometric = ColorEngine.geometry(source, p.geometry, 1200)
            var result: Bitmap? = null
            try { result = ColorEngine.colors(geometric, p.adjust, context); return Preview(key, geometric, result, ColorEngine.histogram(result)) }
            catch (error: Throwable) { geometric.recycle(); result?.recycle(); throw error }
        } finally { source.recycle() }
    }

    private fun newOutput(name: String, kind: String, w: Int = 0, h: Int = 0, build: (File) -> Unit): ColorOutput {
        val id = uid(); val file = File(outputs, "$id.${kind.lowercase()}")
        // ZIP results may reach 128 MiB and images 40 MiB. The stored file name is the fresh id
        // plus the lowercased kind, while the display name comes from safeName.
        managed(file, if (kind == "ZIP") 128L * 1024L * 1024L else 40L * 1024L * 1024L, build = build)
        return ColorOutput(id, "${safeName(name)}.${kind.lowercase()}", file.name, kind, file.length(), hashFile(file), w, h)
    }

    fun image(p: ColorProject, kind: String, context: CoroutineContext): ColorOutput {
        guard(); checkProject(p); require(kind in listOf("JPG", "PNG"))
        val source = bitmap(p.source)
        var geometric: Bitmap? = null; var colored: Bitmap? = null; var exported: Bitmap? = null
        try {
            geometric = ColorEngine.geometry(source, p.geometry, p.edge)
            colored = ColorEngine.colors(geometric, p.adjust, context)
            // Only JPG gets an extra bitmap from ColorEngine.jpeg. Result is always one of the
            // tracked bitmaps, so the finally recycles it after the file is written.
            exported = if (kind == "JPG") ColorEngine.jpeg(colored) else null
            val result = exported ?: colored
            return newOutput(p.name, kind, result.width, result.height) { target ->
                target.outputStream().use {
                    check(result.compress(if (kind == "JPG") Bitmap.CompressFormat.JPEG else Bitmap.CompressFormat.PNG, p.quality, it))
                }
            }
        } finally { source.recycle(); geometric?.recycle(); colored?.recycle(); exported?.recycle() }
    }

    fun archive(l: ColorLibrary): ColorOutput {
        guard(); checkLibrary(l)
        // Projects that share a photo put it in the archive only once.
        val sources = l.projects.map { it.source }.distinctBy { it.id }
        val data = ColorCodec.library(l, true)
        val files = sources.associateWith { source(it) }
        // Sums the uncompressed sizes before anything is written. managed later checks the
        // finished ZIP against the same 128 MiB.
        require(data.size + files.values.sumOf(File::length) <= 128L * 1024L * 1024L) { "Книга больше 128 МиБ. Сохраните отдельные изображения или уменьшите число проектов." }
        return newOutput("Книга цвета", "ZIP") { target ->
            ZipOutputStream(target.outputStream().buffered()).use { zip ->
                zip.putNextEntry(ZipEntry("library.json")); zip.write(data); zip.closeEntry()
                // The entry names are the ones stage accepts: library.json plus photos/<id>.png
                // for each source.
                files.forEach { (photo, file) -> zip.putNextEntry(ZipEntry("photos/${photo.id}.png")); file.inputStream().use { it.copyTo(zip) }; zip.closeEntry() }
            }
        }
    }

    fun stage(input: InputStream): ImportedBook {
        // Recovery mode lets a book be imported even while the index is blocked.
        guard(true)
        val directory = File(context.cacheDir, "color-import-${uid()}").also { check(it.mkdirs()) }; var total = 0L
        var indexData: ByteArray? = null; val entries = linkedSetOf<String>()
        // Caps the raw bytes read from the archive, whatever the entries claim.
        val limited = object : FilterInputStream(input) {
            var count = 0L
            override fun read(): Int { val byte = super.read(); if (byte >= 0) { count++; require(count <= 128L * 1024L * 1024L) }; return byte }
            override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
                val size = super.read(buffer, offset, length); if (size > 0) { count += size; require(count <= 128L * 1024L * 1024L) }; return size
            }
        }
        val book = try {
            ZipInputStream(limited).use { zip ->
                while (true) {
                    val entry = zip.nextEntry ?: break
                    // Rejects directories, a 26th entry, repeated names, and any name other than
                    // library.json or photos/<uuid>.png.
                    require(!entry.isDirectory && entries.size < 25 && entries.add(entry.name) &&
                        (entry.name == "library.json" || Regex("photos/[a-f0-9]{8}(-[a-f0-9]{4}){3}-[a-f0-9]{12}\\.png").matches(entry.name))) {
                        "Это не ZIP-книга «Цвет рядом»"
                    }
                    if (entry.name == "library.json") { val data = zip.readBounded(2L * 1024L * 1024L); indexData = data; total += data.size }
                    else {
                        // The part after photos/ is just the uuid file name, so each photo lands
                        // directly in the staging directory.
                        val destination = File(directory, entry.name.substringAfter('/'))
                        destination.outputStream().use { total += zip.copyBounded(it, 40L * 1024L * 1024L) }
                    }
                    require(total <= 128L * 1024L * 1024L); zip.closeEntry()
                }
            }
            val library = ColorCodec.parse(indexData ?: error("Нет индекса в ZIP"), true)
            val sources = library.projects.map { it.source }.distinctBy { it.id }
            // The archive must hold exactly the photos the index references, with none extra and
            // none missing.
            require(entries == sources.map { "photos/${it.id}.png" }.toSet() + "library.json") { "Состав ZIP не совпадает с книгой" }
            sources.forEach { source ->
                val file = File(directory, "${source.id}.png"); require(hashFile(file) == source.sha)
                val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }; BitmapFactory.decodeFile(file.path, bounds)
                require(bounds.outMimeType == "image/png" && bounds.outWidth == source.width && bounds.outHeight == source.height)
                // A coarse decode at 1/32 scale shows the pixel data is readable without
                // allocating the full image.
                BitmapFactory.decodeFile(file.path, BitmapFactory.Options().apply { inSampleSize = 32; inPreferredConfig = Bitmap.Config.ARGB_8888 })
                    ?.recycle() ?: error("Фото в ZIP не прочитано")
            }
            ImportedBook(library, directory, total)
        } catch (error: Throwable) { directory.deleteRecursively(); input.close(); throw error }
        input.close()
        return book
    }

    fun materialize(book: ImportedBook): ColorLibrary {
        // Checks room for the full unpacked size of the book before copying, and runs in recovery
        // mode like stage.
        guard(true); room(book.bytes)
        // Each distinct photo is copied under a new id, so imported sources get fresh file names.
        // The returned copy keeps the hash and size.
        val mapped = book.library.projects.map { it.source }.distinctBy { it.id }.associateWith { source ->
            val id = uid(); managed(File(sources, "$id.png"), 40L * 1024L * 1024L, true) { target ->
                File(book.directory, "${source.id}.png").inputStream().use { input -> target.outputStream().use { input.copyBounded(it, 40L * 1024L * 1024L) } }
            }
            source.copy(id = id)
        }
        // Projects and styles get fresh ids and an import suffix on a shortened name. Outputs are
        // dropped because their files are not in the book.
        val now = System.currentTimeMillis()
        return book.library.copy(
            projects = book.library.projects.map { p -> p.copy(id = uid(), name = "${p.name.take(68)} · импорт", source = mapped.getValue(p.source), created = now, updated = now) },
            styles = book.library.styles.map { it.copy(id = uid(), name = "${it.name.take(50)} · импорт") },
            outputs = emptyList(), initialized = true
        )
    }

    fun outputFile(o: ColorOutput): File {
        // The stored file name must be exactly the id with the lowercased kind as its extension,
        // as newOutput writes it.
        require(validId(o.id) && o.file == "${o.id}.${o.kind.lowercase()}")
        val file = File(outputs, o.file)
        if (!file.isFile || file.length() != o.bytes || hashFile(file) != o.sha)
            throw IllegalArgumentException("Результат отсутствует или повреждён. Подготовьте его заново.")
        return file
    }

    fun recoveryFile(): File {
        // Copies the raw index bytes, even when they do not parse, into the cache, replacing any
        // earlier copy.
        val data = bytes() ?: error("Индекса пока нет")
        return File(context.cacheDir, "color-recovery").also { it.mkdirs() }
            .let { File(it, "library-recovery.json").apply { writeBytes(data) } }
    }

    /**
     * Deletes files that the given library does not reference, so it must be given the current
     * library. Returns the bytes freed by successful deletes only.
     */
    fun cleanup(l: ColorLibrary): Long {
        guard()
        val live = l.projects.map { "${it.source.id}.png" }.toSet() to l.outputs.map(ColorOutput::file).toSet()
        var freed = 0L
        listOf(sources to live.first, outputs to live.second).forEach { (folder, keep) ->
            folder.listFiles().orEmpty().forEach { file ->
                if (file.isFile && file.name.matches(Regex("[a-f0-9]{8}(-[a-f0-9]{4}){3}-[a-f0-9]{12}\\.(png|jpg|zip)(\\.part)?")) &&
                    file.name !in keep) { val size = file.length(); if (file.delete()) freed += size }
            }
        }
        return freed
    }
}
