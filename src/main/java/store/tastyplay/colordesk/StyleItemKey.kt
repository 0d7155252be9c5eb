/*
 * Turns a per-project key function into an index lookup over the captured items.
 */
package store.tastyplay.colordesk

class StyleItemKey(
    private val key: (ColorProject) -> Any?,
    private val items: List<ColorProject>,
) : (Int) -> Any? {

    override fun invoke(it: Int): Any? {
        return key(items[it])
    }
}
