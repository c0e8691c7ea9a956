/*
 * Supplies the spans and link actions a RichTextDelegate requests by name: colors come from
 * resources, emoji from the emoji library, style names map to span lists, and known link ids start
 * activities. Unknown style names and link ids fall through to the RichTextDelegate defaults.
 */
package app.auth

import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.text.Spannable
import android.text.TextPaint
import android.text.style.CharacterStyle
import android.text.style.ForegroundColorSpan
import android.text.style.StrikethroughSpan
import android.text.style.UnderlineSpan
import androidx.annotation.ColorInt
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import app.formatting.RichTextDelegate
import app.formatting.MetricAffectingTypefaceSpan
import app.resources.ColorIds
import app.resources.DrawableIds
import app.resources.FontIds
import app.resources.StringIds
import com.garvira.android.extensions.CachedDrawableImageSpan
import com.garvira.android.extensions.CustomTypefaceSpan
import com.garvira.android.extensions.EmojiSpan
import com.garvira.android.features.reactions.EmojiLibrary

open class RichTextSpanProvider(override val context: Context) : RichTextDelegate, AppComponent {
    /**
     * Read when each link is drawn, not when its span is made, so a subclass override takes effect
     * for every link.
     */
    @ColorInt
    protected open val textColor = ContextCompat.getColor(context, ColorIds.linkText)

    override fun resolveColor(colorName: String): Int? {
        // getIdentifier returns 0 when the package has no color resource of that name, so an
        // unknown name gives null instead of throwing from getColor.
        val color = context.resources.getIdentifier(colorName, "color", context.packageName)
        return if (color != 0) ContextCompat.getColor(context, color) else null
    }

    /**
     * Null when the emoji library has no entry for the character, so no span is made.
     */
    override fun resolveEmoji(emoji: String): Any? =
        EmojiLibrary.findByChar(emoji)?.let {
            EmojiSpan(context, it)
        }

    // Built-in link ids open the contact mail, the terms or the privacy policy; others go to the default handler.
    override val onLinkClicked: ((String) -> Unit)?
        get() = {
            when (it) {
                "contact" -> {
                    // Read at click time, so the address in the current state is used.
                    val email = store.state.auth.contactEmail
                    val intent = Intent(Intent.ACTION_SEND).apply {
                        // The message/rfc822 type limits the chooser to apps that handle mail;
                        // EXTRA_EMAIL takes an array of recipients.
                        type = "message/rfc822"
                        putExtra(Intent.EXTRA_EMAIL, arrayOf(email))
                    }
                    context.startActivity(
                        Intent.createChooser(
                            intent,
                            context.getString(StringIds.contactChooserTitle)
                        )
                    )
                }
                "tc" -> {
                    val url = context.getString(StringIds.termsUrl)
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    context.startActivity(intent)
                }
                "pp" -> {
                    val url = context.getString(StringIds.privacyPolicyUrl)
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    context.startActivity(intent)
                }
                else -> super.onLinkClicked?.invoke(it)
            }
        }

    override fun resolveStyle(styleName: String): List<Any> {
        return when (styleName) {
            "maxAmount" -> {
                val color = ContextCompat.getColor(
                    context,
                    ColorIds.maxAmount
                )
                listOf(
                    ForegroundColorSpan(
                        color
                    ),
                    StrikethroughSpan()
                )
            }
            "i" -> {
                ResourcesCompat.getFont(context, FontIds.italic)?.let {
                    val font = it
                    val typefaceSpan = CustomTypefaceSpan("", font)
                    // The list mixes the span with the SPAN_EXCLUSIVE_EXCLUSIVE flag Int; if the
                    // font cannot be loaded, the style adds nothing and the text keeps its font.
                    listOf(typefaceSpan, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                } ?: emptyList()
            }
            "b" -> {
                ResourcesCompat.getFont(context, FontIds.bold)?.let {
                    val font = it
                    listOf(CustomTypefaceSpan("", font), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                } ?: emptyList()
            }
            "u" -> {
                listOf(UnderlineSpan())
            }
            "publisher_coin" -> {
                listOf(CachedDrawableImageSpan(context, DrawableIds.publisherCoin))
            }
            else -> {
                super.resolveStyle(styleName)
            }
        }
    }

    /**
     * linkId is not used: every link gets the same bold face, when the font loads, plus textColor.
     */
    override fun resolveLinkSpans(linkId: String): List<Any> {
        val font: Typeface? = ResourcesCompat.getFont(context, FontIds.bold)
        // A new list and new span objects on each call, since Android keeps one position per span
        // object and reusing one would move it.
        return ArrayList<Any>().apply {
            font?.let {
                add(MetricAffectingTypefaceSpan(it))
            }
            add(object : CharacterStyle() {
                // Sets the color at draw time, overriding whatever color the paint carries.
                override fun updateDrawState(textPaint: TextPaint?) {
                    textPaint?.color = textColor
                }
            })
        }
    }
}
