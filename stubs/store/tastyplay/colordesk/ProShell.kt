// Stand-in for the maker's PRO purchase shell: the app's content with the PRO entry at the bottom of
// the screen, which only tells that PRO can't be bought in this build.
package store.tastyplay.colordesk

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier

@Composable
fun ProShell(content: @Composable () -> Unit) {
    var info by remember { mutableStateOf(false) }
    Column(Modifier.fillMaxSize()) {
        Box(Modifier.weight(1f)) { content() }
        TextButton({ info = true }, Modifier.fillMaxWidth()) { Text("PRO") }
    }
    if (info) AlertDialog(
        onDismissRequest = { info = false },
        title = { Text("PRO") },
        text = { Text("В этой сборке PRO купить нельзя: пакетная обработка недоступна, одно фото обрабатывается как обычно.") },
        confirmButton = { TextButton({ info = false }) { Text("Понятно") } }
    )
}
