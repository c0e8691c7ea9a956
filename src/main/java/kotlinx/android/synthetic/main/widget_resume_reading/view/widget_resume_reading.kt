package kotlinx.android.synthetic.main.widget_resume_reading.view

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.garvira.android.R

// The views of layout/widget_resume_reading.xml, as the synthetic accessors would give them.
val View.recyclerView: RecyclerView get() = findViewById(R.id.recyclerView)
