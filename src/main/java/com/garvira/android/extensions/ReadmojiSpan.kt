/*
 * Renders a readmoji in text as an animated GIF when its file is on disk, else as a static
 * placeholder while the GIF is downloaded. Each getDrawable call first destroys any pending
 * download. Detaching the view does the same. A finished download invalidates the TextView.
 */
package com.garvira.android.extensions

import android.graphics.drawable.Drawable
import android.view.View
import android.widget.TextView
import androidx.annotation.Keep
import androidx.core.content.res.ResourcesCompat
import com.garvira.android.features.reactions.ReadmojiLibrary
import drawables.DrawableViewCallback
import java.io.File
import kotlin.math.roundToInt
import pl.droidsonroids.gif.GifDrawable
import app.resources.DimenIds

@Keep class ReadmojiSpan(
	private val unicode: String,
	private val view: View
): DrawableReplacementSpan(), ReadmojiLibrary.GifDownloadListener
{
	// Non-null only while a placeholder is shown and its GIF is being fetched.
	private var gifDownloader: ReadmojiLibrary.GifDownloader? = null
	// A drawable holds its callback only weakly, so the span keeps it.
	private var drawableCallback: DrawableViewCallback? = null
	// Nonzero only for the GIF: insetRatio times its drawn size.
	override var horizontalInset = 0f
	private val animatedTextSizeRatio = view.context.getFloatResource(DimenIds.readmojiAnimatedTextSizeRatio)
	private val staticTextSizeRatio = view.context.getFloatResource(DimenIds.readmojiStaticTextSizeRatio)
	private val insetRatio = view.context.getFloatResource(DimenIds.readmojiInsetRatio)

	override val verticalOffsetRatio = view.context.getFloatResource(DimenIds.readmojiVerticalOffsetRatio)

	init
	{
		// Attaching does nothing, so after reattachment a new download starts only on the next
		// getDrawable call.
		view.addOnAttachStateChangeListener(
			@Suppress("ObjectLiteralToLambda")
			object: View.OnAttachStateChangeListener
			{
				override fun onViewAttachedToWindow(v: View) {}

				override fun onViewDetachedFromWindow(v: View)
				{
					gifDownloader?.destroy()
					gifDownloader = null
				}
			})
	}

	override fun getDrawable(textSize: Float): Drawable?
	{
		gifDownloader?.destroy()
		gifDownloader = null
		// Only the first code point is looked up; no match returns null.
		val readmoji = ReadmojiLibrary.ReadmojiLookup.findByCodePoint(unicode.codePointAt(0)) ?: return null
		val drawable = if (readmoji.file.isFile)
		{
			val size = textSize * this.animatedTextSizeRatio
			horizontalInset = this.insetRatio * size
			GifDrawable(readmoji.file).apply {
				setBounds(0, 0, size.roundToInt(), size.roundToInt())
				// Routes the GIF's frame invalidations to the view.
				callback = DrawableViewCallback(view).also { drawableCallback = it }
			}
		}
		else
		{
			// The span itself is told when the download finishes.
			gifDownloader = ReadmojiLibrary.GifDownloader(readmoji).apply { load(this@ReadmojiSpan) }
			horizontalInset = 0f
			ResourcesCompat.getDrawable(view.resources, readmoji.placeholderResId, null).apply {
				// The placeholder has its own size ratio, separate from the GIF's.
				val size = (textSize * this@ReadmojiSpan.staticTextSizeRatio).roundToInt()
				this?.setBounds(0, 0, size, size)
			}
		}
		return drawable
	}

	// The file is ignored; a view that is not a TextView is not redrawn.
	override fun onGifDownloaded(file: File?)
	{
		(view as? TextView)?.invalidate()
	}
}
