package store.tastyplay.colordesk

import android.app.Application
import android.net.Uri
import java.io.FileInputStream

// Расширение ViewModel: копирование файла восстановления по указанному uri.
suspend fun ColorViewModel.writeRecovery(uri: Uri): Long {
    val archive = store.recoveryFile()
    // The "wt" mode truncates and overwrites the target; the result is the copied byte count.
    return getApplication<Application>().contentResolver.openOutputStream(uri, "wt").use { output ->
        if (output == null) error("Папка недоступна")
        FileInputStream(archive).use { input -> input.copyTo(output) }
    }
}
