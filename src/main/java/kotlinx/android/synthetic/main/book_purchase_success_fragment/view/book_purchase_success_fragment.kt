package kotlinx.android.synthetic.main.book_purchase_success_fragment.view

import android.view.View
import android.widget.Button
import com.garvira.android.R

// The views of layout/book_purchase_success_fragment.xml, as the synthetic accessors would give them.
val View.openReaderButton: Button get() = findViewById(R.id.openReaderButton)
val View.closeButton: Button get() = findViewById(R.id.closeButton)
