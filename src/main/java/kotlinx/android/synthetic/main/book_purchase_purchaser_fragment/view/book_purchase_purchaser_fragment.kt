/*
 * Typed getters for views of the purchaser fragment's layout: each read looks the id up again
 * under the receiving view, and a missing id or another view type throws at that read.
 */
package kotlinx.android.synthetic.main.book_purchase_purchaser_fragment.view

import android.view.View
import android.widget.Button
import android.widget.ImageButton
import androidx.recyclerview.widget.RecyclerView
import com.garvira.android.R

// The views of layout/book_purchase_purchaser_fragment.xml, as the synthetic accessors would give them.
val View.recyclerView: RecyclerView get() = findViewById(R.id.recyclerView)
val View.continueButton: Button get() = findViewById(R.id.continueButton)
val View.helpButton: ImageButton get() = findViewById(R.id.helpButton)
val View.navigateUpButton: ImageButton get() = findViewById(R.id.navigateUpButton)
