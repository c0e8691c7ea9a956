/*
 * Shows a cards crossline as a full-width row whose inner list holds one image-and-title card per
 * item. Each card loads an image resized to the measured width of its image view, or waits for the
 * first layout when the view is not yet measured, and keeps that waiting listener in the image's
 * tag. bind clears the recycled view before it sets the image, outline clipping, click handler and
 * title, and unbind clears it again. A click records an analytics event and navigates only when
 * the card has a target.
 */
package com.garvira.android.components.bookstore

import android.view.View
import android.view.ViewOutlineProvider
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.analytics.FormAnalytics
import app.auth.AppComponent
import app.auth.AppDependencies
import com.airbnb.epoxy.EpoxyController
import com.garvira.android.R
import com.garvira.android.flux.requests.ExploreAction
import com.garvira.android.models.BookstoreContent
import com.garvira.android.ui.base.ViewEpoxyModel
import images.ImageUrls

data class BookstoreCrosslineCardsEpoxyModel(
    private val crosslineCards: BookstoreContent.Crossline.Cards
) : BaseBookstoreCrosslineEpoxyModel(R.layout.crossline_cards_layout) {

    init {
        id("BookstoreCrosslineCards", crosslineCards.toString())

        // Take the full row
        spanSizeOverride { totalSpanCount, position, itemCount ->
            return@spanSizeOverride totalSpanCount
        }
    }

    override fun buildItems(controller: EpoxyController) {
        crosslineCards.items.forEachIndexed { index, card ->
            ItemEpoxyModel(crosslineCards, card).also {
                // Index plus card string keeps ids distinct even when two items have equal
                // content.
                it.id("Card", index.toString(), card.toString())
                it.addTo(controller)
            }
        }
    }

    override val crossline : BookstoreContent.Crossline
        get() = crosslineCards

    override fun getRecyclerView(view: View) : RecyclerView = view.findViewById(R.id.recyclerView)

    private data class ItemEpoxyModel(
        private val crosslineCards: BookstoreContent.Crossline.Cards,
        val card: BookstoreContent.Crossline.Cards.Item
    ) : ViewEpoxyModel(R.layout.bookstore_card_layout), AppComponent {

        // Undoes everything bind sets, so a recycled view never shows or acts on a previous card:
        // it cancels a pending image request, removes a still-waiting layout listener, blanks the
        // image and title and drops the click handler.
        private fun unbindViews(view: View) {
            AppDependencies.requireUserSession().also { it.cancelRequest(view.findViewById<ImageView>(R.id.image)) }
            // Finds the listener through the tag set in bind; left in place, it could fire on a
            // later layout and load the old card's image into the reused view.
            view.findViewById<ImageView>(R.id.image).also { image -> (image.getTag(R.id.image) as? View.OnLayoutChangeListener)?.let { image.removeOnLayoutChangeListener(it) } }

            view.findViewById<ImageView>(R.id.image).setImageResource(android.R.color.transparent)
            view.setOnClickListener(null)
            view.findViewById<TextView>(R.id.title).text = ""
        }

        override fun bind(view: View) {
            super.bind(view)

            unbindViews(view)

            view.findViewById<ImageView>(R.id.image).also { image ->
                // The image URL depends on the view width, so wait for a layout if it is not measured yet
                if (image.width > 0 && image.height > 0 && !image.isLayoutRequested) {
                    AppDependencies.requireUserSession().load(ImageUrls.resize(card.imageUrl, image.width)).into(image)
                } else {
                    // The listener removes itself on its first call so the image loads once per
                    // bind, and it is stored in the image's tag under R.id.image so unbindViews
                    // can find it.
                    image.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                        override fun onLayoutChange(changedView: View, p1: Int, p2: Int, p3: Int, p4: Int, p5: Int, p6: Int, p7: Int, p8: Int) {
                            changedView.removeOnLayoutChangeListener(this)
                            AppDependencies.requireUserSession().load(ImageUrls.resize(card.imageUrl, view.findViewById<ImageView>(R.id.image).width)).into(view.findViewById<ImageView>(R.id.image))
                        }
                    }.also { image.setTag(R.id.image, it) })
                }
            }
            // Clips the card's content, image included, to the outline of the view's background.
            view.outlineProvider = ViewOutlineProvider.BACKGROUND
            view.clipToOutline = true

            view.setOnClickListener {
                eventReporter.trackNamedEvent("Store - Click Crossline Card", FormAnalytics.crosslineProperties(crosslineCards, card.title))
                // Without a target the click only records the analytics event.
                card.target?.let { store.dispatch(ExploreAction.NavigateToTarget(it, view.context)) }
            }
            view.findViewById<TextView>(R.id.title).text = card.title
        }

        override fun unbind(view: View) {
            unbindViews(view)

            super.unbind(view)
        }
    }
}
