/*
 * Renders one store book as a card in a list or grid layout. It reads the book's Form from app
 * state through Props.create and draws the title, authors, price or read button, download badge
 * and cover. The cover loads in two stages: a small resized image goes into a CoverTarget, and
 * once it arrives the full cover loads into coverImage while the preview stays on screen.
 * clearViews cancels pending image requests and resets every view, and it runs before each render
 * and on unbind, so a recycled view never shows the previous book. Callers may set sourceName and
 * eventExtras, which tag the analytics events sent on clicks.
 */
package com.garvira.android.components.bookstore

import app.analytics.ItemLocation
import android.graphics.Bitmap
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.lifecycle.LifecycleOwner
import androidx.navigation.fragment.FragmentNavigatorExtras
import app.auth.RichTextSpanProvider
import app.auth.AppDependencies.requireUserSession
import com.garvira.android.R
import com.garvira.android.extensions.formatAuthors
import com.garvira.android.extensions.getSupportFragmentManager
import com.garvira.android.extensions.loadFormImage
import com.garvira.android.extensions.openBook
import com.garvira.android.extensions.putFormId
import com.garvira.android.extensions.putItemLocation
import com.garvira.android.features.reader.activities.ReaderActivity
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.Form
import com.garvira.android.models.FormType
import com.garvira.android.models.Price
import com.garvira.android.models.User
import com.garvira.android.ui.ShelfSelectorDialogFragment
import com.garvira.android.ui.base.StoreEpoxyModel
import com.garvira.android.ui.base.views.DownloadedBadge
import app.formatting.parseRichText
import images.ImageUrls
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target

/**
 * mode is used only to pick the layout resource at construction and is not stored, so a model's
 * layout cannot change afterwards.
 */
