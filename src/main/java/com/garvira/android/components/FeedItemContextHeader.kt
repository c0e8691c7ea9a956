/*
 * Shows a course or school name with a round avatar and opens that course or school when tapped.
 * The header stays hidden until it is bound with a name. Binding builds Props and passes them to
 * the companion binder, which sets visibility, the name and the avatar load through the user
 * session's image loader. The avatar is requested at the avatar's measured width. If that width is
 * not yet known, the load waits for a one-shot layout listener, which is kept in a view tag so a
 * later bind or clear can remove it.
 */
package com.garvira.android.components

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.garvira.android.extensions.openCourse
import com.garvira.android.extensions.openSchool
import com.garvira.android.models.Course
import com.garvira.android.models.School
import de.hdodenhof.circleimageview.CircleImageView
import images.ImageUrls
import app.resources.LayoutIds
import app.resources.ViewIds
import app.auth.AppDependencies.requireUserSession

class FeedItemContextHeader(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    data class Props(val name: CharSequence? = null, val avatarUrl: String? = null)

    private companion object PropsBinder {
        fun bind(view: View, props: Props, prev: Props? = null) {
            // A null name hides the whole header, cancels any pending avatar request and drops a
            // waiting layout listener, so a late layout pass cannot load into a hidden header.
            if (props.name == null) {
                view.visibility = View.GONE
                requireUserSession().cancelRequest(view.findViewById<CircleImageView>(ViewIds.avatar_image))
                removeAvatarListener(view)
                return
            }

            view.findViewById<TextView>(ViewIds.name_text).text = props.name

            // Avatar work runs only when the URL differs from prev. With the default prev of null,
            // this means whenever avatarUrl is non-null.
            if (props.avatarUrl != prev?.avatarUrl) {
                // Removes any listener left from an earlier bind, so an older URL cannot load
                // after this one.
                removeAvatarListener(view)
                if (props.avatarUrl != null) {
                    val avatarView = view.findViewById<CircleImageView>(ViewIds.avatar_image)

                    // The image is sized to the avatar width, so wait for layout when it is not known yet
                    if (avatarView.width <= 0 || avatarView.height <= 0 || avatarView.isLayoutRequested)
                        // The listener is stored in the avatar's tag under the avatar_image key,
                        // which is where removeAvatarListener looks for it.
                        avatarView.addOnLayoutChangeListener(AvatarLayoutListener(props, view).also { avatarView.setTag(ViewIds.avatar_image, it) })
                    else
                        requireUserSession()
                            .load(ImageUrls.resize(props.avatarUrl, avatarView.width))
                            .into(view.findViewById<CircleImageView>(ViewIds.avatar_image))
                } else {
                    val imageLoader = requireUserSession()
                    imageLoader.cancelRequest(view.findViewById<CircleImageView>(ViewIds.avatar_image))
                    // Setting resource 0 clears the drawable left from an earlier avatar.
                    view.findViewById<CircleImageView>(ViewIds.avatar_image).setImageResource(0)
                }
            }

            view.visibility = View.VISIBLE
        }

        /**
         * Finds the pending listener through the tag, unregisters it and clears the tag.
         */
        private fun removeAvatarListener(view: View) {
            val avatarView = view.findViewById<CircleImageView>(ViewIds.avatar_image)
            (avatarView.getTag(ViewIds.avatar_image) as? View.OnLayoutChangeListener)?.let { avatarView.removeOnLayoutChangeListener(it) }
            avatarView.setTag(ViewIds.avatar_image, null)
        }

        /**
         * On its first layout callback it unregisters itself and loads the avatar at the width
         * measured by that layout.
         */
        class AvatarLayoutListener(private val props: Props, private val targetView: View) : View.OnLayoutChangeListener {
            override fun onLayoutChange(view: View, left: Int, top: Int, right: Int, bottom: Int,
                                        oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
                view.removeOnLayoutChangeListener(this)

                requireUserSession()
                    .load(ImageUrls.resize(props.avatarUrl, targetView.findViewById<CircleImageView>(ViewIds.avatar_image).width))
                    .into(targetView.findViewById<CircleImageView>(ViewIds.avatar_image))
            }
        }
    }

    private fun openCourse(course: Course, view: View) {
        context.openCourse(course.id)
    }

    private fun openSchool(school: School, view: View) {
        // A school with a null id is not opened.
        context.openSchool(school.id ?: return)
    }

    init {
        inflate(context, LayoutIds.me___feed_item_context_header, this)
        // Hidden until a bind with a non-null name makes it visible.
        visibility = View.GONE
    }

    fun bindCourse(course: Course) {
        PropsBinder.bind(this, Props(course.name, course.imageUrlOrDefault))
        // Each bind replaces the click listener, so taps open the course or school from the latest
        // bind.
        setOnClickListener { view -> openCourse(course, view) }
    }

    fun bindSchool(school: School) {
        PropsBinder.bind(this, Props(school.name, school.imageUrlOrDefault))
        setOnClickListener { view -> openSchool(school, view) }
    }

    fun clear() {
        // Props() has a null name, so this takes the hiding path in the binder.
        PropsBinder.bind(this, Props())
        setOnClickListener(null)
    }
}
