package store.tastyplay.colordesk

/**
 * Returns null for every project, leaving lazy-list rows keyed by their position.
 */
object StyleItemNoKey : (ColorProject) -> Any? {

    override fun invoke(it: ColorProject): Any? {
        return null
    }
}
