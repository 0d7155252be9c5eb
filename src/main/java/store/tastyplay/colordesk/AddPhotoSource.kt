/*
 * Opens the URI through the content resolver and passes the stream to store.addPhoto; a null
 * stream throws IllegalStateException.
 */
package store.tastyplay.colordesk

import android.app.Application
import android.net.Uri

suspend fun ColorViewModel.addPhotoSource(uri: Uri): PhotoSource = (
        getApplication<Application>().contentResolver.openInputStream(uri)?.let { store.addPhoto(it) }
            ?: error("Файл недоступен")
    )
