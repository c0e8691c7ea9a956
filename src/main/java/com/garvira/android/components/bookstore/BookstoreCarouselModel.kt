/*
 * Shows a carousel's items in a full-width ViewPager with a tab indicator, and pages forward
 * automatically every 5000 ms. The tabs are linked to the pager once, at inflation. Each bind
 * makes a new pager adapter and a new AutoScroller. unbind stops the scroller and detaches the
 * adapter, so every bind must be matched by an unbind.
 */
package com.garvira.android.components.bookstore

import android.view.View
import androidx.viewpager.widget.ViewPager
import app.resources.ResourceIds
import app.resources.ViewIds
import com.garvira.android.models.BookstoreContent
import com.garvira.android.ui.AutoScroller
import com.garvira.android.ui.base.ViewEpoxyModel
import com.google.android.material.tabs.TabLayout

data class BookstoreCarouselModel(val carousel: BookstoreContent.Carousel) :
    ViewEpoxyModel(ResourceIds.bookstoreCarouselItem) {

    private var autoScroller: AutoScroller? = null

    init {
        // The id comes from the carousel's string form, so carousels with equal content get equal
        // ids.
        id(
            "BookstoreCarouselItem",
            carousel.toString()
        )
        // Always span the full row
        spanSizeOverride { totalSpanCount, _, _ -> totalSpanCount }
    }

    override fun bind(view: View) {
        super.bind(view)
        // The tabs hide when there are fewer than two items, for example 0 or 1.
        view.findViewById<TabLayout>(ViewIds.tabLayout).visibility =
            if (carousel.items.size < 2) View.GONE else View.VISIBLE
        view.findViewById<ViewPager>(ViewIds.carouselViewPager).adapter =
            CarouselPagerAdapter().also {
                it.setCarousel(carousel)
            }
        // The scroller is kept in a field so that unbind can stop the same instance that bind
        // started.
        autoScroller =
            AutoScroller(
                viewPager = view.findViewById<ViewPager>(ViewIds.carouselViewPager),
                periodMs = 5000L
            )
                .also { it.start() }
    }

    override fun shouldSaveViewState() = true

    override fun onViewInflated(view: View) {
        super.onViewInflated(view)
        view.findViewById<TabLayout>(ViewIds.tabLayout)
            .setupWithViewPager(view.findViewById(ViewIds.carouselViewPager))
    }

    override fun unbind(view: View) {
        autoScroller?.stop()
        autoScroller = null
        view.findViewById<ViewPager>(ViewIds.carouselViewPager).adapter = null
        super.unbind(view)
    }

    override val tag get() = carousel

    override fun toString() = "EpoxyModel(carousel=$carousel)"
}
