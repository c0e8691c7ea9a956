/*
 * Displays one embedded store form as a full-width card with cover, title, authors, rating, a
 * price or read button, a download badge and an audio icon. Props.create rebuilds Props from
 * AppState for the form ID. render draws those Props after clearViews resets the changing fields,
 * so a recycled view keeps nothing from an earlier form. bind attaches the click listeners and
 * dispatches a fetch for the form. unbind clears the views and detaches the listeners before
 * calling the base unbind. onViewInflated applies one-time styling that render never repeats.
 */
package com.garvira.android.components.bookstore

import android.graphics.Paint
import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.lifecycle.LifecycleOwner
import app.auth.AppDependencies
import app.auth.RichTextSpanProvider
import app.formatting.getRichText
import app.formatting.parseRichText
import app.resources.R
import com.garvira.android.components.AddBookAffordance
import com.garvira.android.extensions.formatAuthors
import com.garvira.android.extensions.getAppContext
import com.garvira.android.extensions.loadFormImage
import com.garvira.android.extensions.openBook
import com.garvira.android.features.reader.activities.ReaderActivity
import com.garvira.android.flux.requests.FormsRequests
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.Book
import com.garvira.android.models.BookstoreContent
import com.garvira.android.models.Features
import com.garvira.android.models.Form
import com.garvira.android.models.FormType
import com.garvira.android.models.Price
import com.garvira.android.models.hasFeature
import com.garvira.android.ui.base.StoreEpoxyModel
import com.garvira.android.ui.base.views.DownloadedBadge

