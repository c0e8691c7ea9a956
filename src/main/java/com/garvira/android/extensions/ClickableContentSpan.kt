/*
 * Makes a run of text tappable, sending a tap to a user screen, a web link or an e-mail composer
 * depending on which field of its TextContent is set. It also draws the run in the clickable text
 * color with no underline.
 */
package com.garvira.android.extensions

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View
import androidx.core.content.ContextCompat
import app.resources.ColorIds
import com.garvira.android.models.TextContent

internal class ClickableContentSpan(
    private val context: Context,
    private val content: TextContent
) : ClickableSpan() {
    override fun onClick(widget: View) {
        // The checks run in order, so content with both userId and href opens the user. If none of
        // the three is set, the tap does nothing.
        when {
            content.userId != null -> context.openUser(content.userId)
            content.href != null -> {
                try {
                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(content.href)))
                } catch (ex: ActivityNotFoundException) {
                    // no app can handle the link; ignore
                }
            }
            content.email != null -> {
                val emailIntent = Intent(Intent.ACTION_SEND).apply {
                    type = "message/rfc822"
                    putExtra(Intent.EXTRA_EMAIL, arrayOf(content.email))
                }
                try {
                    context.startActivity(Intent.createChooser(emailIntent, ""))
                } catch (ex: ActivityNotFoundException) {
                    // no app can handle the e-mail intent; ignore
                }
            }
        }
    }

    override fun updateDrawState(ds: TextPaint) {
        // The superclass styles the link first, and the lines below then replace its underline and
        // color.
        super.updateDrawState(ds)
        ds.apply {
            isUnderlineText = false
            color = ContextCompat.getColor(context, ColorIds.clickableText)
        }
    }
}
