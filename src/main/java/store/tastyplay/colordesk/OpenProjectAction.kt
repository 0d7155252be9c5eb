/*
 * Wraps one project so that a click calls the view model's open with that project's id.
 */
package store.tastyplay.colordesk

/**
 * Click handler that asks the view model to open this project by id.
 */
internal class OpenProjectAction(
    private val vm: ColorViewModel,
    private val project: ColorProject,
) : () -> Unit {

    override fun invoke() {
        vm.open(project.id)
    }
}
