/*
 * Holds the editor's shared data: the ratio keys, the preset styles, helpers for random ids and
 * SHA-256 hex digests, conversion between a project and its edit state, and the validators. Each
 * validator checks through require, so a failed check throws IllegalArgumentException.
 * checkLibrary runs the whole chain: it calls checkProject for each project, and checkProject in
 * turn calls checkText and checkAdjust.
 */
package store.tastyplay.colordesk

import java.io.File
import java.security.MessageDigest
import java.util.Locale
import java.util.UUID

/**
 * The keys are the only values checkProject accepts for geometry.ratio, and linkedMapOf keeps them
 * in the listed order.
 */
val RATIOS = linkedMapOf(
    "original" to "Весь кадр", "square" to "1:1", "landscape" to "4:3",
    "portrait" to "3:4", "wide" to "16:9", "tall" to "9:16"
)

/**
 * Every preset value must fall in the ranges checkAdjust enforces; for example, curve1 = 36 lies
 * in 10..40 and curve2 = 55 lies in 40..60.
 */
val PRESETS = listOf(
    ColorStyle("neutral", "Нейтрально", Adjustments()),
    ColorStyle("warm", "Тепло", Adjustments(shadows = 12, temperature = 28, saturation = 8)),
    ColorStyle("cool", "Прохлада", Adjustments(contrast = 10, temperature = -24, tint = 6)),
    ColorStyle("soft", "Мягко", Adjustments(contrast = -16, shadows = 24, highlights = -18, saturation = -5)),
    ColorStyle("contrast", "Контраст", Adjustments(contrast = 30, shadows = -8, vibrance = 18)),
    ColorStyle("quiet", "Спокойно", Adjustments(highlights = -12, temperature = 8, saturation = -25)),
    ColorStyle("mono", "Моно", Adjustments(contrast = 20, monochrome = 100)),
    ColorStyle("fade", "Пастель", Adjustments(contrast = -10, saturation = -16, curve1 = 36, curve2 = 55))
)

/**
 * The built-in styles of a new library: PRESETS with library ids.
 */
object Studio {
    // Each call gives every copy a fresh random id, so two calls return styles with different ids.
    fun builtInStyles() = PRESETS.map { it.copy(id = uid(), system = true) }
}

fun uid() = UUID.randomUUID().toString()
/**
 * Accepts only lowercase hex in the 8-4-4-4-12 layout, which is the form UUID.toString produces.
 */
