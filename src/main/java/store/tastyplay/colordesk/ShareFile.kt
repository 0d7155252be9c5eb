/*
 * Offers a stored output file to other apps through a chooser, using a FileProvider content URI
 * with read permission granted. Any exception is caught and its text is stored in the model's
 * message instead of being thrown.
 */
package store.tastyplay.colordesk

import android.content.ClipData
import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import java.io.File

suspend fun shareFile(model: ColorViewModel, output: ColorOutput, context: Context) {
    try {
        val file: File = model.file(output)
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.files", file)
        // Only PNG and JPG get image types; every other kind is sent as a zip.
        val mime = when (output.kind) {
            "PNG" -> "image/png"
            "JPG" -> "image/jpeg"
            else -> "application/zip"
        }
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = mime
            putExtra(Intent.EXTRA_STREAM, uri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            clipData = ClipData.newUri(context.contentResolver, output.name, uri)
        }
        context.startActivity(Intent.createChooser(intent, "Передать файл"))
    } catch (e: Exception) {
        model.message = e.message ?: "Не удалось передать файл"
    }
}
