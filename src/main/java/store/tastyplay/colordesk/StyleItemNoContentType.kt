package store.tastyplay.colordesk

/**
 * Gives every project a null content type, so all rows share one type.
 */
object StyleItemNoContentType : (ColorProject) -> Any? {

    override fun invoke(it: ColorProject): Any? {
        return null
    }
}