fun validId(value: String) = Regex("[a-f0-9]{8}(-[a-f0-9]{4}){3}-[a-f0-9]{12}").matches(value)
fun hashBytes(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

fun hashFile(file: File): String {
    val digest = MessageDigest.getInstance("SHA-256")
    // Reads the file in 64 KiB chunks, so the whole file is never held in memory at once.
    file.inputStream().use { input ->
        val buffer = ByteArray(64 * 1024)
        while (true) {
            val read = input.read(buffer)
            if (read < 0) break
            // Only the first read bytes are fed to the digest, because the last chunk may fill
            // just part of the buffer.
            digest.update(buffer, 0, read)
        }
    }
    // "%02x" writes each of the 32 digest bytes as two hex digits, giving the 64 characters that
    // the sha checks require.
    return digest.digest().joinToString("") { "%02x".format(it) }
}

/**
 * Control characters and path or reserved characters become spaces. The result is trimmed and cut
 * to 80 characters, and a blank result falls back to the default name.
 */
fun safeName(value: String) = value
    .replace(Regex("""[\p{Cntrl}/\\:*?"<>|]"""), " ")
    .trim().take(80).ifBlank { "Фото" }
fun editState(p: ColorProject) = EditState(p.adjust, p.geometry, p.edge, p.quality)

/**
 * Besides copying the four edit fields, this also stamps updated with the current time.
 */
fun withEdit(p: ColorProject, v: EditState) =
    p.copy(adjust = v.adjust, geometry = v.geometry, edge = v.edge, quality = v.quality, updated = System.currentTimeMillis())

fun checkText(value: String, limit: Int, multiline: Boolean = false) {
    // In multiline mode only newline, carriage return and tab are allowed; every other ISO control
    // character is rejected in both modes.
    require(value.length <= limit && value.none { it.isISOControl() && (!multiline || it !in "\n\r\t") }) {
        "Слишком длинный или некорректный текст"
    }
    // Reject unpaired surrogates.
    var index = 0
    while (index < value.length) {
        val first = value[index]
        // A high surrogate must be followed by a low one, and the index then skips both; a low
        // surrogate found on its own fails.
        if (first.isHighSurrogate()) {
            require(index + 1 < value.length && value[index + 1].isLowSurrogate())
            index++
        } else require(!first.isLowSurrogate())
        index++
    }
}

fun checkAdjust(value: Adjustments) {
    require(value.exposure in -200..200 && value.contrast in -100..100 && value.gamma in 50..200)
    listOf(value.shadows, value.highlights, value.temperature, value.tint, value.saturation, value.vibrance)
        .forEach { require(it in -100..100) }
    require(value.monochrome in 0..100 && value.vignette in 0..100)
    require(value.curve1 in 10..40 && value.curve2 in 40..60 && value.curve3 in 60..90)
}

fun checkProject(value: ColorProject) {
    require(validId(value.id) && value.created >= 0 && value.updated >= 0)
    checkText(value.name, 80); require(value.name.isNotBlank()); checkText(value.note, 1200, true)
    require(validId(value.source.id) && Regex("[a-f0-9]{64}").matches(value.source.sha))
    // Each side may reach 4096, but the area is capped separately, so 4096 x 4096 = 16,777,216
    // fails the 8,000,000 limit.
    require(value.source.width in 1..4096 && value.source.height in 1..4096 &&
        value.source.width.toLong() * value.source.height <= 8_000_000L)
    require(value.source.inputWidth in 1..20_000 && value.source.inputHeight in 1..20_000 &&
        value.source.inputWidth.toLong() * value.source.inputHeight <= 100_000_000L)
    checkAdjust(value.adjust)
    require(value.geometry.turns in 0..3 && value.geometry.ratio in RATIOS)
    require(value.geometry.zoom in 100..300 && value.geometry.shiftX in -100..100 && value.geometry.shiftY in -100..100)
    // The edge must be one of these five fixed sizes.
    require(value.edge in listOf(1024, 1600, 2048, 3072, 4096))
    require(value.quality in 70..100)
}

fun checkLibrary(library: ColorLibrary) {
    require(library.projects.size <= 24 && library.styles.size <= 48 && library.outputs.size <= 72)
    require(library.theme in 0..2)
    // A duplicate id makes the distinct count smaller than the list size, so the check fails.
    require(library.projects.map { it.id }.distinct().size == library.projects.size)
    require(library.styles.map { it.id }.distinct().size == library.styles.size)
    require(library.outputs.map { it.id }.distinct().size == library.outputs.size)
    library.projects.forEach(::checkProject)
    library.styles.forEach {
        require(validId(it.id)); checkText(it.name, 60); require(it.name.isNotBlank()); checkAdjust(it.adjust)
    }
    library.outputs.forEach {
        require(validId(it.id) && it.kind in listOf("JPG", "PNG", "ZIP"))
        // The file name is the id plus the lowercased kind, so kind "PNG" gives "<id>.png";
        // Locale.ROOT keeps the lowercasing the same on every device locale.
        require(it.file == "${it.id}.${it.kind.lowercase(Locale.ROOT)}")
        // The upper bound is 128 x 1024 x 1024 = 134,217,728 bytes, and an empty output of 0 bytes
        // is rejected.
        require(it.bytes in 1..128L * 1024L * 1024L && Regex("[a-f0-9]{64}").matches(it.sha))
        checkText(it.name, 120); require(it.width in 0..4096 && it.height in 0..4096)
    }
    // Projects sharing a source id must all carry the identical source.
    require(library.projects.groupBy { it.source.id }.values.all { group -> group.map { it.source }.distinct().size == 1 })
}
