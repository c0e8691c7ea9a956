/*
 * Getters for the recipients screen's views: each read repeats the lookup by id under the
 * receiving view, and throws if that id is missing or holds another view type.
 */
package kotlinx.android.synthetic.main.fragment_book_purchase_recipients.view

import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.garvira.android.R

// The views of layout/fragment_book_purchase_recipients.xml, as the synthetic accessors would give them.
val View.coursesRecyclerView: RecyclerView get() = findViewById(R.id.coursesRecyclerView)
/**
 * These getters take the layout's ids as their names, the prefixed ones included.
 */
val View.fragment_book_purchase_recipients_self_checkbox: CheckBox get() = findViewById(R.id.fragment_book_purchase_recipients_self_checkbox)
val View.fragment_book_purchase_recipients_courses_checkbox: CheckBox get() = findViewById(R.id.fragment_book_purchase_recipients_courses_checkbox)
val View.fragment_book_purchase_recipients_count: TextView get() = findViewById(R.id.fragment_book_purchase_recipients_count)
/**
 * Typed as plain View, so it suits a group of any class.
 */
val View.quantityGroup: View get() = findViewById(R.id.quantityGroup)
val View.fragment_book_purchase_recipients_apply: Button get() = findViewById(R.id.fragment_book_purchase_recipients_apply)
