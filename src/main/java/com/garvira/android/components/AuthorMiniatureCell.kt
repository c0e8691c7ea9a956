/*
 * Shows one author's avatar, name and username in a list row, picked from the store by author id
 * and redrawn when that entry changes. bind adds a tap that may log an event and then opens the
 * author screen. unbind and each render reset the row first, so a recycled view never shows a
 * previous author.
 */
package com.garvira.android.components

import android.view.View
import android.widget.TextView
import androidx.lifecycle.LifecycleOwner
import app.auth.AppDependencies
import com.garvira.android.R
import com.garvira.android.extensions.openAuthor
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.Author
import com.garvira.android.ui.base.StoreEpoxyModel
import de.hdodenhof.circleimageview.CircleImageView
import images.ImageUrls

class AuthorMiniatureCell(owner: LifecycleOwner, private val authorId: String) : StoreEpoxyModel<Author?>(owner, R.layout.cell_author_miniature) {
    init {
        id("AuthorMiniature", authorId)
    }

    /**
     * Read when the row is tapped, not at bind, so it can be set any time before a tap; left null,
     * no event is logged.
     */
    private var sourceId: String? = null
    fun setSourceId(sourceId: String?) { this.sourceId = sourceId }
    private var eventExtras: Map<String, Any?>? = null
    fun setEventExtras(eventExtras: Map<String, Any?>?) { this.eventExtras = eventExtras }

    override fun bind(view: View) {
        super.bind(view)
        view.setOnClickListener {
            sourceId?.let { s -> eventReporter.trackNamedEvent(s, eventExtras) }
            view.context.openAuthor(authorId)
        }
    }

    override fun unbind(view: View) {
        clearViews(view)
        view.setOnClickListener(null)
        super.unbind(view)
    }

    /**
     * Null while the author is not in the store, which leaves the row blank after render clears
     * it.
     */
    override fun mapStateToProps(state: AppState) = state.authors.authors[authorId]

    override fun render(props: Author?, previousProps: Author?, view: View) {
        clearViews(view)
        if (props == null) return
        props.image?.let { url ->
            AppDependencies.requireUserSession().load(ImageUrls.resize(url, view.resources.getDimensionPixelSize(R.dimen.author_miniature_image_size)))
                .into(view.findViewById<CircleImageView>(R.id.author_image))
        }
        view.findViewById<TextView>(R.id.author_name).text = props.name
        view.findViewById<TextView>(R.id.author_username).text = String.format(view.context.getString(R.string.username_format), props.slug)
    }

    private fun clearViews(view: View) {
        // The pending image load is cancelled before the placeholder is set, so a slow load for an
        // earlier author cannot land in this view later.
        AppDependencies.requireUserSession().cancelRequest(view.findViewById<CircleImageView>(R.id.author_image))
        view.findViewById<CircleImageView>(R.id.author_image).setImageResource(android.R.color.transparent)
        view.findViewById<TextView>(R.id.author_name).text = ""
        view.findViewById<TextView>(R.id.author_username).text = ""
    }
}
