/*
 * Binds a feed card to one course held in app state. The item cell looks up its course by id on
 * each state change and passes the view to a shared binder, which first resets the view and then
 * fills it. Each image loads at once when its view already has a real size; otherwise a one-shot
 * layout listener waits for layout, so the resized image URL uses the measured width. Each pending
 * listener is kept in a view tag so the next `clear` can detach it and cancel in-flight loads.
 * This keeps a recycled card from receiving a picture meant for another course.
 */
package com.garvira.android.components

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.LifecycleOwner
import com.garvira.android.extensions.openCourse
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.Course
import com.garvira.android.ui.base.StoreEpoxyModel
import app.auth.AppDependencies
import de.hdodenhof.circleimageview.CircleImageView
import images.ImageUrls
import app.resources.PluralIds
import app.resources.ResourceIds
import app.resources.ViewIds

/**
 * Only groups the course cell and its binder, and holds no state of its own.
 */
class FeedCourseCells {

    class FeedCourseItemCell(
        owner: LifecycleOwner,
        private val courseId: String
    ) : StoreEpoxyModel<Course?>(owner, ResourceIds.cell_feed_course_item) {
        init {
            // The id is a fixed prefix plus `courseId`, so two cells for the same course count as
            // one Epoxy item.
            id("FeedCourseItemCell", courseId)
        }

        override fun mapStateToProps(state: AppState): Course? {
            // Gives null while the course is not yet in state; the binder then leaves the card
            // blank.
            return state.courses.courses[courseId]
        }

        override fun render(course: Course?, previousCourse: Course?, view: View) {
            // `previousCourse` is ignored, so every render rewrites every field instead of
            // diffing.
            CourseCellBinder.bind(view, course)
        }
    }

    /**
     * Private companion that the nested cell reaches by name; it keeps no fields, so each call
     * works only on the view it is given.
     */
    private companion object CourseCellBinder {
        fun bind(view: View, course: Course?) {
            // Clearing first drops text, listeners and image requests left by the view's previous
            // course, and a null course returns with the card still empty.
            clear(view)
            if (course == null) return
            view.findViewById<TextView>(ViewIds.courseNameLabel).text = course.name
            view.findViewById<ImageView>(ViewIds.backgroundImage).also { imageView ->
                if (imageView.width > 0 && imageView.height > 0 && !imageView.isLayoutRequested) {
                    AppDependencies.imageLoader().load(
                        ImageUrls.resize(course.coverUrlOrDefault, view.findViewById<ImageView>(ViewIds.backgroundImage).width)
                    ).into(view.findViewById<ImageView>(ViewIds.backgroundImage))
                } else {
                    // The listener is also stored as a tag under the same id, because that tag is
                    // the only handle `clear` has to remove it before it fires.
                    imageView.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                        override fun onLayoutChange(
                            v: View,
                            left: Int,
                            top: Int,
                            right: Int,
                            bottom: Int,
                            oldLeft: Int,
                            oldTop: Int,
                            oldRight: Int,
                            oldBottom: Int
                        ) {
                            // Removing itself first makes the load run on the first layout pass
                            // only, even if the view is laid out again later.
                            v.removeOnLayoutChangeListener(this)
                            AppDependencies.imageLoader().load(
                                ImageUrls.resize(course.coverUrlOrDefault, view.findViewById<ImageView>(ViewIds.backgroundImage).width)
                            ).into(view.findViewById<ImageView>(ViewIds.backgroundImage))
                        }
                    }.also { imageView.setTag(ViewIds.backgroundImage, it) })
                }
            }
            // Avatar uses the same ready-or-wait logic as the background, with `imageUrlOrDefault`
            // and its own tag key.
            view.findViewById<CircleImageView>(ViewIds.groupAvatar).also { imageView ->
                if (imageView.width > 0 && imageView.height > 0 && !imageView.isLayoutRequested) {
                    AppDependencies.imageLoader().load(
                        ImageUrls.resize(course.imageUrlOrDefault, view.findViewById<CircleImageView>(ViewIds.groupAvatar).width)
                    ).into(view.findViewById<CircleImageView>(ViewIds.groupAvatar))
                } else {
                    imageView.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                        override fun onLayoutChange(
                            v: View,
                            left: Int,
                            top: Int,
                            right: Int,
                            bottom: Int,
                            oldLeft: Int,
                            oldTop: Int,
                            oldRight: Int,
                            oldBottom: Int
                        ) {
                            v.removeOnLayoutChangeListener(this)
                            AppDependencies.imageLoader().load(
                                ImageUrls.resize(course.imageUrlOrDefault, view.findViewById<CircleImageView>(ViewIds.groupAvatar).width)
                            ).into(view.findViewById<CircleImageView>(ViewIds.groupAvatar))
                        }
                    }.also { imageView.setTag(ViewIds.groupAvatar, it) })
                }
            }
            // A null `formIds` counts as 0, and the count serves both to pick the plural form and
            // as the format argument, so 1 gives the singular text and 0 or 3 the plural.
            view.findViewById<TextView>(ViewIds.courseFormsCountLabel).text = view.resources.getQuantityString(
                PluralIds.course_forms_count,
                course.formIds?.size ?: 0,
                course.formIds?.size ?: 0
            )
            view.findViewById<TextView>(ViewIds.courseStudentsCountLabel).text = view.resources.getQuantityString(
                PluralIds.course_students_count,
                course.studentIds?.size ?: 0,
                course.studentIds?.size ?: 0
            )

            // The click reads only `course.id`, which this bind call captured.
            view.setOnClickListener { view.context.openCourse(course.id) }
        }

        /**
         * Undoes each thing `bind` sets, so a view can be reused for another course or for a null
         * one.
         */
        fun clear(view: View) {
            view.findViewById<TextView>(ViewIds.courseNameLabel).text = ""
            (view.findViewById<ImageView>(ViewIds.backgroundImage).getTag(ViewIds.backgroundImage) as? View.OnLayoutChangeListener)
                ?.let { view.findViewById<ImageView>(ViewIds.backgroundImage).removeOnLayoutChangeListener(it) }
            // Cancelling stops a load that is still running from setting an old course's image
            // after the reset.
            AppDependencies.imageLoader().cancelRequest(view.findViewById<ImageView>(ViewIds.backgroundImage))
            view.findViewById<ImageView>(ViewIds.backgroundImage).setImageResource(0)
            (view.findViewById<CircleImageView>(ViewIds.groupAvatar).getTag(ViewIds.groupAvatar) as? View.OnLayoutChangeListener)
                ?.let { view.findViewById<CircleImageView>(ViewIds.groupAvatar).removeOnLayoutChangeListener(it) }
            AppDependencies.imageLoader().cancelRequest(view.findViewById<CircleImageView>(ViewIds.groupAvatar))
            view.findViewById<CircleImageView>(ViewIds.groupAvatar).setImageResource(0)
            view.findViewById<TextView>(ViewIds.courseFormsCountLabel).text = ""
            view.findViewById<TextView>(ViewIds.courseStudentsCountLabel).text = ""
            // The card does nothing on tap until a course is bound again.
            view.setOnClickListener(null)
        }
    }
}
