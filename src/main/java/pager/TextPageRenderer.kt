/*
 * Renders one page at a time into a FrameLayout: renderPage releases the previous page, picks the
 * sentences whose page range covers params.pageIndex, and shows their joined text in a new
 * TextView styled from Style. The TextPage it returns owns that view and scrolls or detaches it;
 * EMPTY, with no view, starts the chain as the first oldPage.
 */
package pager

import android.graphics.Typeface
import android.util.TypedValue
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.TextView
import androidx.annotation.ColorInt
import com.garvira.gutenberg.ContentElement
import com.garvira.gutenberg.ContentMetadata
import com.garvira.gutenberg.PageRenderer
import com.garvira.gutenberg.html.style.Style

/**
 * Draws a page plainly: the page's sentences as one text in a TextView, in the style's font
 * family, size, alignment, spacing and page insets, in [textColor].
 */
class TextPageRenderer(
    override val metadata: ContentMetadata,
    private val style: Style,
    @ColorInt private val textColor: Int,
    private val baseTextSizeSp: Float = 18f,
) : PageRenderer {

    class TextPage(
        val view: TextView?,
        override val sentences: List<ContentElement.Sentence>,
    ) : PageRenderer.RenderedPage {
        override val words: List<ContentElement.Word> get() = emptyList()
        override val text: String get() = sentences.joinToString(" ") { it.text.orEmpty() }
        override val hyperlinks: List<ContentElement.Hyperlink> get() = emptyList()
        override val interactives: List<ContentElement.Interactive> get() = emptyList()
        /**
         * A page without a view, as EMPTY, is not ready, and its scroll, reset and release do
         * nothing.
         */
        override val isReady: Boolean get() = view != null

        /** The sentence under the character at [offset] of the page text, or null. */
        fun sentenceAt(offset: Int): ContentElement.Sentence? {
            // Each sentence takes its length plus one for the joining space, as in text: for "Hi."
            // and "Bye." the ends are 4 and 9, so offset 3 gives the first sentence, 4 the second
            // and 9 or more null.
            var end = 0
            for (sentence in sentences) {
                end += sentence.text.orEmpty().length + 1
                if (offset < end) return sentence
            }
            return null
        }

        override fun scrollTo(x: Float, y: Float, duration: Float) {
            view?.scrollTo(x.toInt(), y.toInt())
        }

        override fun reset() {
            view?.scrollTo(0, 0)
        }

        override fun release() {
            (view?.parent as? FrameLayout)?.removeView(view)
        }
    }

    override suspend fun renderPage(
        params: PageRenderer.Params,
        container: FrameLayout,
        oldPage: PageRenderer.RenderedPage,
    ): PageRenderer.RenderedPage {
        oldPage.release()
        // A sentence whose page range spans several pages is shown on each of them.
        val sentences = metadata.sentences.filter { params.pageIndex in it.firstPageIndex..it.lastPageIndex }
        val page = TextPage(TextView(container.context), sentences)
        page.view!!.apply {
            text = page.text
            setTextColor(textColor)
            typeface = when (style.fontFamily) {
                "sans-serif" -> Typeface.SANS_SERIF
                "monospace" -> Typeface.MONOSPACE
                else -> Typeface.SERIF
            }
            // For example fontSize "120%" at the 18sp base gives 21.6sp; a size that doesn't parse
            // keeps 18sp.
            setTextSize(TypedValue.COMPLEX_UNIT_SP, baseTextSizeSp * percent(style.fontSize))
            // The multiplier is relative to 1.5em: "1.5em" or a value that doesn't parse gives 1,
            // "2em" about 1.33.
            setLineSpacing(0f, em(style.lineHeight, 1.5f) / 1.5f)
            letterSpacing = em(style.letterSpacing, 0f)
            gravity = Gravity.TOP or Gravity.START
            // justificationMode exists only from API 26; older devices keep the start alignment.
            if (style.textAlign == "justify" && android.os.Build.VERSION.SDK_INT >= 26) {
                justificationMode = android.text.Layout.JUSTIFICATION_MODE_INTER_WORD
            }
            // Before the container is laid out its width is 0, so the screen width is used; every
            // inset, top and bottom too, is a fraction of this width, e.g. insetLeft 0.05 on 1080
            // px gives 54 px.
            val width = container.width.takeIf { it > 0 } ?: container.resources.displayMetrics.widthPixels
            setPadding((style.insetLeft * width).toInt(), (style.insetTop * width).toInt(),
                (style.insetRight * width).toInt(), (style.insetBottom * width).toInt())
        }
        container.addView(page.view, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        return page
    }

    companion object {
        /** A page with nothing rendered yet, to pass as the first oldPage. */
        val EMPTY: PageRenderer.RenderedPage = TextPage(null, emptyList())

        /** "120%" gives 1.2; anything else 1. */
        private fun percent(value: String): Float =
            value.removeSuffix("%").toFloatOrNull()?.div(100f) ?: 1f

        /** "1.5em" gives 1.5; "normal" or anything else gives [default]. */
        private fun em(value: String, default: Float): Float =
            value.removeSuffix("em").toFloatOrNull() ?: default
    }
}
