/*
 * Immutable record of one photo edit: source, adjustments, geometry and output settings. Id and
 * both timestamps are filled when constructed, and copy() keeps them unless passed new values.
 */
package store.tastyplay.colordesk

data class ColorProject(
    val id: String = uid(),
    val name: String = "Моё фото",
    val note: String = "",
    val source: PhotoSource,
    val adjust: Adjustments = Adjustments(),
    val geometry: Geometry = Geometry(),
    val edge: Int = 2048,
    val quality: Int = 92,
    val sample: Boolean = false,
    val created: Long = System.currentTimeMillis(),
    val updated: Long = System.currentTimeMillis()
)
