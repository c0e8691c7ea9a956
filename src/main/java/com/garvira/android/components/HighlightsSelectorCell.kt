/*
 * Shows one radio button per highlight color for the quote being edited and turns a tap into an
 * offline-queued request sent to the store. Buttons are rebuilt on every bind, and the one
 * matching `data.currentColor` is checked. Tapping that same color sends a remove, while tapping
 * any other sends a put. With a `quoteRef` the request needs a connected user, or it is wrapped in
 * a login request. Without one, a `quoteId` request is queued directly. Archived state disables
 * the buttons and turns a tap on the group into a snackbar.
 */
package com.garvira.android.components

import android.view.View
import android.widget.RadioButton
import android.widget.RadioGroup
import androidx.core.content.ContextCompat
import com.garvira.android.extensions.dpToPx
import com.garvira.android.flux.actions.AuthActions
import com.garvira.android.flux.actions.FeedbackAction
import com.garvira.android.flux.actions.OfflineActions
import com.garvira.android.flux.requests.QuotesRequests
import com.garvira.android.models.EpochTimestamp
import com.garvira.android.models.Highlight
import com.garvira.android.models.getSelectorBackground
import com.garvira.android.ui.base.ViewEpoxyModel
import app.auth.AppComponent
import app.resources.ResourceIds
import app.resources.StringIds
import app.resources.StyleIds
import app.resources.ViewIds
import kotlin.math.roundToInt

class HighlightsSelectorCell(val data: HighlightEditState) : ViewEpoxyModel(
        ResourceIds.cell_highlights_selector), AppComponent {

    init {
        // The id comes from the whole edit state's string, so any change in color, quote or
        // archive flag makes a new Epoxy item.
        id("HighlightsSelectorCell", data.toString())
    }

    override fun bind(view: View) {
        super.bind(view)
        view.findViewById<RadioGroup>(ViewIds.colorsGroup).also { group ->
            group.removeAllViews()
            Highlight.Color.values().forEach { color ->
                val currentColor = data.currentColor
                RadioButton(view.context, null, StyleIds.highlightSelectorStyle).also { selector ->
                    selector.background = ContextCompat.getDrawable(view.context, color.getSelectorBackground())
                    // Each button is a 40dp square with 8dp on every side, rounded to whole
                    // pixels.
                    val size = selector.context.dpToPx(40f).roundToInt()
                    val margin = selector.context.dpToPx(8f).roundToInt()
                    selector.layoutParams = RadioGroup.LayoutParams(size, size).apply {
                        setMargins(margin, margin, margin, margin)
                    }
                    selector.setOnClickListener {
                        // The tapped button is checked before the request is queued, so the choice
                        // shows at once.
                        group.check(selector.id)
                        data.quoteRef?.also { quoteRef ->
                            val params = if (currentColor == color) {
                                // Tapping the color that is already set removes it; the remove and
                                // put operations both carry a current timestamp.
                                QuotesRequests.BaseHighlightUpdateRequest.Params.Remove(QuotesRequests.HighlightOperation.RemoveColor(data.readingContext.asHighlightPostingContext, EpochTimestamp.now), quoteRef, data.sessionId)
                            } else {
                                QuotesRequests.BaseHighlightUpdateRequest.Params.Put(QuotesRequests.HighlightOperation.PutColor(color, data.readingContext.asHighlightPostingContext, EpochTimestamp.now), quoteRef, data.sessionId, color)
                            }
                            val enqueueAction = OfflineActions.Enqueue(params)
                            if (data.isUserConnected) {
                                store.dispatch(enqueueAction)
                            } else {
                                // The optimistic check is undone, and the queued action travels
                                // inside the login request.
                                group.clearCheck()
                                store.dispatch(AuthActions.RequestLogin(enqueueAction))
                            }
                        } ?: data.quoteId?.also { quoteId ->
                            val params = QuotesRequests.PutQuoteHighlight.Params(quoteId, data.formId, if (currentColor == color) {
                                QuotesRequests.HighlightOperation.RemoveColor(data.readingContext.asHighlightPostingContext)
                            } else {
                                QuotesRequests.HighlightOperation.PutColor(color, data.readingContext.asHighlightPostingContext)
                            }, data.sessionId)
                            val enqueueAction = OfflineActions.Enqueue(params)
                            // This path dispatches without checking `isUserConnected`.
                            store.dispatch(enqueueAction)
                        }
                    }
                    // Disabled buttons show the archived state.
                    selector.isEnabled = !data.isArchived
                    // The same listener is reassigned once per color and the last one stays; it
                    // shows the snackbar only when archived.
                    group.setOnClickListener {
                        if (data.isArchived) {
                            store.dispatch(FeedbackAction.ShowSnackbar(StringIds.highlight_disabled_archived))
                        }
                    }
                    group.addView(selector)
                    if (currentColor == color) {
                        // Checking comes after `addView` because a `RadioGroup` gives a generated
                        // id to a child that has none when it is added, and `check` works by that
                        // id.
                        group.check(selector.id)
                    }
                }
            }
        }
    }

    override fun unbind(view: View) {
        // Buttons exist only while bound; the next bind makes new ones.
        view.findViewById<RadioGroup>(ViewIds.colorsGroup).removeAllViews()
        super.unbind(view)
    }
}
