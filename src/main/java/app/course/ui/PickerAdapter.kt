package app.course.ui

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import app.resources.StringIds

/**
 * The rows of a course statistics spinner: first "all" of [type] (a null item, which selects no
 * student or form), then one row per item.
 */
class PickerAdapter(
    context: Context,
    items: List<PickerItem>,
    private val type: PickerType
) : ArrayAdapter<PickerAdapter.PickerItem?>(context, android.R.layout.simple_spinner_item, listOf<PickerItem?>(null) + items) {

    data class PickerItem(val id: String, val name: String, val imageUrl: String?)

    enum class PickerType(val allTextResId: Int) {
        STUDENTS(StringIds.statsAllStudents),
        FORMS(StringIds.statsAllForms)
    }

    init {
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
    }

    // The rows are made here, not by ArrayAdapter, which would call toString() on the null "all" item.
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View =
        label(convertView ?: LayoutInflater.from(context).inflate(android.R.layout.simple_spinner_item, parent, false), position)

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View =
        label(convertView ?: LayoutInflater.from(context).inflate(android.R.layout.simple_spinner_dropdown_item, parent, false), position)

    private fun label(view: View, position: Int): View {
        (view as? TextView)?.text = getItem(position)?.name ?: context.getString(type.allTextResId)
        return view
    }
}
