package store.tastyplay.colordesk

// Default per-item lambda of the lazy list; yields null for every item.
internal object DefaultItemKey : (Any) -> Any? {
    /**
     * A null key makes the lazy list key items by position.
     */
    override fun invoke(item: Any): Any? { return null }
}
