/*
 * Named set of adjustments with a generated id; system defaults to false.
 */
package store.tastyplay.colordesk

data class ColorStyle(
    val id: String = uid(),
    val name: String,
    val adjust: Adjustments,
    val system: Boolean = false
)
