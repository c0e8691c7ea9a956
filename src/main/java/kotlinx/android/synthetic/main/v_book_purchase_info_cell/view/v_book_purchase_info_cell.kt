package kotlinx.android.synthetic.main.v_book_purchase_info_cell.view

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.garvira.android.R

// The views of layout/v_book_purchase_info_cell.xml, as the synthetic accessors would give them.
val View.coverImage: ImageView get() = findViewById(R.id.coverImage)
val View.titleText: TextView get() = findViewById(R.id.titleText)
val View.authorsText: TextView get() = findViewById(R.id.authorsText)
val View.licenceText: TextView get() = findViewById(R.id.licenceText)
