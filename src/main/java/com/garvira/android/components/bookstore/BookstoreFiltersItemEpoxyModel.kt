/*
 * Shows a full-width row holding a spinner for choosing the bookstore sorting order. On bind, the
 * spinner gets an adapter that lists every SortingOrder value in declaration order, so spinner
 * positions match enum positions. Selecting an entry dispatches the new order and then a refetch
 * of this store's footer forms. The model id includes the selected order, so changing the order
 * produces a new model.
 */
package com.garvira.android.components.bookstore

import android.content.Context
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.Spinner
import android.widget.TextView
import app.auth.AppComponent
import app.resources.R
import com.garvira.android.flux.requests.ExploreAction
import com.garvira.android.ui.base.ViewEpoxyModel

/**
 * Contains only sorting.
 */
class BookstoreFiltersItemEpoxyModel(
        val storeId: String,
        private val selectedSortingOrder: ExploreAction.SetSortingOrder.SortingOrder
): ViewEpoxyModel(R.layout.view_bookstore_filters_item), AppComponent {
    init {
        id("BookstoreFiltersItemEpoxyModel", storeId, selectedSortingOrder.toString())

        spanSizeOverride { totalSpanCount, _, _ -> totalSpanCount }
    }

    override fun bind(view: View) {
        super.bind(view)
        view.findViewById<Spinner>(R.id.sort_spinner).apply {
            adapter = SortingAdapter(view.context)
            onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                // The position indexes values() directly, which works because the adapter is built
                // from the same array in the same order.
                override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    store.dispatch(
                            ExploreAction.SetSortingOrder(
                                    ExploreAction.SetSortingOrder.SortingOrder.values()[position]))
                    // The refetch is dispatched after the new order, so it follows the order
                    // change.
                    store.dispatch(ExploreAction.FetchBookstoreFooterForms(storeId))
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {
                }
            }

            // The spinner starts on the stored order by finding that value's index in values().
            setSelection(ExploreAction.SetSortingOrder.SortingOrder.values()
                    .indexOf(selectedSortingOrder))
        }
    }

    /**
     * Adapter that is going to display the list of possible [ExploreAction.SetSortingOrder.SortingOrder].
     * To use inside a [Spinner].
     */
    private class SortingAdapter(
            private val context: Context
    ): BaseAdapter() {
        private val inflater =
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        override fun getItem(position: Int): String =
                context.getString(ExploreAction.SetSortingOrder.SortingOrder.values()[position].titleResId)

        /**
         * There is one row per enum constant. Adding a constant therefore adds a spinner entry
         * with no other change.
         */
        override fun getCount(): Int = ExploreAction.SetSortingOrder.SortingOrder.values().size

        override fun getItemId(position: Int): Long = position.toLong()

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // A recycled row view is reused when one is given, and a new one is inflated only
            // otherwise.
            val view = convertView ?: inflater.inflate(android.R.layout.simple_list_item_1, parent, false)

            view.findViewById<TextView>(android.R.id.text1).apply {
                // The single-argument setTextAppearance exists only from API 23. Below that, rows
                // keep the default list-item style.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    setTextAppearance(R.style.Body)
                }
                text = getItem(position)
            }
            return view
        }
    }
}
