/*
 * Checks ColorCodec and the check functions at their bounds. decode guards the raw bytes: size,
 * UTF-8, nesting depth, control characters, and one object with nothing after it. parse and
 * library enforce the schema and the two library forms. checkText, checkProject and checkLibrary
 * reject each field just past its range. Most cases start from one full, valid library and change
 * a single value, so a failing case points to one rule.
 */
package store.tastyplay.colordesk

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Fails unless block throws. Any Exception counts, so these tests prove refusal but not which
 * error type is raised.
 */
fun rejects(block: () -> Unit) { assertThrows(Exception::class.java) { block() } }

// Every field differs from its default and from its neighbours, so a swapped or dropped field shows.
fun fullProject(src: PhotoSource = PhotoSource(uid(), "ab".repeat(32), 40, 30, 80, 60)) = ColorProject(
    name = "Лес 🌲", note = "строка\nвторая\t!", source = src,
    adjust = Adjustments(-150, 20, 120, 5, -5, 30, -30, 40, 50, 60, 70, 15, 45, 85),
    geometry = Geometry(3, true, "wide", 250, -40, 90), edge = 3072, quality = 75, sample = true, created = 5, updated = 9)

@RunWith(RobolectricTestRunner::class)
class ColorCodecTest {
    private val out = uid()
    private val lib = ColorLibrary(listOf(fullProject()), listOf(ColorStyle(name = "Мой", adjust = Adjustments(gamma = 80))),
        listOf(ColorOutput(out, "Фото.png", "$out.png", "PNG", 10, "c".repeat(64), 40, 30)), 2, true)
    private fun dec(s: String) = ColorCodec.decode(s.toByteArray())
    // Decodes the bytes to a JSONObject, lets f alter the tree and re-encodes it. By default it
    // starts from the full library in its normal form.
    private fun edit(b: ByteArray = ColorCodec.library(lib), f: (JSONObject) -> Unit) =
        ColorCodec.decode(b).also(f).toString().toByteArray()

    @Test fun decodeChecksSizeUtf8DepthControlsAndTrailingContent() {
        // Exactly 2097152 bytes passes. The next case appends one byte, a space (32), which is
        // legal trailing whitespace, so only the size can cause that refusal.
        val max = "{}".padEnd(2097152).toByteArray()
        ColorCodec.decode(max)
        rejects { ColorCodec.decode(max + 32) }
        // Index 6 is the x inside the string. 0xFF never occurs in UTF-8, so the bytes must fail
        // to decode.
        rejects { ColorCodec.decode("""{"a":"x"}""".toByteArray().also { it[6] = 0xFF.toByte() }) }
        // The object plus 11 arrays nests 12 levels and passes. With 12 arrays, 13 levels, decode
        // refuses.
        dec("{\"a\":" + "[".repeat(11) + "]".repeat(11) + "}")
        rejects { dec("{\"a\":" + "[".repeat(12) + "]".repeat(12) + "}") }
        // A bracket and an escaped newline inside a string are content, not structure. Whitespace
        // after the closing brace is allowed.
        assertEquals("}]\n", dec("{\"a\":\"}]\\n\"} \n").getString("a"))
        // A raw U+0001 inside a string is refused.
        rejects { dec("{\"a\":\"x\u0001\"}") }
        rejects { dec("{\"a\":1} []") }
        rejects { dec("{\"a\":1}}") }
        // The root must be an object; an array alone is refused.
        rejects { dec("[]") }
    }

    @Test fun parseEnforcesSchemaVersionNumbersAndCopyRules() {
        // The second argument selects the copy form, which drops outputs, so parsing it back
        // yields the library with an empty outputs list. Each form parses only with the matching
        // flag, and a copy that carries outputs is refused.
        val copy = ColorCodec.library(lib, true)
        assertEquals(lib.copy(outputs = emptyList()), ColorCodec.parse(copy, true))
        rejects { ColorCodec.parse(copy) }
        rejects { ColorCodec.parse(ColorCodec.library(lib), true) }
        rejects { ColorCodec.parse(edit(copy) { it.put("outputs", ColorCodec.decode(ColorCodec.library(lib)).getJSONArray("outputs")) }, true) }
        rejects { ColorCodec.parse(edit { it.put("version", 2) }) }
        rejects { ColorCodec.parse(edit { it.put("theme", 1.5) }) }
        rejects { ColorCodec.parse(edit { it.put("theme", 3) }) }
        // 4294969344 is 2^32 + 2048. Cut to an Int it would read as the legal edge 2048, so the
        // refusal shows the number is range-checked before it is narrowed.
        rejects { ColorCodec.parse(edit { it.getJSONArray("projects").getJSONObject(0).put("edge", 4294969344L) }) }
        // library validates before writing, so an out-of-range theme is never encoded.
        rejects { ColorCodec.library(lib.copy(theme = 3)) }
    }

