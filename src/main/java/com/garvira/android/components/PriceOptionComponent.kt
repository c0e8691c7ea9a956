/*
 * Binds one purchasable price option into a row: the selection indicator, the licence duration, a
 * price line whose form depends on the store type, a list of licence dates and an optional click
 * handler. The current time is read once per bind and shared by the start-date check and the
 * computed expiry date. The row is clickable and gets a selectable background only when the option
 * carries an onClick.
 */
package com.garvira.android.components

import android.graphics.Color
import android.text.SpannableStringBuilder
import android.text.style.StrikethroughSpan
import android.text.style.TextAppearanceSpan
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.text.inSpans
import app.auth.RichTextSpanProvider
import com.garvira.android.R
import com.garvira.android.extensions.formatDuration
import com.garvira.android.extensions.joinWithTransform
import com.garvira.android.extensions.setSelectableBackground
import com.garvira.android.models.EpochTimestamp
import com.garvira.android.models.Price.Store.PublisherCredits
import com.garvira.android.models.Price.Store.SimonSchuster
import com.garvira.android.models.Price.Store.Stripe
import com.garvira.android.ui.base.ViewEpoxyModel
import app.formatting.parseRichText
import java.text.DateFormat

class PriceOptionComponent(
    data: PriceOption
) : ViewEpoxyModel(R.layout.price_option) {
    override val tag: PriceOption = data

    init {
        // The id is the option's string form, so options with the same string form share an id.
        id(tag.toString())
    }

    override fun bind(view: View) {
        super.bind(view)

        // The medium date style uses the default locale, and it is created anew on every bind.
        val dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM)
        // One instant serves both the start-date comparison and the expiry calculation, so both
        // lines are consistent.
        val now = EpochTimestamp.now
        val priceOption = tag
        view.findViewById<ImageView>(R.id.selectedIndicator).isActivated = priceOption.isSelected
        val licence = priceOption.price.licence

        // A licence with no duration, or no licence at all, shows the unknownDuration string.
        view.findViewById<TextView>(R.id.durationText).text = licence?.durationSeconds
            ?.let { formatDuration(view.resources, it.toLong()) } ?: view.resources.getString(R.string.unknownDuration)

        view.findViewById<TextView>(R.id.priceText).text = SpannableStringBuilder().apply {
            // Any store type not listed here leaves the price text empty.
            when (val price = priceOption.price) {
                is Stripe -> {
                    if (price.maxAmount != null) {
                        // Former price shown struck through before the current one.
                        inSpans(TextAppearanceSpan(view.context, R.style.maxAmountStyle), StrikethroughSpan()) {
                            append(price.formattedMaxAmount)
                        }
                        append(" ")
                    }
                    append(price.formattedPrice)
                }
                is PublisherCredits -> {
                    // The credit amount picks the plural form and also fills its placeholder; the
                    // result is then parsed into rich text spans.
                    append(
                        view.resources.getQuantityString(
                            R.plurals.publisherCredits,
                            price.amount,
                            price.amount
                        ).parseRichText(RichTextSpanProvider(view.context))
                    )
                }
                is SimonSchuster -> append(view.resources.getString(R.string.simonSchusterPrice))
                else -> {}
            }
        }

        // The lines appear in a fixed order: a start date, only if still in the future; an end
        // date, if one is set; then either an expiry date or the no-expiry string.
        val detailsStrings = mutableListOf<String>()
        licence?.after?.takeIf { it > now }?.let {
            detailsStrings.add(view.resources.getString(R.string.licenseFrom, dateFormat.format(it.date)))
        }
        licence?.before?.let {
            detailsStrings.add(view.resources.getString(R.string.licenseUntil, dateFormat.format(it.date)))
        }
        // Expiry is counted from now, not from the start date; for example, a duration of 86400
        // seconds shows tomorrow's date.
        detailsStrings.add(licence?.durationSeconds?.let {
            view.resources.getString(R.string.licenseDuration, dateFormat.format(now.plusSeconds(it.toLong()).date))
        } ?: view.resources.getString(R.string.licenseNoExpiry))
        view.findViewById<TextView>(R.id.detailsText).text = detailsStrings.joinWithTransform("\n")

        // The listener reads onClick again when it is clicked, and a non-clickable row gets a
        // transparent background in place of the selectable one.
        if (priceOption.onClick != null) {
            view.setOnClickListener {
                priceOption.onClick?.invoke(it.context)
            }
            view.setSelectableBackground()
        } else {
            view.setOnClickListener(null)
            view.setBackgroundColor(Color.TRANSPARENT)
        }

    }
}
