/*
 * Turns a color library of projects, styles and outputs into pretty-printed UTF-8 JSON and back.
 * Writing checks the library first, builds each record through project and adjust, and checks the
 * byte size last. Reading runs decode first, which checks size, UTF-8, nesting and string content
 * before JSONTokener parses. It then rebuilds each record with strict typed readers and passes the
 * results to the check functions. A copy flag changes the schema string and drops outputs, so a
 * copy and a library cannot be read as each other.
 */
package store.tastyplay.colordesk

import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

object ColorCodec {
  private fun obj(vararg pairs: Pair<String, Any>) = JSONObject().apply { pairs.forEach { put(it.first, it.second) } }
  private fun arr(v: List<JSONObject>) = JSONArray().apply { v.forEach(::put) }
  /**
   * Only a real JSON string passes; a number or boolean under the key is not turned into text.
   */
  private fun text(o: JSONObject, k: String) = o.get(k).let { require(it is String); it }
  /**
   * Only Int or Long values pass, so 1.5 or "3" fails even where org.json could convert them.
   */
  private fun num(o: JSONObject, k: String): Long { val v = o.get(k); require(v is Int || v is Long); return (v as Number).toLong() }
  /**
   * Widens to Long first, then rejects anything outside Int range, so 3000000000 fails here.
   */
  private fun int(o: JSONObject, k: String): Int { val v = num(o, k); require(v in Int.MIN_VALUE..Int.MAX_VALUE); return v.toInt() }
  private fun bool(o: JSONObject, k: String): Boolean { val v = o.get(k); require(v is Boolean); return v }
  /**
   * The size cap is checked before any element is read, and each element must be an object, or
   * getJSONObject throws.
   */
  private fun <T> list(o: JSONObject, k: String, cap: Int, read: (JSONObject) -> T): List<T> { val j = o.getJSONArray(k); require(j.length() <= cap); return List(j.length()) { read(j.getJSONObject(it)) } }

