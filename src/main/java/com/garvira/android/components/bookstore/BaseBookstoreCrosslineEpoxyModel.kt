/*
 * Renders one crossline section as an optional header, an optional description and a horizontal
 * list of items. The list's models come from a nested Epoxy controller whose buildItems is
 * supplied by the subclass, along with the crossline and the RecyclerView. onViewInflated sets up
 * the layout manager and spacing once for each inflated view. Each bind then creates a new
 * controller and attaches its adapter. unbind clears the header, hides it and the description
 * again, and detaches the adapter.
 */
package com.garvira.android.components.bookstore

import android.content.Context
import android.view.View
import android.widget.TextView
import androidx.annotation.LayoutRes
import androidx.recyclerview.widget.RecyclerView
import app.analytics.FormAnalytics
import app.auth.AppComponent
import app.resources.DimenIds
import app.resources.StringIds
import app.resources.ViewIds
import com.airbnb.epoxy.EpoxyController
import com.garvira.android.components.GridSpacingDecoration
import com.garvira.android.components.SectionMedium
import com.garvira.android.flux.requests.ExploreAction
import com.garvira.android.models.BookstoreContent
import com.garvira.android.ui.UnpredictiveLinearLayoutManager
import com.garvira.android.ui.base.BaseEpoxyController
import com.garvira.android.ui.base.ViewEpoxyModel

abstract class BaseBookstoreCrosslineEpoxyModel(
    @LayoutRes layoutRes: Int
) : ViewEpoxyModel(layoutRes), AppComponent {

    override fun bind(view: View) {
        super.bind(view)
        // Both start hidden so that a reused view from a crossline that had a header shows nothing
        // stale when this crossline has none.
        view.findViewById<SectionMedium>(ViewIds.sectionMedium).visibility = View.GONE
        view.findViewById<TextView>(ViewIds.crosslineDescriptionTextView).visibility = View.GONE
        crossline.header?.let { header ->
            val sectionData = SectionMedium.SectionMediumData(
                title = header.title,
                moreButtonTitleResId =
                    if (crossline.seeAll != null) StringIds.seeAll else 0
            )
            // The click handler is attached only when there is a see-all target. It first reports
            // the analytics event, then dispatches navigation with the bound view's context.
            crossline.seeAll?.let { target ->
                sectionData.onClick = { _: Context ->
                    eventReporter.trackNamedEvent(
                        "Store - Click Crossline See All",
                        FormAnalytics.crosslineProperties(crossline)
                    )
                    store.dispatch(
                        ExploreAction.NavigateToTarget(
                            target = target,
                            context = view.context
                        )
                    )
                }
            }
            view.findViewById<SectionMedium>(ViewIds.sectionMedium).bind(sectionData)
            view.findViewById<SectionMedium>(ViewIds.sectionMedium).visibility = View.VISIBLE
            // The description can only show inside a header, so a crossline without a header never
            // shows its description.
            header.description?.let { description ->
                view.findViewById<TextView>(ViewIds.crosslineDescriptionTextView).text = description
                view.findViewById<TextView>(ViewIds.crosslineDescriptionTextView).visibility =
                    View.VISIBLE
            }
        }
        // A new controller is built on every bind, and its buildModels just delegates to the
        // subclass's buildItems.
        val controller = object : BaseEpoxyController() {

            override fun buildModels() {
                buildItems(this)
            }

            override val recycleChildrenOnDetach = false
        }
        getRecyclerView(view).adapter = controller.adapter
        // Requested after the adapter is attached, so the models built by buildItems go straight
        // into the visible list.
        controller.requestModelBuild()
    }

    /**
     * Tells Epoxy to save this view's state, such as the nested list's scroll position, when the
     * view is recycled.
     */
    override fun shouldSaveViewState() = true

    override fun onViewInflated(view: View) {
        super.onViewInflated(view)
        // This is done at inflation and not in bind, because adding the decoration on each bind
        // would stack duplicate spacing.
        getRecyclerView(view).apply {
            layoutManager = UnpredictiveLinearLayoutManager(
                view.context,
                RecyclerView.HORIZONTAL,
                false
            )
            addItemDecoration(
                GridSpacingDecoration().apply {
                    offsetProvider =
                        GridSpacingDecoration.EdgeSpacingProvider(
                            view.context.resources.getDimension(
                                DimenIds.itemSpacing
                            ).toDouble()
                        )
                }
            )
        }
    }

    override fun unbind(view: View) {
        view.findViewById<SectionMedium>(ViewIds.sectionMedium).bind(null)
        view.findViewById<SectionMedium>(ViewIds.sectionMedium).visibility = View.GONE
        view.findViewById<TextView>(ViewIds.crosslineDescriptionTextView).visibility = View.GONE
        // Detaching the adapter releases the controller created in bind.
        getRecyclerView(view).adapter = null
        super.unbind(view)
    }

    override val tag get() = crossline

    protected abstract fun getRecyclerView(view: View): RecyclerView

    protected abstract val crossline: BookstoreContent.Crossline

    protected abstract fun buildItems(controller: EpoxyController)
}
