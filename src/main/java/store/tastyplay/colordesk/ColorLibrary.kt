/*
 * An immutable bundle of projects, styles and outputs, with a theme number and an initialized
 * flag.
 */
package store.tastyplay.colordesk

data class ColorLibrary(
    val projects: List<ColorProject> = emptyList(),
    val styles: List<ColorStyle> = emptyList(),
    val outputs: List<ColorOutput> = emptyList(),
    val theme: Int = 0,
    val initialized: Boolean = false,
)
