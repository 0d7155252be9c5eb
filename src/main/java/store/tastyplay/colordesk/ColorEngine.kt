/*
 * Turns a photo into an edited bitmap in two stages. geometry crops, rotates, mirrors and scales
 * the input, then colors rewrites each pixel through a fixed chain: exposure, tone, white balance,
 * contrast, gamma, curve, saturation and vignette. size repeats geometry's dimension arithmetic on
 * a PhotoSource, so the output size is known without drawing. histogram summarizes a finished
 * bitmap's luminance, and geometry, colors and jpeg each return a new bitmap that the caller owns.
 */
package store.tastyplay.colordesk

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import kotlin.coroutines.CoroutineContext
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sqrt
import kotlinx.coroutines.ensureActive

object ColorEngine {
    fun size(source: PhotoSource, g: Geometry, edge: Int): Pair<Int, Int> {
        val sw = if (g.turns % 2 == 0) source.width else source.height
        val sh = if (g.turns % 2 == 0) source.height else source.width
        var cw = sw.toDouble(); var ch = sh.toDouble()
        val ratioVal = ratio(g.ratio, cw / ch)
        // Trims the longer side to the target ratio. For example, a 4000x3000 source turned once
        // is 3000x4000, and "square" makes it 3000x3000.
        if (cw / ch > ratioVal) cw = ch * ratioVal else ch = cw / ratioVal
        cw *= 100.0 / g.zoom; ch *= 100.0 / g.zoom
        // Scale never exceeds 1 and caps the longer side at edge and the area at eight million
        // pixels. For 3000x3000 with edge 2048, the edge bound of 0.683 wins, giving 2048x2048.
        val scale = min(1.0, min(edge / max(cw, ch), sqrt(8_000_000 / (cw * ch))))
        return max(1, floor(cw * scale).toInt()) to max(1, floor(ch * scale).toInt())
    }
    /**
     * Unknown keys keep the source's own aspect ratio.
     */
    private fun ratio(key: String, original: Double) = when (key) {
        "square" -> 1.0
        "portrait" -> 3.0 / 4.0
        "landscape" -> 4.0 / 3.0
        "tall" -> 9.0 / 16.0
        "wide" -> 16.0 / 9.0
        else -> original
    }
    fun geometry(input: Bitmap, g: Geometry, edge: Int): Bitmap {
        val sw = if (g.turns % 2 == 0) input.width else input.height
        val sh = if (g.turns % 2 == 0) input.height else input.width
        var cw = sw.toDouble(); var ch = sh.toDouble()
        val ratioVal = ratio(g.ratio, cw / ch)
        if (cw / ch > ratioVal) cw = ch * ratioVal else ch = cw / ratioVal
        cw *= 100.0 / g.zoom; ch *= 100.0 / g.zoom
        val scale = min(1.0, min(edge / max(cw, ch), sqrt(8_000_000 / (cw * ch))))
        val out = Bitmap.createBitmap(max(1, floor(cw * scale).toInt()), max(1, floor(ch * scale).toInt()), Bitmap.Config.ARGB_8888)
        // A shift of -100 puts the crop at the left or top edge, 0 centers it, and 100 puts it at
        // sw - cw.
        val x = (sw - cw) * (g.shiftX + 100) / 200.0; val y = (sh - ch) * (g.shiftY + 100) / 200.0
        // Center the input on the origin, rotate by quarter turns and flip horizontally. Then put
        // the turned frame's top-left at the origin minus the crop offset, and scale the crop to
        // the output size.
        val m = Matrix().apply {
            setTranslate(-input.width / 2f, -input.height / 2f)
            postRotate(g.turns * 90f)
            postScale(if (g.mirror) -1f else 1f, 1f)
            postTranslate(sw / 2f - x.toFloat(), sh / 2f - y.toFloat())
            postScale((out.width / cw).toFloat(), (out.height / ch).toFloat())
        }
        // The output is recycled before rethrowing, so a failed draw does not leave it allocated.
        return try { Canvas(out).drawBitmap(input, m, Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)); out } catch (e: Throwable) { out.recycle(); throw e }
    }
    fun colors(input: Bitmap, a: Adjustments, context: CoroutineContext): Bitmap {
        checkAdjust(a)
        val out = Bitmap.createBitmap(input.width, input.height, Bitmap.Config.ARGB_8888)
        val row = IntArray(input.width)
        val gain = 2.0.pow(a.exposure / 100.0).toFloat()
        val contrast = 1f + a.contrast / 100f * .75f
        val gamma = 100f / a.gamma
        // Tone curve control points at 0, 1/4, 1/2, 3/4 and 1.
        val luts = floatArrayOf(0f, a.curve1 / 100f, a.curve2 / 100f, a.curve3 / 100f, 1f)
        // Checking every 32 rows lets a cancelled coroutine stop early, and the catch then
        // recycles the output. v maps the row center to -1..1.
        try { for (y in 0 until input.height) { if (y % 32 == 0) context.ensureActive(); input.getPixels(row, 0, input.width, 0, y, input.width, 1); val v = (y + .5f) / input.height * 2 - 1
            for (x in row.indices) { val p = row[x]; var r = Color.red(p) / 255f * gain; var gg = Color.green(p) / 255f * gain; var b = Color.blue(p) / 255f * gain
                val l = (0.2126f * r + .7152f * gg + .0722f * b).coerceIn(0f, 1f)
                // Shadows weight dark pixels and highlights weight bright ones, each scaled by
                // 0.28.
                val tone = (1 - l).pow(2) * (a.shadows / 100f) * .28f + a.highlights / 100f * l.pow(2) * .28f
                r += a.temperature / 100f * .10f + tone + a.tint / 100f * .035f; gg += tone - a.tint / 100f * .070f; b += tone - a.temperature / 100f * .10f + a.tint / 100f * .035f
                // Contrast pivots on 0.5, then the exponent 100/gamma applies. Gamma 100 leaves
                // values unchanged, while 200 gives exponent 0.5 and brightens midtones.
                r = ((r - .5f) * contrast + .5f).coerceIn(0f, 1f).toDouble().pow(gamma.toDouble()).toFloat(); gg = ((gg - .5f) * contrast + .5f).coerceIn(0f, 1f).toDouble().pow(gamma.toDouble()).toFloat(); b = ((b - .5f) * contrast + .5f).coerceIn(0f, 1f).toDouble().pow(gamma.toDouble()).toFloat()
                val curved = FloatArray(3){ i -> curve(luts, listOf(r,gg,b)[i]) }
                r = curved[0]; gg = curved[1]; b = curved[2]
                val luma = .2126f*r + .7152f*gg + .0722f*b; val chroma = max(r,max(gg,b))-min(r,min(gg,b))
                // Low-chroma pixels get the strongest vibrance boost. Monochrome 100 then drives
                // sat to 0, so every channel becomes luma.
                val vibrance = 1f + a.vibrance / 100f * (1 - chroma) * .8f
                val sat = max(0f, (1f + a.saturation / 100f) * vibrance) * (1 - a.monochrome / 100f)
                r = luma+(r-luma)*sat; gg = luma+(gg-luma)*sat; b = luma+(b-luma)*sat
                // dist is 0 at the center and 1 at the corners, so vignette 100 scales corner
                // pixels by 0.15. Alpha is kept as is.
                val xx = (x + .5f) / input.width * 2 - 1; val dist = ((xx*xx + v*v) / 2).coerceIn(0f,1f); val vig = 1 - a.vignette / 100f * dist*dist * .85f
                row[x] = Color.argb(Color.alpha(p), (r*vig*255).roundToInt().coerceIn(0,255), (gg*vig*255).roundToInt().coerceIn(0,255), (b*vig*255).roundToInt().coerceIn(0,255))
            }
            out.setPixels(row, 0, input.width, 0, y, input.width, 1)
        }
            return out
        } catch (e: Throwable) { out.recycle(); throw e }
    }
    /**
     * Interpolates linearly between five points. For 0.6, p is 2.4, so the result is luts[2] plus
     * 0.4 of the step to luts[3]. The index cap of 3 makes 1.0 return luts[4].
     */
    private fun curve(luts: FloatArray, value: Float): Float {
        val p = value.coerceIn(0f,1f) * 4; val i = min(3, p.toInt()); return luts[i] + (luts[i+1]-luts[i]) * (p-i)
    }
    /**
     * Bins the Rec. 709 luminance of pixels that are not fully transparent, counting 0..2 as
     * clipped low and 253..255 as clipped high.
     */
    fun histogram(b: Bitmap): Histogram {
        val bins = IntArray(256); var count = 0; var clipLow = 0; var clipHigh = 0; val row = IntArray(b.width)
        for (y in 0 until b.height) {
            b.getPixels(row, 0, b.width, 0, y, b.width, 1)
            for (p in row) {
                if (Color.alpha(p) == 0) continue
                val l = (.2126*Color.red(p)+.7152*Color.green(p)+.0722*Color.blue(p)).roundToInt().coerceIn(0,255)
                bins[l]++; count++; if (l <= 2) clipLow++; if (l >= 253) clipHigh++
            }
        }
        return Histogram(bins, count, clipLow, clipHigh)
    }

    /** JPEG has no alpha channel, so the image is drawn over a white background first. */
    fun jpeg(b: Bitmap) = Bitmap.createBitmap(b.width, b.height, Bitmap.Config.ARGB_8888).also { output ->
        Canvas(output).apply { drawColor(Color.WHITE); drawBitmap(b, 0f, 0f, null) }
    }
}
