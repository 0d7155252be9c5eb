package store.tastyplay.colordesk

// Гистограмма и статистика тоновых зон.
data class Histogram(val bins: IntArray, val pixels: Int, val dark: Int, val light: Int)
