package app.formatting

import android.content.Context

/**
 * Delegate interface for providing custom implementations of rich text spans.
 * Developers can implement this interface to provide their own logic for various text styling behaviors.
 */
interface RichTextDelegate {
    /**
     * Returns the context needed for creating ImageSpan instances, or null to skip images.
     */
    val context: Context?

    /**
     * Resolves emoji string to custom Any span.
     * @param emoji The unicode emoji character(s)
     * @return An Any span or null if should be treated as plain text
     */
    fun resolveEmoji(emoji: String): Any?

    /**
     * Resolves a link ID to a list of custom Any spans.
     * Note: The {{link:...}} tag itself automatically provides a LinkSpan with click handling.
     * Use this method to add additional custom spans on top of the default LinkSpan.
     * @param linkId The identifier for the link
     * @return A list of Any spans to apply in addition to the default LinkSpan
     */
    fun resolveLinkSpans(linkId: String): List<Any>

    /**
     * Resolves a style REF/ID to a list of custom Any spans.
     * Use this to implement named style presets.
     * @param styleName The style identifier (e.g., "heading", "quote")
     * @return A list of Any spans to apply, or empty list
     */
    fun resolveStyle(styleName: String): List<Any> = emptyList()

    /**
     * Resolves a color REF/ID to a color value.
     * @param colorName The color identifier
     * @return A color value (e.g., 0xFFFF0000, Color.RED), or null to use plain text
     */
    fun resolveColor(colorName: String): Int?  // Returns color int or null

    /**
     * Callback invoked when a link is clicked.
     * @return A callback function with the link ID
     */
    val onLinkClicked: ((linkId: String) -> Unit)?
        get() = null
}
