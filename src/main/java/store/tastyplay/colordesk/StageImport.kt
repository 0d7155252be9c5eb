/*
 * Opens the chosen document and hands its stream to the store for staging, failing when no stream
 * is returned.
 */
package store.tastyplay.colordesk

import android.app.Application
import android.net.Uri

internal suspend fun ColorViewModel.stageImport(uri: Uri): ImportedBook =
    getApplication<Application>().contentResolver.openInputStream(uri)?.let { store.stage(it) } ?: error("Копия недоступна")