class BookstoreEmbeddedFormItem(
        owner: LifecycleOwner,
        private val embeddedForm: BookstoreContent.EmbeddedForm
) : StoreEpoxyModel<BookstoreEmbeddedFormItem.Props>(owner, R.layout.view_bookstore_embedded_form_item) {
    init {
        // The id is built from the embedded form's string form, so equal content gives an equal
        // id.
        id("BookstoreEmbeddedFormItem", embeddedForm.toString())

        spanSizeOverride { totalSpanCount, _, _ -> totalSpanCount }
    }

    override val tag: BookstoreContent.EmbeddedForm = embeddedForm

    /**
     * Props are keyed only by the embedded form's ID, so any state change for that form produces
     * new Props.
     */
    override fun mapStateToProps(state: AppState): Props =
            Props.create(embeddedForm.formId, state)

    override fun bind(view: View) {
        super.bind(view)

        view.findViewById<View>(R.id.read_button).setOnClickListener(readClickListener)
        view.setOnClickListener(itemClickListener)

        // A fetch for this form is dispatched on every bind, with the second argument passed as
        // true.
        store.dispatch(FormsRequests.Fetch(embeddedForm.formId, true))
    }

    override fun onViewInflated(view: View) {
        super.onViewInflated(view)

        ViewCompat.setElevation(
                view.findViewById<View>(R.id.cover_cardView),
                view.resources.getDimension(R.dimen.elevation))

        // LinkMovementMethod makes link spans in the authors text respond to taps.
        view.findViewById<TextView>(R.id.content_textView).movementMethod = LinkMovementMethod()

        with(view.findViewById<TextView>(R.id.full_price_textView)) {
            // ORing the flag keeps the existing paint flags. Because neither clearViews nor render
            // touches paintFlags, setting the strike-through once at inflation is enough.
            paintFlags = paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
        }
    }

    override fun unbind(view: View) {
        // Views are cleared before the listeners are removed, which cancels any pending cover load
        // for this view.
        clearViews(view)

        view.findViewById<View>(R.id.read_button).setOnClickListener(null)
        view.setOnClickListener(null)

        super.unbind(view)
    }

    override fun render(props: Props, previousProps: Props?, view: View) {
        // Clearing first means any field the current Props don't set, such as the rating when no
        // book is present, stays hidden.
        clearViews(view)

        // The affordance is bound before the form null check, so it updates even while the form
        // has not loaded.
        view.findViewById<AddBookAffordance>(R.id.add_book_imageView)
                .bind(props.addBookAffordanceProps, AddBookAffordance.ButtonMode.Icon)

        // With no form in state yet, render stops here and the card stays in its cleared state.
        val form = props.form ?: return

        AppDependencies.requireUserSession()
                .loadFormImage(form)
                .into(view.findViewById<View>(R.id.cover_cardView)
                        .findViewById<ImageView>(R.id.form_imageView))

        view.findViewById<TextView>(R.id.title_textView).text = form.title

        view.findViewById<TextView>(R.id.content_textView).text =
                formatAuthors(view.context, form.authors)

        // Copying the price into a local val lets the is-checks below smart-cast it to read
        // amount.
        val bestPrice = form.bestPrice
        // With access, only the read button shows. Without it, the buy label shows for publisher
        // credits or a preorder. Any other price type leaves the label hidden.
        if (form.access) {
            view.findViewById<View>(R.id.read_button).visibility = View.VISIBLE
        } else {
            when (bestPrice) {
                is Price.Store.PublisherCredits -> {
                    // The plural form is chosen by amount and the amount is also formatted into
                    // the string. For example, 1 picks the singular form and 5 the plural. The
                    // result is then parsed as rich text.
                    view.findViewById<Button>(R.id.buyLabel).text =
                            view.resources
                                    .getQuantityString(
                                            R.plurals.credits, bestPrice.amount, bestPrice.amount)
                                    .parseRichText(RichTextSpanProvider(view.context))
                    view.findViewById<View>(R.id.buyLabel).visibility = View.VISIBLE
                }
                is Price.Store.SimonSchuster -> {
                    view.findViewById<Button>(R.id.buyLabel).setText(R.string.preorder)
                    view.findViewById<View>(R.id.buyLabel).visibility = View.VISIBLE
                }
                else -> Unit
            }
        }

        // The rating appears only when both the book and its average rating are non-null.
        // Otherwise clearViews has already left it gone.
        props.book?.averageRating
                ?.let { averageRating ->
                    view.findViewById<TextView>(R.id.rating_textView).visibility = View.VISIBLE
                    view.findViewById<TextView>(R.id.rating_textView).text =
                            getAppContext()
                                    .getRichText(
                                            R.string.n_star,
                                            RichTextSpanProvider(view.context),
                                            R.drawable.hero_icon_mini_star,
                                            averageRating.toFloat())
                }

        view.findViewById<DownloadedBadge>(R.id.downloadedBadge).updateDownloadState(props.isFullyDownloaded)

        // These controls are hidden on every render because this card never offers them.
        view.findViewById<ImageButton>(R.id.remove_imageButton).visibility = View.GONE
        view.findViewById<View>(R.id.library_book_menu_button).visibility = View.GONE

        view.findViewById<ImageView>(R.id.audio_icon).apply {
            visibility = if (form.formType == FormType.AUDIO) View.VISIBLE else View.GONE
        }
    }

    private fun clearViews(view: View) {
        // The cover's image request is cancelled before the image is blanked, so a load started
        // for an earlier form is dropped.
        AppDependencies.requireUserSession()
                .cancelRequest(
                        view.findViewById<View>(R.id.cover_cardView).findViewById<ImageView>(R.id.form_imageView))

        view.findViewById<TextView>(R.id.rating_textView).text = ""
        view.findViewById<TextView>(R.id.rating_textView).visibility = View.GONE
        view.findViewById<View>(R.id.cover_cardView).findViewById<ImageView>(R.id.form_imageView).setImageResource(0)
        view.findViewById<View>(R.id.cover_cardView).findViewById<View>(R.id.lock_imageView).visibility = View.GONE
        view.findViewById<TextView>(R.id.title_textView).text = ""
        view.findViewById<TextView>(R.id.content_textView).text = ""
        view.findViewById<AddBookAffordance>(R.id.add_book_imageView)
                .bind(null, AddBookAffordance.ButtonMode.Icon)

        with(view.findViewById<TextView>(R.id.full_price_textView)) {
            visibility = View.GONE
            text = ""
        }

        with(view.findViewById<Button>(R.id.buyLabel)) {
            visibility = View.GONE
            text = ""
        }
        view.findViewById<Button>(R.id.read_button).visibility = View.GONE
        // A null state resets the badge. render passes the nullable isFullyDownloaded straight
        // through.
        view.findViewById<DownloadedBadge>(R.id.downloadedBadge).updateDownloadState(null)
    }

    /**
     * A tap on the card records the event with the form ID and then opens the book.
     */
    private val itemClickListener = View.OnClickListener { view ->
        eventReporter.trackNamedEvent(
                "Store - Click Embedded Book Item",
                mapOf(
                        "form" to embeddedForm.formId
                )
        )
        view.context.openBook(embeddedForm.formId)
    }

    /**
     * The read button records its own event and goes straight to the reader, skipping the book
     * page.
     */
    private val readClickListener = View.OnClickListener { view ->
        eventReporter.trackNamedEvent(
                "Store - Click Embedded Book Read",
                mapOf(
                        "form" to embeddedForm.formId
                )
        )
        ReaderActivity.start(view.context, embeddedForm.formId)
    }

    data class Props(
            val form: Form?,
            val isFullyDownloaded: Boolean?,
            val book: Book?,
            val addBookAffordanceProps: AddBookAffordance.Props,
            val canTrade: Boolean
    ) {
        companion object {
            fun create(formId: String, state: AppState): Props {
                // A missing form ID yields a null form, so the book lookup below then uses a null
                // key.
                val itemForm = state.forms.objects[formId] as Form?
                return Props(
                        itemForm,
                        state.isFormFullyDownloaded(formId),
                        state.books.books[itemForm?.book?.id],
                        AddBookAffordance.Props.fromState(state, formId),
                        state.currentUser.hasFeature(Features.TRADE)
                )
            }
        }
    }

}
