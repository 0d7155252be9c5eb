package store.tastyplay.colordesk

/**
 * An index outside items throws IndexOutOfBoundsException.
 */
internal class ItemKeyLambda(
    private val key: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    // Maps a list index to the key of the item at that position.
    override fun invoke(index: Int): Any? { return key(items[index]) }
}
