/*
 * Shows one course as a selectable list row, with a round picture and a name inflated into a
 * FrameLayout. The holder looks the course up in AppState by the id in its Data, creates the card
 * as its content view and fills it in bindItem. Picture loading waits until the picture has a real
 * size. The one waiting layout listener is kept in a field, which bindItem and unbind detach
 * before they load or release anything.
 */
package com.garvira.android.components

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.lifecycle.LifecycleOwner
import app.auth.AppComponent
import app.auth.AppDependencies.imageLoader
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.Course
import com.garvira.android.ui.DividerView
import com.garvira.android.ui.base.SelectableListItem
import de.hdodenhof.circleimageview.CircleImageView
import images.ImageUrls
import resources.R

class CourseCard(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs),
    AppComponent {

    init {
        inflate(context, R.layout.view_course_card, this)
    }

    /**
     * onClick sits outside the constructor, so equals and hashCode depend only on courseId, and
     * two Data with the same id but different callbacks compare equal.
     */
    data class Data(val courseId: String) {
        var onClick: ((courseId: String) -> Unit)? = null
    }

    class CourseCardHolder(
        owner: LifecycleOwner,
        private val data: Data,
        isHighlighted: Boolean
    ) : SelectableListItem<Props>(owner, isHighlighted, true) {
        override val tag: Data
            get() = data

        /**
         * Listener waiting for the picture's first layout, kept so that the next bindItem or
         * unbind can detach it before it loads a picture for props that are no longer current.
         */
        private var pendingLayoutListener: View.OnLayoutChangeListener? = null

        override fun mapStateToProps(state: AppState) = Props.create(state, tag)

        override fun createContentView(context: Context) = CourseCard(context)

        override fun bind(view: View) {
            super.bind(view)
            view.findViewById<DividerView>(R.id.xBottomDivider).visibility = View.VISIBLE
        }

        /**
         * Detaches any waiting listener and cancels an in-flight load before the base unbind, so a
         * view handed to another item never later receives this course's picture.
         */
        override fun unbind(view: View) {
            pendingLayoutListener?.let {
                view.findViewById<CircleImageView>(R.id.image).removeOnLayoutChangeListener(it)
            }
            pendingLayoutListener = null
            imageLoader()
                .cancelRequest(view.findViewById<CircleImageView>(R.id.image))
            super.unbind(view)
        }

        /**
         * An earlier waiting listener is detached first, so at most one is attached to the picture
         * at a time.
         */
        override fun bindItem(props: Props, oldProps: Props?, view: View) {
            pendingLayoutListener?.let {
                view.findViewById<CircleImageView>(R.id.image).removeOnLayoutChangeListener(it)
            }
            pendingLayoutListener = null
            // A missing course gives null here, which cancels loading and clears the picture
            // instead of leaving one from an earlier bind.
            when (props.course?.imageUrlOrDefault) {
                null -> {
                    imageLoader()
                        .cancelRequest(view.findViewById<CircleImageView>(R.id.image))
                    // Resource id 0 removes the current drawable.
                    view.findViewById<CircleImageView>(R.id.image).setImageResource(0)
                }
                else -> {
                    val image = view.findViewById<CircleImageView>(R.id.image)
                    when {
                        // A size is trusted only when the view is laid out with no layout pending.
                        // A freshly created card has width 0, so it takes the listener path.
                        image.width > 0 && image.height > 0 && !image.isLayoutRequested -> {
                            imageLoader().load(
                                ImageUrls.resize(
                                    props.course.imageUrlOrDefault,
                                    view.findViewById<CircleImageView>(R.id.image).width
                                )
                            )
                                .placeholder(R.drawable.ic_user)
                                .into(view.findViewById<CircleImageView>(R.id.image))
                        }
                        // The image has no size yet: load it once it has been laid out.
                        else -> image.addOnLayoutChangeListener(
                            object : View.OnLayoutChangeListener {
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
                                    // Removed on the first layout, so the load runs only once. It
                                    // still reads the props captured when bindItem ran.
                                    v.removeOnLayoutChangeListener(this)

                                    imageLoader().load(
                                        ImageUrls.resize(
                                            props.course.imageUrlOrDefault,
                                            view.findViewById<CircleImageView>(R.id.image).width
                                        )
                                    )
                                        .placeholder(R.drawable.ic_user)
                                        .into(view.findViewById<CircleImageView>(R.id.image))
                                }
                            }.also { pendingLayoutListener = it }
                        )
                    }
                }
            }

            // A null course or name sets null text, which leaves the name blank.
            view.findViewById<TextView>(R.id.xName).text = props.course?.name?.toString()
        }

        override fun onItemClick(context: Context) {
            // Does nothing when no callback was set on the Data.
            tag.onClick?.invoke(tag.courseId)
        }
    }

    data class Props(val course: Course?) {
        companion object {
            fun create(state: AppState, data: Data) = Props(
                course = state.courses.courses[data.courseId]
            )
        }
    }
}
