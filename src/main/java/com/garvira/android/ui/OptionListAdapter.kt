/*
 * List adapter that shows each CellData in a CellView, reusing the recycled view when it is a
 * CellView and creating a new one otherwise.
 */
package com.garvira.android.ui

import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import com.garvira.android.components.CellView

internal class OptionListAdapter(private val data: List<CellView.CellData>) : BaseAdapter() {

  override fun getCount(): Int = data.size
  override fun getItem(position: Int): Any = data[position]
  /**
   * Ids are positions, so an id follows the slot, not the item, when the data changes.
   */
  override fun getItemId(position: Int): Long = position.toLong()

  override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
    val view: CellView = convertView as? CellView
      ?: CellView(parent.context)
    return view.apply { bind(data[position]) }
  }
}
