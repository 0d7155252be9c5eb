/*
 * Adapts a per-item content-type function into a lookup by list index.
 */
package store.tastyplay.colordesk

internal class ItemContentTypeLambda(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? { return contentType(items[index]) }
}