  fun decode(b: ByteArray): JSONObject {
    // The size is capped before decoding, so oversized input never reaches the scanner or the
    // tokener.
    require(b.size <= 2097152)
    // The REPORT actions make bad UTF-8 throw instead of being quietly replaced.
    val text = Charsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT).onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(b)).toString()
    // Pre-scan: limit nesting depth, check bracket balance and reject control characters inside strings
    var depth = 0
    var str = false
    var esc = false
    for (ch in text) {
      if (str) {
        // The escape flag skips the character after a backslash, so a \" does not close the
        // string; any raw character below a space inside a string is rejected.
        when { esc -> esc = false; ch == '\\' -> esc = true; ch == '"' -> str = false; ch < ' ' -> require(false) }
      } else when (ch) {
        '"' -> str = true
        '{', '[' -> { depth++; require(depth <= 12) }
        '}', ']' -> { depth--; require(depth >= 0) }
      }
    }
    // Input that ends inside a string, has unclosed brackets, or starts with anything but an
    // object is rejected before parsing.
    require(!str && depth == 0 && text.trimStart().startsWith("{"))
    val tok = JSONTokener(text)
    val o = tok.nextValue()
    // nextClean returns 0 only at end of input, so trailing text such as {"a":1} x is rejected.
    require(o is JSONObject && tok.nextClean() == 0.toChar())
    return o
  }

  fun adjust(a: Adjustments) = obj(
    "exposure" to a.exposure, "contrast" to a.contrast, "gamma" to a.gamma, "shadows" to a.shadows,
    "highlights" to a.highlights, "temperature" to a.temperature, "tint" to a.tint, "saturation" to a.saturation,
    "vibrance" to a.vibrance, "monochrome" to a.monochrome, "vignette" to a.vignette, "curve1" to a.curve1,
    "curve2" to a.curve2, "curve3" to a.curve3
  )

  private fun parseAdjust(o: JSONObject) = Adjustments(
    int(o, "exposure"), int(o, "contrast"), int(o, "gamma"), int(o, "shadows"), int(o, "highlights"),
    int(o, "temperature"), int(o, "tint"), int(o, "saturation"), int(o, "vibrance"), int(o, "monochrome"),
    int(o, "vignette"), int(o, "curve1"), int(o, "curve2"), int(o, "curve3")
  ).also(::checkAdjust)

  fun project(p: ColorProject) = obj(
    "id" to p.id, "name" to p.name, "note" to p.note,
    "source" to obj("id" to p.source.id, "sha" to p.source.sha, "width" to p.source.width,
      "height" to p.source.height, "inputWidth" to p.source.inputWidth, "inputHeight" to p.source.inputHeight),
    "adjust" to adjust(p.adjust),
    "geometry" to obj("turns" to p.geometry.turns, "mirror" to p.geometry.mirror, "ratio" to p.geometry.ratio,
      "zoom" to p.geometry.zoom, "shiftX" to p.geometry.shiftX, "shiftY" to p.geometry.shiftY),
    "edge" to p.edge, "quality" to p.quality, "sample" to p.sample, "created" to p.created, "updated" to p.updated
  )

  /**
   * A missing source, geometry or adjust object makes getJSONObject throw; created and updated are
   * read as Long.
   */
  internal fun parseProject(o: JSONObject): ColorProject {
    val s = o.getJSONObject("source")
    val g = o.getJSONObject("geometry")
    return ColorProject(text(o, "id"), text(o, "name"), text(o, "note"),
      PhotoSource(text(s, "id"), text(s, "sha"), int(s, "width"), int(s, "height"), int(s, "inputWidth"), int(s, "inputHeight")),
      parseAdjust(o.getJSONObject("adjust")),
      Geometry(int(g, "turns"), bool(g, "mirror"), text(g, "ratio"), int(g, "zoom"), int(g, "shiftX"), int(g, "shiftY")),
      int(o, "edge"), int(o, "quality"), bool(o, "sample"), num(o, "created"), num(o, "updated")
    ).also(::checkProject)
  }

  /**
   * The library is checked before writing, and the pretty-printed bytes must stay within the same
   * size cap that decode enforces.
   */
  fun library(l: ColorLibrary, copy: Boolean = false): ByteArray {
    checkLibrary(l)
    return obj(
      "schema" to if (copy) "tastyplay.colordesk.copy" else "tastyplay.colordesk.library", "version" to 1,
      "theme" to l.theme, "initialized" to l.initialized,
      "projects" to arr(l.projects.map(::project)),
      "styles" to arr(l.styles.map { s -> obj("id" to s.id, "name" to s.name, "adjust" to adjust(s.adjust)) }),
      "outputs" to arr(if (copy) emptyList() else l.outputs.map { o ->
        obj("id" to o.id, "name" to o.name, "file" to o.file, "kind" to o.kind,
          "bytes" to o.bytes, "sha" to o.sha, "width" to o.width, "height" to o.height)
      })
    ).toString(2).toByteArray(Charsets.UTF_8).also { require(it.size <= 2097152) }
  }

  fun parse(b: ByteArray, copy: Boolean = false): ColorLibrary {
    val o = decode(b)
    // The expected schema follows the copy flag, so a library file fails when parsed as a copy.
    require(text(o, "schema") == if (copy) "tastyplay.colordesk.copy" else "tastyplay.colordesk.library")
    require(int(o, "version") == 1)
    return ColorLibrary(
      list(o, "projects", 24, ::parseProject),
      list(o, "styles", 48) { s -> ColorStyle(text(s, "id"), text(s, "name"), parseAdjust(s.getJSONObject("adjust"))) },
      list(o, "outputs", 72) { out ->
        ColorOutput(text(out, "id"), text(out, "name"), text(out, "file"), text(out, "kind"),
          num(out, "bytes"), text(out, "sha"), int(out, "width"), int(out, "height"))
      },
      int(o, "theme"), bool(o, "initialized")
    ).also {
      checkLibrary(it)
      // A copy must carry no outputs, which matches what library writes when copy is true.
      if (copy) require(it.outputs.isEmpty())
    }
  }
}
