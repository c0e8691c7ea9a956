/*
 * Renders the pricing area for a book form. It filters and sorts the form's store prices and picks
 * one of them. It then shows either an already-owned label, an unavailable label, or the chosen
 * price's availability dates, credit balance, buy button and footer. bindForm feeds bindPriceList,
 * which decides between the label paths and bindSelectedPrice, and each of those paths starts with
 * hideAllPriceViews so nothing from an earlier bind lingers. The selected price key is saved
 * through PricingSavedState and comes back as restoredKey, which the next bind consumes once.
 * Child views are looked up lazily and memoized in viewCache.
 */
package com.garvira.android.components

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import app.auth.AppComponent
import app.auth.RichTextSpanProvider
import com.garvira.android.R
import com.garvira.android.extensions.joinWithTransform
import com.garvira.android.extensions.setTextOrHide
import com.garvira.android.models.AccountType
import com.garvira.android.models.EpochTimestamp
import com.garvira.android.models.Form
import com.garvira.android.models.FormType
import com.garvira.android.models.Price
import com.garvira.android.ui.base.BaseEpoxyController
import com.google.android.material.button.MaterialButton
import app.formatting.parseRichText
import java.text.DateFormat

class BookPricingWidget : FrameLayout, AppComponent {
    constructor(context: Context, attributeSet: AttributeSet?) : super(context, attributeSet)

    /**
     * Called with the view's context and the selected price when the buy button is tapped; while
     * null, taps do nothing.
     */
    var onBuyClicked: ((Context, Price.Store) -> Unit)? = null

    /**
     * Key of the price chosen by the latest bindPriceList, or null when nothing was chosen; this
     * is the value written into the saved state.
     */
    private var selectedKey: String? = null
    /**
     * Key of the price selected before the state was restored; applied once on the next bind.
     */
    private var restoredKey: String? = null
    /**
     * Memoized findViewById results keyed by view id; only successful lookups are stored.
     */
    private val viewCache: MutableMap<Int, View> = mutableMapOf()

    init {
        View.inflate(context, R.layout.view_book_pricing, this)
        // Lets the framework route onSaveInstanceState and onRestoreInstanceState through this
        // view, so the selected key survives recreation.
        isSaveEnabled = true
    }

    /**
     * Preference order is a price matching restoredKey, then desiredPrice if it is in the list,
     * then the first displayed price. An empty list gives null. Example: restoredKey "b" with
     * prices [a, b] returns b even if desiredPrice is a.
     */
    private fun findSelectedPrice(displayedPrices: List<Price.Store>, desiredPrice: Price.Store?): Price.Store? {
        val key = restoredKey
        if (key != null) {
            // Cleared before the lookup, so the restored key applies to exactly one bind, even
            // when no displayed price matches it.
            restoredKey = null
            // Once a price has been selected, keep it selected even if the list is reordered.
            val restoredPrice = displayedPrices.firstOrNull { it.key == key }
            if (restoredPrice != null) {
                return restoredPrice
            }
        }
        // The list check uses equals, so a desiredPrice that was filtered out or sorted away as
        // Free falls through to the first entry.
        if (desiredPrice != null && displayedPrices.contains(desiredPrice)) {
            return desiredPrice
        }
        return displayedPrices.firstOrNull()
    }

