/*
 * Renders one lazy-list row: the index selects a project, which LibraryItemDetails shows inside a
 * full-width card together with the view model and the shared editing and deleting states.
 */
package store.tastyplay.colordesk

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

class LibraryItemContent(
    private val items: List<ColorProject>,
    private val vm: ColorViewModel,
    private val editing: MutableState<ColorProject?>,
    private val deleting: MutableState<ColorProject?>,
) {

    @Composable
    fun invoke(scope: LazyItemScope, i: Int) {
        // The index must fall within items, or this lookup throws.
        val project = items[i]
        Card(modifier = Modifier.fillMaxWidth()) {
            LibraryItemDetails(
                project = project,
                vm = vm,
                editing = editing,
                deleting = deleting,
            )
        }
    }
}
