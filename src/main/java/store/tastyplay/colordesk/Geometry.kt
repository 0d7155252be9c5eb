package store.tastyplay.colordesk

// Геометрия: повороты, зеркало, соотношение сторон, увеличение и сдвиг кадра.
data class Geometry(val turns: Int = 0, val mirror: Boolean = false, val ratio: String = "original", val zoom: Int = 100, val shiftX: Int = 0, val shiftY: Int = 0)
