/*
 * Renders an author search result as a clickable list row. AuthorCellItem holds a Data and hands
 * its bind and unbind to the companion's helpers. Binding clears the row first, then fills in the
 * name, avatar and click listener only when a result is present. Unbind clears the row again, so a
 * recycled view keeps no old text, pending image load or listener. A click opens the author by id
 * by default; setting Data.onClick to null leaves the row with no click listener.
 */
package com.garvira.android.components

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.auth.AppDependencies
import com.garvira.android.extensions.emphasizedText
import com.garvira.android.extensions.openAuthor
import com.garvira.android.extensions.setSelectableBackground
import com.garvira.android.models.AuthorSearchResult
import com.garvira.android.models.SearchResultItem
import com.garvira.android.ui.base.ViewEpoxyModel
import de.hdodenhof.circleimageview.CircleImageView
import images.ImageUrls
import app.resources.DimenIds
import app.resources.ResourceIds
import app.resources.ViewIds

class AuthorCells {
    data class Data(
        val searchResult: SearchResultItem<AuthorSearchResult>? = null,
    ) {
        /**
         * Because it is declared in the body, onClick is left out of equals, hashCode, toString
         * and copy, so two Data with different handlers still compare equal.
         */
        var onClick: ((View, String) -> Unit)? = AuthorCellBinding::defaultOnClick
    }

    class AuthorCellItem(private val data: Data) : ViewEpoxyModel(ResourceIds.authorCell) {
        init {
            // The id comes from Data.toString, so it changes whenever the search result changes.
            id("AuthorCell", tag.toString())
        }

        override val tag: Data
            get() = data

        override fun bind(view: View) {
            super.bind(view)
            AuthorCellBinding.bindAuthorCell(view, tag)
        }

        override fun unbind(view: View) {
            AuthorCellBinding.clearCell(view)
            super.unbind(view)
        }
    }

    companion object AuthorCellBinding {
        private fun bindAuthorCell(view: View, data: Data?) {
            // The row is cleared first, so a Data without a result shows a blank row instead of
            // the previous row's content.
            clearCell(view)

            val result = data?.searchResult?.result ?: return

            view.setSelectableBackground()

            view.findViewById<TextView>(ViewIds.authorName).text = emphasizedText(result.name)

            // With no image URL the avatar stays empty. Otherwise the URL is resized to the
            // avatarSize dimension in pixels.
            result.image?.let { imageUrl ->
                AppDependencies.requireUserSession().load(
                    ImageUrls.resize(
                        imageUrl,
                        view.resources.getDimensionPixelSize(DimenIds.authorAvatarSize),
                    ),
                ).into(view.findViewById<CircleImageView>(ViewIds.authorAvatar))
            }

            if (data.onClick != null) {
                view.setOnClickListener { clickedView -> onCellClick(data, view, clickedView) }
            }
        }

        private fun onCellClick(data: Data, view: View, clickedView: View) {
            // The !! holds because this listener is only attached after the searchResult null
            // check in bindAuthorCell.
            data.onClick?.invoke(view, data.searchResult!!.id)
        }

        private fun clearCell(view: View) {
            view.findViewById<TextView>(ViewIds.authorName).text = ""
            view.findViewById<TextView>(ViewIds.authorSubtitle).text = ""

            AppDependencies.requireUserSession().cancelRequest(view.findViewById<CircleImageView>(ViewIds.authorAvatar))
            view.findViewById<CircleImageView>(ViewIds.authorAvatar).setImageResource(0)
            view.findViewById<ImageView>(ViewIds.authorIcon).setVisibility(View.VISIBLE)

            view.setOnClickListener(null)
        }

        fun defaultOnClick(view: View, authorId: String) {
            view.context.openAuthor(authorId)
        }
    }
}
