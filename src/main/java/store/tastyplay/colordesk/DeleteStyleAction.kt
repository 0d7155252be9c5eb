/*
 * When invoked, writes its style into the shared deleting state, replacing any earlier value.
 */
package store.tastyplay.colordesk

import androidx.compose.runtime.MutableState

internal class DeleteStyleAction(
    private val style: ColorStyle,
    private val deleting: MutableState<ColorStyle?>,
) : () -> Unit {

    override fun invoke() {
        deleting.value = style
    }
}
