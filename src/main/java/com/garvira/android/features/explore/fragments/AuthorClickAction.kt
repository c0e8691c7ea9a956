/*
 * Click handler for an author sidebar cell: given a Context, it logs a sidebar-click analytics
 * event for the author's target and dispatches navigation to that author.
 */
package com.garvira.android.features.explore.fragments

import app.analytics.FormAnalytics
import android.content.Context
import com.garvira.android.flux.requests.ExploreAction
import com.garvira.android.models.Author
import com.garvira.android.models.BookstoreTarget

internal class AuthorClickAction(
  private val author: Author,
  private val controller: NavigationEpoxyController
) : (Context) -> Unit {
  override fun invoke(context: Context) {
    val target = BookstoreTarget.Author(author.id)
    // Uses the same event name and target properties as item clicks in Simple sidebar sections.
    controller.eventReporter.trackNamedEvent("Store - Click Sidebar Item", FormAnalytics.targetProperties(target))
    controller.store.dispatch(ExploreAction.NavigateToTarget(target, context))
  }
}
