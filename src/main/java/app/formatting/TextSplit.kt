/*
 * Splits a char sequence on a delimiter into subSequence parts. A positive limit caps the number
 * of parts, and the last part keeps the rest of the input; zero means no cap.
 */
package app.formatting

// Splits without converting the parts to String, so spans in each part are kept
fun CharSequence.split(delimiter: String, ignoreCase: Boolean = false, limit: Int = 0): List<CharSequence> {
    require(limit >= 0) { "Failed requirement." }

    var index = indexOf(delimiter, startIndex = 0, ignoreCase = ignoreCase)
    if (index == -1 || limit == 1) {
        return listOf(this)
    }

    val result = mutableListOf<CharSequence>()
    var start = 0
    do {
        result.add(subSequence(start, index))
        start = index + delimiter.length
        // With limit 3, "a:b:c:d" gives "a" and "b", then stops and adds "c:d" as the last part.
        if (limit >= 1 && result.size == limit - 1) {
            break
        }
        index = indexOf(delimiter, startIndex = start, ignoreCase = ignoreCase)
    } while (index != -1)
    result.add(subSequence(start, length))
    return result
}
