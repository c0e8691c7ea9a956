package app.formatting

import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View

class LinkSpan(
    private val linkId: String,
    private val onLinkClicked: ((linkId: String) -> Unit)?
) : ClickableSpan() {

    /**
     * With a null callback the link still takes clicks, but nothing happens.
     */
    override fun onClick(widget: View) {
        onLinkClicked?.invoke(linkId)
    }

    override fun updateDrawState(ds: TextPaint) {
        // Leaves the link text unstyled (no underline or link color)
    }
}
