/*
 * Holds one set of integer image adjustment settings; each defaults to zero except gamma, at 100,
 * and the three curve values.
 */
package store.tastyplay.colordesk

data class Adjustments(
    val exposure: Int = 0,
    val contrast: Int = 0,
    val gamma: Int = 100,
    val shadows: Int = 0,
    val highlights: Int = 0,
    val temperature: Int = 0,
    val tint: Int = 0,
    val saturation: Int = 0,
    val vibrance: Int = 0,
    val monochrome: Int = 0,
    val vignette: Int = 0,
    val curve1: Int = 25,
    val curve2: Int = 50,
    val curve3: Int = 75,
)
