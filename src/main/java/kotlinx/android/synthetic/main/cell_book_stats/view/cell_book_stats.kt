/*
 * Getters for the stats cell's views: each read finds the id again under the receiving view, and
 * throws when it is absent.
 */
package kotlinx.android.synthetic.main.cell_book_stats.view

import android.view.View
import android.widget.TextView
import com.garvira.android.ui.ReactionView
import com.garvira.android.R

// The views of layout/cell_book_stats.xml, as the synthetic accessors would give them.
val View.statsContainer: View get() = findViewById(R.id.statsContainer)
/**
 * The two containers are typed View, so the layout may use any view class for them.
 */
val View.ratingContainer: View get() = findViewById(R.id.ratingContainer)
val View.ratingText: TextView get() = findViewById(R.id.ratingText)
val View.reactionCountText: TextView get() = findViewById(R.id.reactionCountText)
val View.reactionFirst: ReactionView get() = findViewById(R.id.reactionFirst)
val View.reactionSecond: ReactionView get() = findViewById(R.id.reactionSecond)
val View.reactionThird: ReactionView get() = findViewById(R.id.reactionThird)
