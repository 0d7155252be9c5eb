package store.tastyplay.colordesk

import android.app.Application
import android.net.Uri

internal suspend fun ColorViewModel.saveOutput(output: ColorOutput, destination: Uri): Long {
    val file = store.outputFile(output)
    // Mode "wt" truncates and writes over the destination; returns the number of bytes copied.
    return getApplication<Application>().contentResolver.openOutputStream(destination, "wt")?.use { out ->
        file.inputStream().use { input -> input.copyTo(out) }
    } ?: error("Папка недоступна")
}
