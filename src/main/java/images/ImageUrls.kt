package images

/**
 * Image URLs sized for the view that shows them: the image server is asked for an image [width]
 * pixels wide and/or [height] pixels high through the `w` and `h` query parameters, so no larger
 * image than needed is fetched. A size of 0 or less (a view not yet laid out) asks for nothing.
 * For example, resize("https://assets.example/defaults/book.jpg", 300) gives
 * "https://assets.example/defaults/book.jpg?w=300".
 */
object ImageUrls {

    fun resize(url: String, width: Int = 0, height: Int = 0): String {
        val params = listOfNotNull(
            width.takeIf { it > 0 }?.let { "w=$it" },
            height.takeIf { it > 0 }?.let { "h=$it" },
        )
        if (params.isEmpty()) return url
        return url + (if (url.contains('?')) "&" else "?") + params.joinToString("&")
    }

    /** A missing URL stays missing: the image loader then shows the view's placeholder. */
    @JvmName("resizeOrNull")
    fun resize(url: String?, width: Int = 0, height: Int = 0): String? = url?.let { resize(it, width, height) }
}
