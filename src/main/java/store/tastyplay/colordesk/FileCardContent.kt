/*
 * Renders one result card: its name, a summary line of kind, size and optional dimensions, and a
 * row of save, share and delete controls. Save and share hand the output to the caller's
 * callbacks, while delete only writes it into the shared deleting state. The model's busy flag
 * disables all three controls, and read-only mode also disables delete.
 */
package store.tastyplay.colordesk

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun FileCardContent(
    output: ColorOutput,
    save: (ColorOutput) -> Unit,
    model: ColorViewModel,
    share: (ColorOutput) -> Unit,
    deleting: MutableState<ColorOutput?>,
) {
    Column(Modifier.padding(12.dp)) {
        Text(output.name, style = MaterialTheme.typography.titleSmall)
        Text(
            buildString {
                append(output.kind)
                append(" · ")
                // Integer division truncates, so 1536 bytes shows as 1 КиБ and anything under 1024
                // bytes shows as 0.
                append(output.bytes / 1024)
                append(" КиБ")
                // Dimensions are added only when width is positive; a zero width drops that whole
                // segment.
                if (output.width > 0) append(" · ${output.width}×${output.height}")
            },
            style = MaterialTheme.typography.bodySmall,
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(
                onClick = { save(output) },
                enabled = !model.busy,
                content = ColorUiSlots.saveResultButtonText,
            )
            TextButton(
                onClick = { share(output) },
                enabled = !model.busy,
                content = ColorUiSlots.shareResultButtonText,
            )
            Spacer(Modifier.weight(1f))
            IconButton(
                onClick = { deleting.value = output },
                enabled = !model.busy && !model.readOnly,
                content = ColorUiSlots.deleteResultIcon,
            )
        }
    }
}
