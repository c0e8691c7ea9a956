/*
 * Pages carousel variants in a ViewPager, creating a new CarouselView for each position from the
 * current carousel and removing it when the page is destroyed. Setting a different carousel
 * refreshes every page.
 */
package com.garvira.android.components.bookstore

import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter
import com.garvira.android.models.BookstoreContent

class CarouselPagerAdapter : PagerAdapter() {
    private var carousel: BookstoreContent.Carousel? = null

    fun setCarousel(value: BookstoreContent.Carousel?) {
        if (carousel != value) {
            carousel = value
            notifyDataSetChanged()
        }
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        (`object` as? View)?.also { container.removeView(it) }
    }

    /**
     * A null carousel gives zero pages.
     */
    override fun getCount(): Int = carousel?.items?.size ?: 0

    /**
     * POSITION_NONE makes the pager drop and recreate every page on notifyDataSetChanged, so pages
     * always reflect the new carousel.
     */
    override fun getItemPosition(`object`: Any): Int = PagerAdapter.POSITION_NONE

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        // A missing carousel or an out-of-range position yields an empty View, so the pager still
        // gets a page object to add and remove.
        val view = carousel?.let { carousel ->
            if (position in 0 until carousel.items.size) {
                CarouselView(container.context).also {
                    it.carouselVariant = carousel.items[position].mobile
                }
            } else null
        } ?: View(container.context)
        container.addView(view)
        return view
    }

    override fun isViewFromObject(view: View, `object`: Any): Boolean = view == `object`
}
