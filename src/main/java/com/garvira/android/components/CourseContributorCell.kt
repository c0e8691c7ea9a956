/*
 * Shows one contributor row of a course, drawing its user header from the store and its four
 * counters from the CourseStats passed in. bind fills the counters and makes the row open the
 * student's profile. render gets the User that mapStateToProps looks up by studentId, which may be
 * null, and hands it to the embedded UserCell. unbind clears the UserCell, the click and the
 * counters before calling super.
 */
package com.garvira.android.components

import android.view.View
import androidx.lifecycle.LifecycleOwner
import app.resources.ResourceIds
import app.resources.ViewIds
import com.garvira.android.extensions.openUser
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.CourseStats
import com.garvira.android.models.User
import com.garvira.android.ui.base.StoreEpoxyModel
import com.garvira.android.ui.base.views.StatsView
import util.DimenUtils

class CourseContributorCell(
        lifecycleOwner: LifecycleOwner,
        private val studentId: String,
        private val stats: CourseStats,
) : StoreEpoxyModel<User?>(lifecycleOwner, ResourceIds.libre_cell_course_contributor) {

    init {
        // The id joins a fixed prefix with studentId, so two cells for the same student get the
        // same id.
        id("CourseContributorCellEpoxyModel", studentId)
    }

    override fun bind(view: View) {
        super.bind(view)

        view.findViewById<StatsView>(ViewIds.stats_notes).setCounter(stats.notes)
        view.findViewById<StatsView>(ViewIds.stats_highlights).setCounter(stats.highlights)
        // readingTime is divided by 60 before formatMinutes, so a value of 3600 is formatted as
        // 60.
        view.findViewById<StatsView>(ViewIds.stats_reading_time).setCounter(DimenUtils.formatMinutes(stats.readingTime / 60))
        view.findViewById<StatsView>(ViewIds.stats_pages_read).setCounter(stats.pagesRead)

        view.setOnClickListener { view.context.openUser(studentId) }
    }

    override fun unbind(view: View) {
        // Clearing every field here keeps a recycled view from showing the previous student's
        // data.
        view.findViewById<UserCell>(ViewIds.user_cell).reset()
        view.setOnClickListener(null)
        view.findViewById<StatsView>(ViewIds.stats_notes).setCounter(null)
        view.findViewById<StatsView>(ViewIds.stats_highlights).setCounter(null)
        view.findViewById<StatsView>(ViewIds.stats_reading_time).setCounter(null)
        view.findViewById<StatsView>(ViewIds.stats_pages_read).setCounter(null)

        super.unbind(view)
    }

    override fun mapStateToProps(state: AppState): User? {
        // Returns null while the student is not yet in the store; render still binds the UserCell
        // with that null.
        return state.users.objects[studentId]
    }

    override fun render(user: User?, previousModel: User?, view: View) {
        view.findViewById<UserCell>(ViewIds.user_cell).bind(UserCell.UserCellData(
                userId = studentId,
                mode = UserCell.UserCellMode.STATS,
                user = user,
        ))
    }
}
