/*
 * Shows one reaction character as either an animated gif (a readmoji) or a static emoji image.
 * Setting character calls showCharacter, which clears the earlier images and looks up a readmoji
 * first, then an emoji. For a readmoji, a placeholder is shown while a GifDownloader fetches the
 * file, and onGifDownloaded then swaps in the animation. The last gif file is kept so that, once
 * observeLifecycle has registered an owner, each resume re-applies it; stopObserving removes that
 * observer.
 */
package com.garvira.android.ui

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.core.view.children
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import app.auth.AppDependencies
import app.resources.R
import com.garvira.android.features.reactions.EmojiLibrary
import com.garvira.android.features.reactions.ReadmojiLibrary
import java.io.File
import pl.droidsonroids.gif.GifDrawable
import pl.droidsonroids.gif.GifImageView

class ReactionView(context: Context, val attrs: AttributeSet?) : FrameLayout(context, attrs), ReadmojiLibrary.GifDownloadListener {

    init {
        inflate(context, R.layout.reaction_view, this)
    }

    // region character, readmoji or emoji

    private var characterName: String? = null
    /**
     * At most one downloader is kept; it is destroyed before a new one is made and by clearMedia.
     */
    private var gifDownloader: ReadmojiLibrary.GifDownloader? = null

    var character: String?
        get() = characterName
        set(value) {
            characterName = value
            showCharacter()
        }

    /**
     * The new GifImageView becomes the container's only child, which is the view onGifDownloaded
     * looks up. The old downloader is destroyed and gifFile cleared first, so a resume before the
     * new download finishes finds no file and shows nothing stale.
     */
    private fun setReadmoji(readmoji: ReadmojiLibrary.Readmoji) {
        findViewById<FrameLayout>(R.id.animatedReadmojiContainer).removeAllViews()
        findViewById<FrameLayout>(R.id.animatedReadmojiContainer).visibility = View.GONE

        AppDependencies.imageLoader().load(readmoji.placeholderResId)
            .into(findViewById<ImageView>(R.id.placeholderImage))
        findViewById<ImageView>(R.id.placeholderImage).visibility = View.VISIBLE

        val gifDrawable = GifImageView(context).apply {
            layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        }
        findViewById<FrameLayout>(R.id.animatedReadmojiContainer).addView(gifDrawable)
        gifDownloader?.destroy()
        gifFile = null
        gifDownloader = ReadmojiLibrary.GifDownloader(readmoji)
        gifDownloader?.load(this)
    }

    private fun setEmoji(emoji: EmojiLibrary.Emoji) {
        findViewById<FrameLayout>(R.id.animatedReadmojiContainer).removeAllViews()
        findViewById<FrameLayout>(R.id.animatedReadmojiContainer).visibility = View.GONE

        AppDependencies.imageLoader().load(emoji.getDrawableResId(context))
            .into(findViewById<ImageView>(R.id.emojiImage))

        findViewById<ImageView>(R.id.emojiImage).visibility = View.VISIBLE
    }

    /**
     * A null character leaves the view unchanged. A readmoji match wins over an emoji match, and
     * if neither matches, the emoji and placeholder images stay hidden.
     */
    fun showCharacter() {
        val name = characterName ?: return

        AppDependencies.imageLoader().cancelRequest(findViewById<ImageView>(R.id.emojiImage))
        findViewById<ImageView>(R.id.emojiImage).visibility = View.GONE

        AppDependencies.imageLoader().cancelRequest(findViewById<ImageView>(R.id.placeholderImage))
        findViewById<ImageView>(R.id.placeholderImage).visibility = View.GONE

        val readmoji = ReadmojiLibrary.ReadmojiLookup.find(
            name = name
        )

        if (readmoji != null) {
            setReadmoji(readmoji)
            return
        }

        val emoji = EmojiLibrary.findByChar(name)

        if (emoji != null) {
            setEmoji(emoji)
        }
    }

    /**
     * A null file is ignored, which also covers a resume when no gif has been downloaded. The file
     * is stored before the child lookup, so it is kept even when the container holds no
     * GifImageView, for example after clearMedia.
     */
    override fun onGifDownloaded(file: File?) {
        if (file == null) return
        gifFile = file

        findViewById<ImageView>(R.id.placeholderImage).visibility = View.GONE

        // The gif view is the first child added by setReadmoji
        val gifDrawable = findViewById<FrameLayout>(R.id.animatedReadmojiContainer).children.firstOrNull() as? GifImageView
            ?: return

        gifDrawable.setImageDrawable(GifDrawable(file))

        findViewById<FrameLayout>(R.id.animatedReadmojiContainer).visibility = View.VISIBLE
    }

    /**
     * Cancels pending image loads, removes the gif view and hides every media view.
     */
    fun clearMedia() {
        AppDependencies.imageLoader().cancelRequest(findViewById<ImageView>(R.id.emojiImage))
        findViewById<ImageView>(R.id.emojiImage).visibility = View.GONE

        AppDependencies.imageLoader().cancelRequest(findViewById<ImageView>(R.id.placeholderImage))
        findViewById<ImageView>(R.id.placeholderImage).visibility = View.GONE

        findViewById<FrameLayout>(R.id.animatedReadmojiContainer).removeAllViews()
        findViewById<FrameLayout>(R.id.animatedReadmojiContainer).visibility = View.GONE

        gifDownloader?.destroy()
        gifDownloader = null
    }

    // endregion

    private var lifecycleOwner: LifecycleOwner? = null
    private var lifecycleObserver: LifecycleObserver? = null
    private var gifFile: File? = null

    // Reloads the last downloaded gif when the owner resumes
    private fun onLifecycleEvent(owner: LifecycleOwner, event: Lifecycle.Event) {
        when (event) {
            Lifecycle.Event.ON_RESUME -> {
                onGifDownloaded(gifFile)
            }
            else -> {}
        }
    }

    /**
     * Any observer registered on the previous owner is removed before the new one is added, so
     * only one owner's lifecycle is followed at a time.
     */
    fun observeLifecycle(lifecycleOwner: LifecycleOwner) {
        this.lifecycleObserver?.let { observer ->
            this.lifecycleOwner?.lifecycle?.removeObserver(observer)
        }

        this.lifecycleOwner = lifecycleOwner
        val observer = LifecycleEventObserver { owner, event -> onLifecycleEvent(owner, event) }
        lifecycleOwner.lifecycle.addObserver(observer)
        this.lifecycleObserver = observer
    }

    /**
     * Removes the observer and forgets the owner, so later resumes no longer re-apply the gif.
     */
    fun stopObserving() {
        this.lifecycleObserver?.let { observer ->
            this.lifecycleOwner?.lifecycle?.removeObserver(observer)
        }

        this.lifecycleObserver = null
        this.lifecycleOwner = null
    }
}
