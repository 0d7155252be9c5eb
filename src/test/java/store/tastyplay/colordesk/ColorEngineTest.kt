/*
 * Checks ColorEngine on tiny solid-colour bitmaps. size must predict exactly the dimensions that
 * geometry produces, and colors must map known input colours to exact outputs. one runs colors on
 * a 1×1 bitmap and reads back its single pixel.
 */
package store.tastyplay.colordesk

import android.graphics.Bitmap
import android.graphics.Color
import kotlin.coroutines.EmptyCoroutineContext
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ColorEngineTest {
    private fun bmp(w: Int, h: Int, c: Int) = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply { eraseColor(c) }
    private fun one(c: Int, a: Adjustments) = ColorEngine.colors(bmp(1, 1, c), a, EmptyCoroutineContext).getPixel(0, 0)

    @Test fun sizeEqualsGeometryOutput() {
        // The first case scales the long side down to the edge: at edge 2048, 4000×3000 is scaled
        // by 0.512, so 3000 becomes 1536. At edge 4096 the result, 3265×2449, is still smaller
        // than the source, so some limit other than the edge applies. That product is just under
        // 8,000,000 pixels.
        listOf(
            Triple(4000 to 3000, Geometry() to 2048, 2048 to 1536),
            Triple(4000 to 3000, Geometry() to 4096, 3265 to 2449),
            Triple(301 to 199, Geometry(1, true, "wide", 170, 30, -60) to 1024, 117 to 65),
            Triple(120 to 100, Geometry(2, ratio = "portrait") to 60, 45 to 60),
            Triple(3 to 1, Geometry(ratio = "square", zoom = 300) to 2048, 1 to 1),
        ).forEach { (wh, ge, expected) ->
            assertEquals(expected, ColorEngine.size(PhotoSource(uid(), "", wh.first, wh.second, 1, 1), ge.first, ge.second))
            // The same cases then run through geometry on real bitmaps, tying the predicted size
            // to the produced one.
            val b = ColorEngine.geometry(bmp(wh.first, wh.second, Color.GRAY), ge.first, ge.second)
            assertEquals(expected, b.width to b.height)
        }
    }

    @Test fun exposureIsStopsPerHundred() {
        // Exposure 100 doubles 64 to 128 and -100 halves it to 32, one stop per 100 units. 201 is
        // out of range, so colors throws.
        assertEquals(Color.rgb(128, 128, 128), one(Color.rgb(64, 64, 64), Adjustments(exposure = 100)))
        assertEquals(Color.rgb(32, 32, 32), one(Color.rgb(64, 64, 64), Adjustments(exposure = -100)))
        rejects { one(0, Adjustments(exposure = 201)) }
    }

    @Test fun monochromeVignetteAndAlpha() {
        // 82 equals 0.2126·200 + 0.7152·50 + 0.0722·50 ≈ 81.9, rounded, taken on the stored
        // channel values. The next line shows that alpha 128 passes through unchanged.
        assertEquals(Color.rgb(82, 82, 82), one(Color.rgb(200, 50, 50), Adjustments(monochrome = 100)))
        assertEquals(128, Color.alpha(one(Color.argb(128, 90, 90, 90), Adjustments())))
        // On a 9×9 image the centre (4,4) keeps 200 while corner (0,0) drops to 94. Opposite
        // corners match, so the darkening is symmetric about the centre.
        val v = ColorEngine.colors(bmp(9, 9, Color.rgb(200, 200, 200)), Adjustments(vignette = 100), EmptyCoroutineContext)
        assertEquals(Color.rgb(200, 200, 200), v.getPixel(4, 4))
        assertEquals(Color.rgb(94, 94, 94), v.getPixel(0, 0))
        assertEquals(v.getPixel(0, 0), v.getPixel(8, 8))
    }
}
