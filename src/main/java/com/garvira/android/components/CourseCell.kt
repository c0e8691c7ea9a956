package com.garvira.android.components

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.LifecycleOwner
import app.auth.AppDependencies
import app.resources.ResourceIds
import app.resources.ViewIds
import com.garvira.android.extensions.openCourse
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.Course
import com.garvira.android.ui.base.StoreEpoxyModel
import images.ImageUrls

/** A row for one course: its image, name and school, as SchoolCell shows a school. */
class CourseCell {

    enum class Mode {
        Default
    }

    data class CourseCellData(
        val courseId: String,
        val mode: Mode = Mode.Default,
        val hasSeparator: Boolean = false
    ) {
        /** Outside the constructor, so it is left out of equals, toString and the model id. */
        var onClick: ((courseId: String, context: Context) -> Unit)? = { courseId, context -> context.openCourse(courseId) }
    }

    class CourseCellView(owner: LifecycleOwner, private val data: CourseCellData) :
        StoreEpoxyModel<Course?>(owner, ResourceIds.view_course_cell) {

        init {
            id("CourseCell", data.toString())
        }

        override fun mapStateToProps(state: AppState): Course? = state.courses.courses[data.courseId]

        override fun render(props: Course?, oldProps: Course?, view: View) {
            view.findViewById<View>(ViewIds.separator).visibility = if (data.hasSeparator) View.VISIBLE else View.GONE
            view.setOnClickListener { data.onClick?.invoke(data.courseId, it.context) }

            view.findViewById<TextView>(ViewIds.courseName).text = props?.name
            view.findViewById<TextView>(ViewIds.courseInfo).text = props?.school?.name

            val image = view.findViewById<ImageView>(ViewIds.courseImage)
            if (props == null) {
                AppDependencies.imageLoader().cancelRequest(image)
                image.setImageResource(0)
            } else if (props.imageUrlOrDefault != oldProps?.imageUrlOrDefault) {
                // The view's size is fixed in the layout, so its layout width is known before a pass.
                val width = image.layoutParams.width
                AppDependencies.imageLoader().load(ImageUrls.resize(props.imageUrlOrDefault, width)).into(image)
            }
        }

        override fun unbind(view: View) {
            AppDependencies.imageLoader().cancelRequest(view.findViewById<ImageView>(ViewIds.courseImage))
            super.unbind(view)
        }
    }
}