    private fun bindPriceList(
        form: Form?,
        prices: List<Price.Store>?,
        desiredPrice: Price.Store?,
        accountType: AccountType?,
        credits: Map<String, Int>?
    ) {
        val now = EpochTimestamp.now
        // Drops Unknown prices and any price whose licence.before is not strictly after now; a
        // price with no licence or no before date stays. Example: before equal to now is dropped.
        val sortedPrices = (prices ?: emptyList())
            .filterNot { it is Price.Store.Unknown }
            .filter {
                it.licence?.before == null ||
                        it.licence?.before!! > now
            }
            .sortedWith(Price.Store.DisplayComparator())
        // Free prices are never offered for selection, but the ownership checks below still count
        // them through sortedPrices.
        val visiblePrices = sortedPrices.filterNot { it is Price.Store.Free }

        val selectedPrice = findSelectedPrice(visiblePrices, desiredPrice)
        // Stored even when an already-owned label is shown below, so the saved state still records
        // the selection.
        selectedKey = selectedPrice?.key

        // Sets the header text and cover by form type. A null form uses the defaults, and UNKNOWN
        // leaves whatever an earlier bind set.
        when (form?.formType) {
            null, FormType.EPUB, FormType.PDF -> {
                (getCachedView(R.id.titleLabel) as TextView).text = resources.getString(R.string.default_title)
                (getCachedView(R.id.subtitleLabel) as TextView).text = resources.getString(R.string.default_subtitle)
                (getCachedView(R.id.coverImage) as ImageView).setImageDrawable(ContextCompat.getDrawable(context, R.drawable.img_default_cover))
            }
            FormType.AUDIO -> {
                (getCachedView(R.id.titleLabel) as TextView).text = resources.getString(R.string.audio_title)
                (getCachedView(R.id.subtitleLabel) as TextView).text = resources.getString(R.string.audio_subtitle)
                (getCachedView(R.id.coverImage) as ImageView).setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_audio_placeholder))
            }
            FormType.UNKNOWN -> Unit
        }

        // Students with an active licence always see the owned label, whatever prices exist.
        if (accountType == AccountType.STUDENT && form?.licence?.active == true) {
            showAlreadyAccessLabel()
            return
        }

        // For teachers with an active licence, the owned label needs every remaining price to be
        // Free or some Free price to carry a non-empty grantedByCatalog. all() is true on an empty
        // list, so no remaining prices also counts as owned.
        if (accountType == AccountType.TEACHER && form?.licence?.active == true) {
            if (sortedPrices.all { it is Price.Store.Free }) {
                showAlreadyAccessLabel()
                return
            }
            if (sortedPrices.any { it is Price.Store.Free && !it.grantedByCatalog.isNullOrEmpty() }) {
                showAlreadyAccessLabel()
                return
            }
        }

        // With no account type, an active licence shows owned when exactly one price remains,
        // whatever its kind, or when all remaining prices are Free, including the empty case.
        if (accountType == null && form?.licence?.active == true) {
            if (sortedPrices.size == 1) {
                showAlreadyAccessLabel()
                return
            }

            if (sortedPrices.all { it is Price.Store.Free }) {
                showAlreadyAccessLabel()
                return
            }
        }

        // A non-null selectedPrice already implies visiblePrices is non-empty; a null form or an
        // empty list leads to the unavailable label.
        if (form != null && visiblePrices.any() && selectedPrice != null) {
            bindSelectedPrice(form, visiblePrices, selectedPrice, accountType, credits, now)
        } else {
            showUnavailableLabel()
        }
    }

    private fun bindSelectedPrice(form: Form, visiblePrices: List<Price.Store>, selectedPrice: Price.Store, accountType: AccountType?, credits: Map<String, Int>?, now: EpochTimestamp) {
        hideAllPriceViews()

        // Medium-style date format for the default locale.
        val formatter = DateFormat.getDateInstance(DateFormat.MEDIUM)
        // A start date is shown only while it is still in the future.
        val afterDate = selectedPrice.licence?.after?.takeIf { it > now }

        // Collects up to two lines: the start date, and an end date computed as now plus
        // durationSeconds. Example: durationSeconds 86400 gives tomorrow's date.
        val parts = mutableListOf<String>()
        if (afterDate != null) parts.add(resources.getString(R.string.available_from, formatter.format(afterDate.date)))
        selectedPrice.licence?.durationSeconds?.let { durationSeconds ->
            parts.add(resources.getString(R.string.available_until, formatter.format(now.plusSeconds(durationSeconds.toLong()).date)))
        }

        (getCachedView(R.id.availabilityLabel) as TextView).setTextOrHide(parts.joinWithTransform("\n"))

        // Balance exists only for PublisherCredits and is looked up by that price's
        // publisherCurrency; a currency missing from the map gives null.
        val balance = if (selectedPrice is Price.Store.PublisherCredits) {
            credits?.get(selectedPrice.publisherCurrency)
        } else null
        (getCachedView(R.id.remainingCreditsLabel) as TextView).setTextOrHide(
            if (selectedPrice is Price.Store.PublisherCredits && balance != null) {
                // Example: balance 5 for an amount of 3 shows the remaining count 5, while balance
                // 2 shows the insufficient-credits text. When the balance is null or the price is
                // not PublisherCredits, null is passed.
                if (balance >= selectedPrice.amount) {
                    resources.getQuantityString(R.plurals.remainingCredits, balance, balance)
                } else {
                    resources.getString(R.string.insufficient_credits)
                }
            } else null
        )

        // Only SimonSchuster, MediumEmployee and PublisherCredits get a buy button; Stripe shows
        // the no-purchases label instead.
        when (selectedPrice) {
            is Price.Store.Free -> {
                // Free prices are not offered as a purchase option.
            }
            is Price.Store.Stripe -> {
                (getCachedView(R.id.noPurchasesLabel) as TextView).isVisible = true
            }

            is Price.Store.Unknown -> Unit

            is Price.Store.SimonSchuster,
            is Price.Store.MediumEmployee -> {
                (getCachedView(R.id.buyButtonNormal) as MaterialButton).apply {
                    setText(R.string.buy_now)
                    setOnClickListener { onBuyClicked?.invoke(context, selectedPrice) }
                    isEnabled = true
                    isVisible = true
                }
            }

            is Price.Store.PublisherCredits -> {
                val creditsText = resources.getQuantityString(R.plurals.credits_amount, selectedPrice.amount, selectedPrice.amount)
                val buyButton = getCachedView(R.id.buyButtonNormal) as MaterialButton
                buyButton.text = resources.getString(R.string.redeem_for, creditsText).parseRichText(RichTextSpanProvider(context))
                buyButton.setOnClickListener { onBuyClicked?.invoke(context, selectedPrice) }
                // Disabled when the balance is unknown or below the amount. hideAllPriceViews
                // re-enables the button on the next bind.
                buyButton.isEnabled = balance != null && balance >= selectedPrice.amount
                buyButton.isVisible = true
            }
        }

        val footerLabelText = getCachedView(R.id.footerLabel) as TextView
        // Only SimonSchuster prices get a footer text.
        when (selectedPrice) {
            is Price.Store.Free, is Price.Store.Stripe, is Price.Store.PublisherCredits, is Price.Store.Unknown -> Unit
            is Price.Store.SimonSchuster -> {
                footerLabelText.setText(R.string.tr_simon_footer)
                footerLabelText.isVisible = true
            }
            is Price.Store.MediumEmployee -> Unit
        }
    }

    override fun onSaveInstanceState(): Parcelable {
        return PricingSavedState(super.onSaveInstanceState()).also { it.key = selectedKey }
    }

    /**
     * State that is not a PricingSavedState is passed to the superclass unchanged and leaves
     * restoredKey untouched.
     */
    override fun onRestoreInstanceState(state: Parcelable?) {
        if (state is PricingSavedState) {
            super.onRestoreInstanceState(state.superState)
            restoredKey = state.key
        } else {
            super.onRestoreInstanceState(state)
        }
    }

    private fun showAlreadyAccessLabel() {
        hideAllPriceViews()
        (getCachedView(R.id.alreadyAccessLabel) as TextView).apply {
            setText(R.string.already_owned)
            isVisible = true
        }
    }

    private fun showUnavailableLabel() {
        hideAllPriceViews()
        (getCachedView(R.id.unavailableLabel) as TextView).isVisible = true
    }

    /**
     * Hides every price-related view, clears click listeners so a lambda holding an earlier price
     * cannot fire, and resets the buy buttons to enabled. The header views set in bindPriceList
     * are not touched.
     */
    private fun hideAllPriceViews() {
        (getCachedView(R.id.selectPriceButton) as MaterialButton).setOnClickListener(null)
        (getCachedView(R.id.selectPriceButton) as MaterialButton).isVisible = false
        (getCachedView(R.id.selectPriceSeparator) as View).isVisible = false
        (getCachedView(R.id.availabilityLabel) as TextView).isVisible = false
        (getCachedView(R.id.remainingCreditsLabel) as TextView).isVisible = false

        (getCachedView(R.id.buyButtonNormal) as MaterialButton).isVisible = false
        (getCachedView(R.id.buyButtonNormal) as MaterialButton).isEnabled = true
        (getCachedView(R.id.buyButtonNormal) as MaterialButton).setOnClickListener(null)

        (getCachedView(R.id.buyButtonDeal) as MaterialButton).isVisible = false
        (getCachedView(R.id.buyButtonDeal) as MaterialButton).isEnabled = true
        (getCachedView(R.id.buyButtonDeal) as MaterialButton).setOnClickListener(null)

        (getCachedView(R.id.alreadyAccessLabel) as TextView).isVisible = false
        (getCachedView(R.id.noPurchasesLabel) as TextView).isVisible = false
        (getCachedView(R.id.unavailableLabel) as TextView).isVisible = false

        (getCachedView(R.id.footerLabel) as TextView).isVisible = false
    }

    // Looks up a view by id and caches it once it has been found.
    private fun getCachedView(id: Int): View? {
        var view = viewCache[id]
        if (view == null) {
            // Misses are not cached, so an id that is not found is searched again on every call.
            view = findViewById<View>(id)
            if (view != null) {
                viewCache[id] = view
            }
        }
        return view
    }

    /**
     * Builds a section header, then one option per price with the one equal to selectedPrice
     * flagged, then a footer spacer. Tapping an option passes that price to onPriceSelected.
     */
    private class SelectorEpoxyController(
        private val prices: List<Price.Store>,
        private val selectedPrice: Price.Store,
        private val onPriceSelected: (Price.Store) -> Unit,
    ) : BaseEpoxyController() {
        override fun buildModels() {
            SectionMedium.SectionMediumModel(SectionMedium.SectionMediumData(titleResId = R.string.section_title))
                .addTo(this)

            prices.forEach { price ->
                val option = PriceOption(price, isSelected = price == selectedPrice)
                option.onClick = { onPriceSelected(price) }
                PriceOptionComponent(option).addTo(this)
            }

            SpacerCell("FooterSpacer", marginTopResId = R.dimen.footerSpacerMargin).addTo(this)
        }
    }

    /**
     * Parcels the superclass state followed by the selected key; both constructors and
     * writeToParcel must keep the same field order.
     */
    private class PricingSavedState : BaseSavedState {
        var key: String? = null

        constructor(superState: Parcelable?) : super(superState)
        constructor(source: Parcel) : super(source) {
            // Read right after the superclass fields, matching the order in writeToParcel.
            key = source.readString()
        }

        override fun writeToParcel(out: Parcel, flags: Int) {
            super.writeToParcel(out, flags)
            out.writeString(key)
        }

        companion object {
            /**
             * Exposed as a static field, where the Parcelable mechanism expects CREATOR.
             */
            @JvmField
            val CREATOR: Parcelable.Creator<PricingSavedState> = object : Parcelable.Creator<PricingSavedState> {
                override fun createFromParcel(source: Parcel): PricingSavedState =
                    PricingSavedState(source)

                override fun newArray(size: Int): Array<PricingSavedState?> =
                    arrayOfNulls(size)
            }
        }
    }

    fun bindForm(form: Form?, studentMode: AccountType?, credits: Map<String, Int>?) {
        // Uses the form's own price list and its bestPrice as the preferred selection; a null form
        // binds an empty list and ends with the unavailable label unless an ownership rule applies
        // first.
        bindPriceList(form, form?.prices, form?.bestPrice, studentMode, credits)
    }
}
