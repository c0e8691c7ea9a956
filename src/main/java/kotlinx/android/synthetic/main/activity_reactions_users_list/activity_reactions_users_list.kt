package kotlinx.android.synthetic.main.activity_reactions_users_list

import android.app.Activity
import androidx.recyclerview.widget.RecyclerView
import com.garvira.android.R

// The views of layout/activity_reactions_users_list.xml, as the synthetic accessors would give them.
val Activity.reactionsRecyclerView: RecyclerView get() = findViewById(R.id.reactionsRecyclerView)
