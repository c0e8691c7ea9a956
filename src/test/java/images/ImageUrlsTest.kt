/*
 * Checks how ImageUrls.resize builds a URL. It appends w and h query parameters for the sizes it
 * gets, joining them with & after an existing query. A width of 0 leaves the URL unchanged, and a
 * null URL gives null.
 */
package images

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ImageUrlsTest {

    @Test
    fun asksForTheSizeOfTheView() {
        assertEquals("https://assets.example/defaults/book.jpg?w=300", ImageUrls.resize("https://assets.example/defaults/book.jpg", 300))
        assertEquals("https://a.example/c.jpg?h=120", ImageUrls.resize("https://a.example/c.jpg", height = 120))
        assertEquals("https://a.example/c.jpg?v=2&w=40&h=30", ImageUrls.resize("https://a.example/c.jpg?v=2", 40, 30))
    }

    @Test
    fun aViewNotLaidOutOrAMissingUrlAsksForNothing() {
        assertEquals("https://a.example/c.jpg", ImageUrls.resize("https://a.example/c.jpg", 0))
        assertNull(ImageUrls.resize(null as String?, 300))
    }
}