class BookstoreFormItem(
    owner: LifecycleOwner,
    private val formId: String,
    mode: BookstoreFormItemLayout
) : StoreEpoxyModel<BookstoreFormItem.Props>(
    owner,
    when (mode) {
        BookstoreFormItemLayout.LIST -> R.layout.bookstore_form_item_list
        BookstoreFormItemLayout.GRID -> R.layout.bookstore_form_item_grid
    }
) {

    // Kept as a field so clearViews can cancel the pending preview request. It also keeps the
    // Target strongly referenced, because Picasso holds Targets only weakly.
    private var coverTarget: CoverTarget? = null
    // Passed as the size argument to ImageUrls.resize. It stays 7 until the view's width has been
    // measured.
    private var spanCount: Int = 7
    private var sourceName: String? = null
    private var eventExtras: Map<String, Any>? = null

    init {
        // The Epoxy id is built from a fixed prefix and formId. Two items with the same formId in
        // one list therefore get the same id.
        id("BookstoreFormItem", formId)
    }

    override fun onViewInflated(view: View) {
        super.onViewInflated(view)
        ViewCompat.setElevation(
            view.findViewById(R.id.cardShadow),
            view.resources.getDimension(R.dimen.cardElevation)
        )
        // The strike-through flag is ORed in so the existing paint flags are kept. It is set once
        // at inflation because clearViews never touches paintFlags.
        view.findViewById<TextView>(R.id.originalPrice).paintFlags =
            view.findViewById<TextView>(R.id.originalPrice).paintFlags or
                Paint.STRIKE_THRU_TEXT_FLAG
        // Before the first layout the width is still 0, so the calculation waits for the first
        // layout change instead.
        if (view.width <= 0 || view.height <= 0 || view.isLayoutRequested) {
            view.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                override fun onLayoutChange(
                    view: View,
                    left: Int,
                    top: Int,
                    right: Int,
                    bottom: Int,
                    oldLeft: Int,
                    oldTop: Int,
                    oldRight: Int,
                    oldBottom: Int
                ) {
                    // The listener removes itself, so only the first layout sets spanCount and
                    // later resizes do not change it.
                    view.removeOnLayoutChangeListener(this)
                    // This is integer division: a width of 320 gives 10, and any width under 32
                    // gives 0.
                    spanCount = view.width / 32
                }
            })
        } else {
            spanCount = view.width / 32
        }
    }

    override fun unbind(view: View) {
        // Views are cleared and image requests cancelled before the base class unbinds, so no late
        // cover callback writes into a recycled view.
        clearViews(view)
        super.unbind(view)
    }

    override fun mapStateToProps(state: AppState) = Props.create(formId, state)

    override fun render(props: Props, oldProps: Props?, view: View) {
        // Everything is reset first. If the form is missing from state, the card stays blank with
        // no listeners attached.
        clearViews(view)

        val form = props.form ?: return

        val bestPrice = form.bestPrice

        // The target is created and stored before the load starts, so clearViews can cancel it
        // even while the request is still in flight.
        coverTarget = CoverTarget(form, view).also {
            requireUserSession()
                .load(ImageUrls.resize(form.imageUrlOrDefault, spanCount))
                .into(it)
        }

        // Books the user can already access show the read button and no price. Otherwise the price
        // label depends on the type of the best price.
        if (form.access) {
            view.findViewById<Button>(R.id.readButton).visibility = VISIBLE
        } else {
            when (bestPrice) {
                is Price.Store.SimonSchuster -> {
                    view.findViewById<TextView>(R.id.buyLabel).setText(R.string.store_buy_label)
                    view.findViewById<TextView>(R.id.buyLabel).visibility = VISIBLE
                }
                is Price.Store.PublisherCredits -> {
                    view.findViewById<ImageView>(R.id.publisherCoinImage).visibility = VISIBLE
                    view.findViewById<TextView>(R.id.buyLabel).run {
                        // amount is passed as both the plural quantity and the format argument, so
                        // an amount of 1 selects the singular string. The result is then parsed
                        // into rich-text spans.
                        text = view.resources.getQuantityString(
                            R.plurals.publisher_credits,
                            bestPrice.amount,
                            bestPrice.amount
                        ).parseRichText(RichTextSpanProvider(view.context))
                        visibility = VISIBLE
                    }
                }
                else -> view.findViewById<TextView>(R.id.buyLabel).visibility = GONE
            }
        }

        view.findViewById<TextView>(R.id.title).text = form.title
        if (form.authors != null) {
            view.findViewById<TextView>(R.id.authors).run {
                text = formatAuthors(view.context, form.authors, false)
                visibility = VISIBLE
            }
        } else {
            view.findViewById<TextView>(R.id.authors).visibility = GONE
        }

        // The transition name matches the shared-element pair built in onCoverClicked.
        view.findViewById<ImageView>(R.id.coverImage).transitionName = formId
        view.setOnClickListener { onCoverClicked(view, form, it) }

        view.findViewById<Button>(R.id.readButton).setOnClickListener { onReadClicked(view, it) }

        view.findViewById<DownloadedBadge>(R.id.downloadedBadge).updateDownloadState(props.isFullyDownloaded)
        val menuButton = view.findViewById<ImageButton>(R.id.menu)
        // The CoverTarget callbacks recompute this same visibility after the cover loads or fails.
        menuButton.visibility = if (form.isAvailable) VISIBLE else GONE
        menuButton.setOnClickListener { onMenuClicked(form, it) }
        view.findViewById<ImageView>(R.id.audio_icon).visibility =
            if (form.formType == FormType.AUDIO) VISIBLE else GONE
    }

    private fun onCoverClicked(view: View, form: Form, viewHolder: View) {
        // No event is sent when sourceName is null. A source name of "Featured" produces the event
        // "Featured Item".
        sourceName?.let {
            eventReporter.trackNamedEvent("$it Item", eventExtras)
        }
        // Pairs the cover image with formId so the book screen can animate the cover as a shared
        // element.
        val extras = FragmentNavigatorExtras(
            view.findViewById<ImageView>(R.id.coverImage) to formId
        )

        view.context.openBook(
            formId = formId,
            extras = extras
        )
    }

    private fun onReadClicked(view: View, viewHolder: View) {
        // This uses the same rule as cover clicks, but with the suffix " Read".
        sourceName?.let {
            eventReporter.trackNamedEvent("$it Read", eventExtras)
        }

        ReaderActivity.start(view.context, formId)
    }

    private fun onMenuClicked(form: Form, viewHolder: View) {
        // The dialog receives the form id and the STORE location through its arguments bundle.
        val fragment = ShelfSelectorDialogFragment()
        fragment.arguments = Bundle().apply {
            putFormId(form.id)
            putItemLocation(ItemLocation.STORE)
        }
        fragment.show(viewHolder.context.getSupportFragmentManager(), null)
    }

    fun clearViews(view: View) {
        // Both the preview target and the full-cover request on coverImage are cancelled. A
        // callback from the previous book could otherwise overwrite the new one.
        coverTarget?.let { requireUserSession().cancelRequest(it) }
        coverTarget = null

        view.findViewById<ImageView>(R.id.coverPreview).setImageResource(0)
        requireUserSession().cancelRequest(view.findViewById<ImageView>(R.id.coverImage))
        view.findViewById<ImageView>(R.id.coverImage).setImageResource(android.R.color.transparent)

        view.findViewById<View>(R.id.dealInfo).visibility = GONE
        view.findViewById<View>(R.id.publisherCoinImage).visibility = GONE
        view.findViewById<TextView>(R.id.originalPrice).visibility = GONE
        view.findViewById<TextView>(R.id.buyLabel).run {
            visibility = GONE
            // isEnabled is reset here even though render never disables the label.
            isEnabled = true
            text = ""
        }
        view.findViewById<Button>(R.id.readButton).run {
            setOnClickListener(null)
            visibility = GONE
        }

        view.findViewById<TextView>(R.id.title).text = ""
        view.findViewById<TextView>(R.id.authors).visibility = GONE
        view.findViewById<TextView>(R.id.authors).text = ""

        view.setOnClickListener(null)

        // A null state is passed here, whereas render passes props.isFullyDownloaded.
        view.findViewById<DownloadedBadge>(R.id.downloadedBadge).updateDownloadState(null)
    }

    // The value is read at click time, so setting it after bind affects the next click.
    fun setEventExtras(parameters: Map<String, Any>?) {
        eventExtras = parameters
    }

    fun setSourceName(name: String?) {
        sourceName = name
    }

    // This target receives the resized preview. It also drives the visibility of the placeholder,
    // menu, shadow and coin views for the whole cover load.
    private class CoverTarget(
        private val form: Form,
        private val view: View
    ) : Target {
        /**
         * If the preview fails, the placeholder is shown and the menu, coin and deal info are
         * hidden. The full cover is then never requested.
         */
        override fun onBitmapFailed(errorDrawable: Drawable?) {
            view.findViewById<ImageView>(R.id.coverPreview).visibility = VISIBLE
            view.findViewById<ImageView>(R.id.placeholder).visibility = VISIBLE
            view.findViewById<View>(R.id.menuShadow).visibility = GONE
            view.findViewById<ImageButton>(R.id.menu).visibility = GONE
            view.findViewById<ImageView>(R.id.publisherCoinImage).visibility = GONE
            view.findViewById<View>(R.id.dealInfo).visibility = GONE
        }
        override fun onPrepareLoad(placeHolderDrawable: Drawable?) { }

        override fun onBitmapLoaded(bitmap: Bitmap?, from: Picasso.LoadedFrom?) {
            // A null bitmap leaves the views as clearViews set them.
            bitmap ?: return
            view.findViewById<ImageView>(R.id.coverPreview).setImageBitmap(bitmap)
            view.findViewById<ImageView>(R.id.placeholder).visibility = GONE
            // The preview bitmap stays visible until the full cover has been loaded
            requireUserSession().loadFormImage(form)
                .noFade()
                .into(
                    view.findViewById<ImageView>(R.id.coverImage),
                    object : Callback {
                        // With the full cover shown, the preview and placeholder are hidden and
                        // the menu overlay returns.
                        override fun onSuccess() {
                            view.findViewById<ImageView>(R.id.coverPreview).visibility = GONE
                            view.findViewById<ImageView>(R.id.placeholder).visibility = GONE
                            view.findViewById<View>(R.id.menuShadow).visibility = VISIBLE
                            view.findViewById<ImageButton>(R.id.menu).visibility = if (form.isAvailable) VISIBLE else GONE
                            // The coin shows if any listed price is in publisher credits, not only
                            // the best price. Null prices hide it.
                            view.findViewById<ImageView>(R.id.publisherCoinImage).visibility = if (form.prices?.any { it is Price.Store.PublisherCredits } == true) VISIBLE else GONE
                        }

                        // Unlike onBitmapFailed, this keeps the preview bitmap visible and still
                        // restores the menu and coin.
                        override fun onError() {
                            view.findViewById<ImageView>(R.id.coverPreview).visibility = VISIBLE
                            view.findViewById<ImageView>(R.id.placeholder).visibility = VISIBLE
                            view.findViewById<View>(R.id.menuShadow).visibility = VISIBLE
                            view.findViewById<ImageButton>(R.id.menu).visibility = if (form.isAvailable) VISIBLE else GONE
                            view.findViewById<ImageView>(R.id.publisherCoinImage).visibility = if (form.prices?.any { it is Price.Store.PublisherCredits } == true) VISIBLE else GONE
                        }
                    }
                )
        }
    }

    // Every field is nullable, and a null form makes render draw nothing.
    data class Props(
        val form: Form? = null,
        val isFullyDownloaded: Boolean? = null,
        val currentUser: User? = null
    ) {

        companion object {
            fun create(formId: String, state: AppState): Props {
                // A formId that is not in the forms map yields a null form.
                val form = state.forms.objects[formId]
                return Props(
                    form = form,
                    isFullyDownloaded = state.isFormFullyDownloaded(formId),
                    currentUser = state.currentUser
                )
            }
        }
    }
}
