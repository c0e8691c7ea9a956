/*
 * Shows a purchasable form's cover, title, first author and a licence line that combines the
 * licence duration with a price label. bind connects to the store with props built from the form
 * looked up by formId. On each update, renderPurchaseInfo gets the previous props, so an unchanged
 * cover, title or author list is not set again. The subscription is the only state kept between
 * calls. bind terminates any earlier subscription, and unbind terminates it and clears the cover.
 */
package com.garvira.android.components

import android.content.Context
import android.text.style.TextAppearanceSpan
import android.util.AttributeSet
import android.widget.FrameLayout
import androidx.core.view.ViewCompat
import androidx.lifecycle.LifecycleOwner
import app.auth.AppComponent
import app.auth.AppDependencies
import app.auth.RichTextSpanProvider
import app.formatting.getRichText
import com.garvira.android.R
import com.garvira.android.extensions.formatAuthors
import com.garvira.android.extensions.formatDuration
import com.garvira.android.extensions.loadUrlThumbnail
import com.garvira.android.flux.StoreConnection
import com.garvira.android.flux.connect
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.Form
import com.garvira.android.models.Price
import kotlinx.android.synthetic.main.v_book_purchase_info_cell.view.*

class BookPurchaseInfoCell @JvmOverloads constructor(context: Context, attrs: AttributeSet?) :
    FrameLayout(context, attrs), AppComponent {
    private val textStyles: RichTextSpanProvider
    // Kept so that bind and unbind can terminate the live connection; it is null while the cell is
    // unbound.
    private var subscription: StoreConnection? = null


    data class Data(
        val formId: String,
        val price: Price.Store,
    )


    private data class Props(val form: Form?) {
        companion object {
            /**
             * form is null when the store has no entry for data.formId, and rendering then treats
             * the cover URL, title and authors as null.
             */
            fun create(state: AppState, data: Data): Props {
                return Props(
                    form = state.forms.objects[data.formId]
                )
            }
        }
    }


    init {
        inflate(context, R.layout.v_book_purchase_info_cell, this)
        ViewCompat.setElevation(coverImage, resources.getDimension(R.dimen.cover_elevation))
        // Maps the "meta" style name to the Meta text appearance; any other name falls back to the
        // base provider's resolution.
        textStyles = object : RichTextSpanProvider(context) {
            override fun resolveStyle(styleName: String): List<Any> {
                return when (styleName) {
                    "meta" -> listOf(
                        TextAppearanceSpan(context, R.style.TextAppearance_Meta)
                    )
                    else -> super.resolveStyle(styleName)
                }
            }
        }
    }


    fun bind(owner: LifecycleOwner, data: Data) {
        // Terminating first stops an earlier binding from still rendering its form into this cell
        // after a rebind.
        this.subscription?.terminate()
        this.subscription = connect(store, owner, { Props.create(it, data) }) { props, prevProps ->
            renderPurchaseInfo(data, props, prevProps)
        }
    }


    fun unbind() {
        this.subscription?.terminate()
        this.subscription = null
        clearCover()
    }


    /**
     * Renders the props, skipping the cover, title and authors when they match the previous props.
     */
    private fun renderPurchaseInfo(
        data: Data,
        props: Props,
        prevProps: Props?,
    ) {
        val price = data.price

        // The cover is reloaded only on the first render or when the URL changes. Any pending
        // request is cancelled before the new load so that an older request cannot land on the
        // view.
        if (prevProps == null || props.form?.imageUrlOrDefault != prevProps.form?.imageUrlOrDefault) {
            val imageLoader = AppDependencies.imageLoader()
            val imageBackdrop = coverImage
            imageLoader.cancelRequest(imageBackdrop)

            val imageUrl = props.form?.imageUrlOrDefault

            if (imageUrl != null) {
                AppDependencies.imageLoader().loadUrlThumbnail(imageUrl).into(imageBackdrop)
            }
        }

        if (prevProps == null || props.form?.shortTitle != prevProps.form?.shortTitle) {
            titleText.text = props.form?.shortTitle
        }

        if (prevProps == null || props.form?.authors != prevProps.form?.authors) {
            // Only the first author is passed in, and the text is built as not clickable.
            authorsText.text = formatAuthors(
                context = context,
                authors = props.form?.authors?.take(1),
                clickable = false,
            )
        }

        // Falls back to the permanent string both when the price has no licence duration and when
        // formatDuration returns null for the given seconds.
        val licenseDuration = price.licence?.durationSeconds?.let {
            formatDuration(resources, it.toLong()) ?: resources.getString(R.string.permanent)
        } ?: resources.getString(R.string.permanent)

        // The second argument depends on the price subtype. Credits use a plural chosen by amount,
        // for example amount 1 selects the singular form. Stripe uses its preformatted price,
        // SimonSchuster uses a fixed string, and any other subtype uses an empty string.
        licenceText.text = resources.getRichText(
            R.string.name_cast,
            textStyles,
            licenseDuration,
            when (price) {
                is Price.Store.PublisherCredits ->
                    resources.getQuantityString(
                        R.plurals.name_airline,
                        price.amount,
                        price.amount,
                    )
                is Price.Store.Stripe -> price.formattedPrice
                is Price.Store.SimonSchuster -> context.getString(R.string.type_global)
                else -> ""
            },
        )
    }


    /** Cancels any pending cover load and clears the cover image. */
    private fun clearCover() {
        val imageLoader = AppDependencies.imageLoader()
        val imageBackdrop = coverImage
        imageLoader.cancelRequest(imageBackdrop)
        // Setting resource 0 removes the current drawable.
        coverImage.setImageResource(0)
    }
}
