package store.tastyplay.colordesk

/**
 * Maps a list index to the content type of the project at that index.
 */
class StyleItemContentType2(
    private val contentType: (ColorProject) -> Any?,
    private val items: List<ColorProject>,
) : (Int) -> Any? {

    override fun invoke(it: Int): Any? {
        return contentType(items[it])
    }
}
