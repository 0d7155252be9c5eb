/*
 * Holds before and after bitmaps with their histogram under a key.
 */
package store.tastyplay.colordesk

import android.graphics.Bitmap

data class Preview(val key: String, val before: Bitmap, val after: Bitmap, val histogram: Histogram)
