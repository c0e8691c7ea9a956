/*
 * Shows the signed-in user's courses, ordered by latest activity, as a section inside a
 * store-connected model. mapStateToProps picks the first three course ids and whether more exist,
 * render hands those props to an inner controller, and its setter rebuilds a header, one course
 * cell per id and a footer spacer. The nested list gets its layout manager and adapter once, when
 * the view is inflated, while bind and unbind only switch its visibility.
 */
package com.garvira.android.components

import android.view.View
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.RecyclerView
import app.resources.ResourceIds
import app.resources.StringIds
import app.resources.ViewIds
import com.garvira.android.extensions.openUser
import com.garvira.android.features.user.fragments.UserFragment
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.Course
import com.garvira.android.ui.UnpredictiveLinearLayoutManager
import com.garvira.android.ui.base.BaseEpoxyController
import com.garvira.android.ui.base.StoreEpoxyModel

class MyCoursesWidget {
    class EpoxyModel(owner: LifecycleOwner) : StoreEpoxyModel<EpoxyModel.Props>(owner, ResourceIds.myCoursesWidget) {
        init {
            id("MyCoursesWidget")
        }

        data class Props(val courseIds: List<String>,
                         val hasMore: Boolean,
                         val userId: String?)

        private class InnerEpoxyController(private val owner: LifecycleOwner) : BaseEpoxyController() {
            /**
             * Setting props always requests a rebuild, so each render refreshes the list even when
             * the props are equal.
             */
            var props: Props? = null
                set(value) {
                    field = value
                    requestModelBuild()
                }

            override fun buildModels() {
                // Until the first render sets props, the list has no models.
                val props = props ?: return

                SectionMedium.SectionMediumModel(SectionMedium.SectionMediumData(
                        titleResId = StringIds.myCoursesTitle,
                        moreButtonTitleResId = if (props.hasMore) StringIds.seeAllLabel else 0
                ).apply {
                    // With no signed-in user id, the header click does nothing.
                    onClick = {
                        if (props.userId != null) {
                            openUser(props.userId, UserFragment.UserTab.COURSES)
                        }
                    }
                }).addTo(this)

                // Every cell but the last gets a separator: with three courses, indexes 0 and 1
                // have one and index 2 does not, since 3 < 3 is false.
                props.courseIds.forEachIndexed { index, courseId ->
                    CourseCell.CourseCellView(owner, CourseCell.CourseCellData(
                            courseId = courseId,
                            mode = CourseCell.Mode.Default,
                            hasSeparator = index + 1 < props.courseIds.size
                    )).addTo(this)
                }

                SpacerCell("FooterSpacer", heightDp = 8f).addTo(this)
            }
        }

        /**
         * One controller per model instance, kept across binds, so the adapter set at inflation
         * keeps serving later renders.
         */
        private var controller = InnerEpoxyController(owner)

        override fun bind(view: View) {
            super.bind(view)
            view.findViewById<RecyclerView>(ViewIds.recyclerView).visibility = View.VISIBLE
        }

        override fun onViewInflated(view: View) {
            super.onViewInflated(view)
            view.findViewById<RecyclerView>(ViewIds.recyclerView).layoutManager = UnpredictiveLinearLayoutManager(view.context)
            view.findViewById<RecyclerView>(ViewIds.recyclerView).adapter = controller.adapter
        }

        override fun unbind(view: View) {
            // Hidden before the base unbind runs, and shown again on the next bind.
            view.findViewById<RecyclerView>(ViewIds.recyclerView).visibility = View.GONE
            super.unbind(view)
        }

        override fun mapStateToProps(state: AppState) =
                (state.users.sortedCourses[state.auth.id]?.get(Course.Sort.LatestActivity)).let {
                    Props(courseIds = it?.items?.take(3) ?: emptyList(),
                            hasMore = it?.totalCount?.hasMoreThan(3) ?: false,
                            userId = state.auth.id)
                }

        override fun render(props: Props, previousProps: Props?, view: View) {
            controller.props = props
        }
    }
}
