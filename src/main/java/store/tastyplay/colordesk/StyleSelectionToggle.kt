package store.tastyplay.colordesk

import androidx.compose.runtime.MutableState

internal class StyleSelectionToggle(
    private val project: ColorProject,
    private val selected: MutableState<Set<String>>,
) : (Boolean) -> Unit {

    override fun invoke(it: Boolean) {
        // At most 12 projects can be selected at once; further checks are ignored.
        if (it) {
            if (selected.value.size >= 12) return
        }
        // Adding an id already present, or removing an absent one, leaves the set unchanged.
        selected.value = if (it) selected.value + project.id
        else selected.value - project.id
    }
}
