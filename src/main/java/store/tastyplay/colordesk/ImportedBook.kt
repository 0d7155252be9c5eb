package store.tastyplay.colordesk

import java.io.File

// Результат импорта: библиотека, папка и размер в байтах.
data class ImportedBook(val library: ColorLibrary, val directory: File, val bytes: Long)
