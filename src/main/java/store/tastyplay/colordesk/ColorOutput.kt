/*
 * An immutable record of one output file, with its byte count and dimensions, which default to
 * zero.
 */
package store.tastyplay.colordesk

data class ColorOutput(
    val id: String, val name: String, val file: String, val kind: String,
    val bytes: Long, val sha: String, val width: Int = 0, val height: Int = 0,
)
