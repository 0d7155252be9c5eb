/*
 * Renders one lazy-list row for a project: its checkbox adds or removes the project's id in a
 * shared selection set, and its button opens the project through the view model. Both callbacks
 * are remembered per project, so recomposition reuses them.
 */
package store.tastyplay.colordesk

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

class StyleItemContent(
    private val items: List<ColorProject>,
    private val vm: ColorViewModel,
    private val selected: MutableState<Set<String>>,
) {

    @Composable
    fun invoke(scope: LazyItemScope, i: Int) {
        val project = items[i]
        Row(
            modifier = Modifier,
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            Checkbox(
                checked = selected.value.contains(project.id),
                onCheckedChange = remember(project) {
                    StyleSelectionToggle(
                        project = project,
                        selected = selected,
                    )
                },
                enabled = !vm.busy && !vm.readOnly,
            )
            Text(
                text = project.name,
                modifier = Modifier.weight(1f),
            )
            TextButton(
                onClick = remember(vm, project) {
                    OpenProjectAction(
                        vm = vm,
                        project = project,
                    )
                },
                enabled = !vm.busy,
                content = {
                    StyleOpenButtonLabel()
                },
            )
        }
    }
}
