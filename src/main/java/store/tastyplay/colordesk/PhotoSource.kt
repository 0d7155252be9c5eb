package store.tastyplay.colordesk

// Описание исходной фотографии.
data class PhotoSource(val id: String, val sha: String, val width: Int, val height: Int, val inputWidth: Int, val inputHeight: Int)
