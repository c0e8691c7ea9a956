/*
 * Shows one favourite author as a list cell built from the item_favorite_author layout. The item
 * carries a possibly null author and a page count. bind fills in the picture, name and plural page
 * text and sets a tap listener, and unbind undoes the load and the listener.
 */
package authors

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.auth.AppDependencies
import com.garvira.android.extensions.openAuthor
import com.garvira.android.models.Author
import com.garvira.android.ui.base.ViewEpoxyModel
import images.ImageUrls
import resources.R

/** One of a user's favourite authors and the pages the user read of their books. */
data class FavoriteAuthorItem(val author: Author?, val pagesRead: Int)

/** The author's picture and name over the pages read; a tap opens the author. */
class FavoriteAuthorItemModel(private val item: FavoriteAuthorItem) : ViewEpoxyModel(R.layout.item_favorite_author) {

    override val tag: FavoriteAuthorItem get() = item

    override fun bind(view: View) {
        super.bind(view)
        val image = view.findViewById<ImageView>(R.id.authorImage)
        // Setting the default picture first clears what a reused view showed. An author without an
        // image keeps this picture, which is also the loader's placeholder.
        image.setImageResource(R.drawable.ic_user)
        item.author?.image?.let {
            AppDependencies.imageLoader()
                .load(ImageUrls.resize(it, view.resources.getDimensionPixelSize(R.dimen.favoriteAuthorImageSize)))
                .placeholder(R.drawable.ic_user)
                .into(image)
        }
        view.findViewById<TextView>(R.id.authorName).text = item.author?.name
        // pagesRead is both the plural selector and the format argument, so 1 picks the singular
        // text and 12 the plural.
        view.findViewById<TextView>(R.id.authorPages).text =
            view.resources.getQuantityString(R.plurals.favoriteAuthorPages, item.pagesRead, item.pagesRead)
        val authorId = item.author?.id
        // Without an author id the listener is null, so a tap does nothing instead of opening an
        // author.
        view.setOnClickListener(authorId?.let { id -> View.OnClickListener { it.context.openAuthor(id) } })
    }

    override fun unbind(view: View) {
        // Cancelling keeps a pending load from drawing into the view after it is reused for
        // another item.
        AppDependencies.imageLoader().cancelRequest(view.findViewById<ImageView>(R.id.authorImage))
        view.setOnClickListener(null)
        super.unbind(view)
    }
}