    @Test fun libraryRoundTripsEveryField() = assertEquals(lib, ColorCodec.parse(ColorCodec.library(lib)))

    @Test fun checkTextLimitsControlsAndSurrogates() {
        // 80 characters meet the limit. The third argument allows line breaks and tabs, and the
        // emoji counts as a valid surrogate pair.
        checkText("a".repeat(80), 80); checkText("a\nb\r\tc 🌲", 20, true)
        rejects { checkText("a".repeat(81), 80) }
        rejects { checkText("a\nb", 20) }
        rejects { checkText("a\u0000", 20, true) }
        // Three broken surrogates follow: a high one at the end, a high one before a plain letter,
        // and a low one with no high one before it.
        rejects { checkText("a\uD83C", 20) }
        rejects { checkText("\uD83Cx", 20) }
        rejects { checkText("x\uDF32", 20) }
    }

    @Test fun checkProjectRejectsEachOutOfRangeField() {
        val p = fullProject(); val s = p.source; val g = p.geometry; checkProject(p)
        // Each copy moves exactly one field out of range, for example a 1201-character note, gamma
        // 49 or quality 69, while the unchanged project passes. checkProject must reject every
        // copy.
        listOf(p.copy(id = p.id.uppercase()), p.copy(name = " "), p.copy(note = "x".repeat(1201)), p.copy(created = -1),
            p.copy(source = s.copy(id = "x")), p.copy(source = s.copy(sha = s.sha.drop(1))),
            p.copy(source = s.copy(width = 4000, height = 2001)), p.copy(source = s.copy(width = 4097, height = 1)),
            p.copy(source = s.copy(inputWidth = 20000, inputHeight = 5001)), p.copy(adjust = p.adjust.copy(curve2 = 61)),
            p.copy(adjust = p.adjust.copy(gamma = 49)), p.copy(geometry = g.copy(turns = 4)), p.copy(geometry = g.copy(ratio = "5:4")),
            p.copy(geometry = g.copy(zoom = 99)), p.copy(geometry = g.copy(shiftY = 101)), p.copy(edge = 2000), p.copy(quality = 69)
        ).forEach { rejects { checkProject(it) } }
    }

    @Test fun checkLibraryRejectsCountsDuplicatesBadOutputsAndConflictingSources() {
        val p = lib.projects[0]; val o = lib.outputs[0]; val gif = uid()
        // Two projects may share one photo source as long as their ids differ.
        checkLibrary(lib.copy(projects = listOf(p, p.copy(id = uid()))))
        // Rejected: theme 3, 25 projects, a repeated project id, repeated styles, a blank style
        // name, one source id with two different widths, an output file not named after its id, a
        // GIF output, an empty output and an uppercase hash.
        listOf(lib.copy(theme = 3), lib.copy(projects = List(25) { p.copy(id = uid()) }), lib.copy(projects = listOf(p, p)),
            lib.copy(styles = lib.styles + lib.styles), lib.copy(styles = listOf(lib.styles[0].copy(name = " "))),
            lib.copy(projects = listOf(p, p.copy(id = uid(), source = p.source.copy(width = 41)))),
            lib.copy(outputs = listOf(o.copy(file = "${uid()}.png"))), lib.copy(outputs = listOf(o.copy(kind = "GIF", file = "$gif.gif", id = gif))),
            lib.copy(outputs = listOf(o.copy(bytes = 0))), lib.copy(outputs = listOf(o.copy(sha = "C".repeat(64))))
        ).forEach { rejects { checkLibrary(it) } }
    }
}
