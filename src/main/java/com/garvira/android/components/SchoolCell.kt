/*
 * Renders a school row in an Epoxy list from the School stored under the row's schoolId.
 * SchoolCellView maps state to that school. Its render hands the current and previous school to
 * updateSchool, which binds the name, image, academy, separator, arrow or lock icon and click
 * handling. Image clipping is set once on inflation, and unbind resets the view through clearView.
 * The image reloads only when its url changes. When the view has no size yet, loading waits for a
 * layout listener kept in the image's tag, so later renders and clearView can remove it.
 */
package com.garvira.android.components

import android.content.Context
import android.view.View
import android.view.ViewOutlineProvider
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.LifecycleOwner
import app.auth.AppComponent
import app.auth.AppDependencies
import app.resources.ResourceIds
import app.resources.StringIds
import app.resources.ViewIds
import com.garvira.android.extensions.openSchool
import com.garvira.android.flux.actions.FeedbackAction
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.EpochTimestamp
import com.garvira.android.models.FRENCH_ACADEMY
import com.garvira.android.models.School
import com.garvira.android.ui.base.StoreEpoxyModel
import images.ImageUrls

class SchoolCell {

    /**
     * INFO shows the arrow. CHOOSER hides it, shows a lock for an expired subscription, and blocks
     * clicks on such schools.
     */
    enum class Mode {
        INFO,
        CHOOSER
    }

    data class Data(
        val schoolId: String,
        val mode: Mode = Mode.INFO,
        val showSeparator: Boolean = false
    ) {
        /**
         * Declared outside the constructor, so it is not part of equals, hashCode or toString.
         * Setting it to null stops updateSchool from attaching a click listener.
         */
        var onClick: ((schoolId: String, context: Context) -> Unit)? = SchoolCellHelper::defaultOnClick
    }

    companion object SchoolCellHelper : AppComponent {
        /**
         * The outline follows the background shape and clipToOutline crops the image to it. Called
         * once per inflation, not per render.
         */
        private fun initImage(view: View) {
            view.findViewById<ImageView>(ViewIds.schoolImage).outlineProvider = ViewOutlineProvider.BACKGROUND
            view.findViewById<ImageView>(ViewIds.schoolImage).clipToOutline = true
        }

        private fun updateSchool(view: View, data: Data, school: School?, previousSchool: School?) {
            // A school missing from state resets every field, as on unbind.
            if (school == null) clearView(view)
            else {
                // A school without a subscription is treated as not expired.
                val isSubscriptionExpired = school.subscription?.isExpired(EpochTimestamp.now) ?: false

                when (data.mode) {
                    Mode.CHOOSER -> {
                        view.findViewById<ImageView>(ViewIds.arrow).visibility = View.GONE
                        view.findViewById<ImageView>(ViewIds.locked).visibility = if (isSubscriptionExpired) View.VISIBLE else View.GONE
                    }
                    else -> {
                        view.findViewById<ImageView>(ViewIds.arrow).visibility = View.VISIBLE
                        view.findViewById<ImageView>(ViewIds.locked).visibility = View.GONE
                    }
                }

                view.findViewById<View>(ViewIds.separator).visibility = if (data.showSeparator) View.VISIBLE else View.GONE

                // With no callback, no listener is set here. clearView on unbind removes any
                // listener left from an earlier binding.
                if (data.onClick != null) {
                    view.setOnClickListener {
                        // Expiry is the value captured at render time, not rechecked at click
                        // time.
                        if (isSubscriptionExpired && data.mode == Mode.CHOOSER) {
                            store.dispatch(FeedbackAction.ShowSnackbar(StringIds.school_subscription_expired))
                        } else {
                            data.onClick?.invoke(data.schoolId, view.context)
                        }
                    }
                }

                view.findViewById<TextView>(ViewIds.schoolName).text = school.name

                // Skipping an unchanged url avoids reloading on every state update. A null
                // previousSchool compares against null, so the first render loads whenever the url
                // is non-null.
                if (school.imageUrlOrDefault != previousSchool?.imageUrlOrDefault) {
                    view.findViewById<ImageView>(ViewIds.schoolImage).apply {
                        (getTag(ViewIds.schoolImage) as? View.OnLayoutChangeListener)?.let { removeOnLayoutChangeListener(it) }
                        // The image is requested at the view's width, so wait for a layout pass if needed
                        if (width <= 0 || height <= 0 || isLayoutRequested) {
                            // The listener removes itself after the first layout change, then
                            // loads the image resized to the width measured at that point.
                            addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                                override fun onLayoutChange(v: View, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
                                    v.removeOnLayoutChangeListener(this)
                                    AppDependencies.imageLoader()
                                            .load(ImageUrls.resize(school.imageUrlOrDefault, view.findViewById<ImageView>(ViewIds.schoolImage).width))
                                            .into(view.findViewById<ImageView>(ViewIds.schoolImage))
                                }
                            }.also { setTag(ViewIds.schoolImage, it) })
                        } else {
                            // The view already has a size and no pending layout, so the image is
                            // requested at its current width at once.
                            AppDependencies.imageLoader()
                                    .load(ImageUrls.resize(school.imageUrlOrDefault, view.findViewById<ImageView>(ViewIds.schoolImage).width))
                                    .into(view.findViewById<ImageView>(ViewIds.schoolImage))
                        }
                    }
                }

                // The academy code is mapped through FRENCH_ACADEMY. Missing opendata, a missing
                // academy or an unknown code all show an empty string.
                view.findViewById<TextView>(ViewIds.academy).text = school.opendata?.academy?.let { FRENCH_ACADEMY[it] } ?: ""
            }
        }

        private fun clearView(view: View) {
            view.findViewById<TextView>(ViewIds.schoolName).text = ""

            // Cancelling the pending load keeps a recycled view from later receiving this school's
            // image.
            AppDependencies.imageLoader().cancelRequest(view.findViewById<ImageView>(ViewIds.schoolImage))
            (view.findViewById<ImageView>(ViewIds.schoolImage).getTag(ViewIds.schoolImage) as? View.OnLayoutChangeListener)
                ?.let { view.findViewById<ImageView>(ViewIds.schoolImage).removeOnLayoutChangeListener(it) }
            // Clearing the tag means the next render finds no stale listener to remove.
            view.findViewById<ImageView>(ViewIds.schoolImage).setTag(ViewIds.schoolImage, null)
            // Resource id 0 clears the drawable.
            view.findViewById<ImageView>(ViewIds.schoolImage).setImageResource(0)
            view.findViewById<TextView>(ViewIds.academy).text = ""
            view.findViewById<ImageView>(ViewIds.arrow).visibility = View.GONE
            view.findViewById<ImageView>(ViewIds.locked).visibility = View.GONE
            view.findViewById<View>(ViewIds.separator).visibility = View.GONE
            // Removes the click listener so a recycled view does not keep the previous school's
            // callback.
            view.setOnClickListener(null)
        }

        /* Callbacks */

        fun defaultOnClick(schoolId: String, context: Context) {
            // Used as the default onClick for every Data.
            context.openSchool(schoolId)
        }
    }

    /* Views */

    class SchoolCellView(owner: LifecycleOwner, private val data: Data)
        : StoreEpoxyModel<School?>(owner, ResourceIds.view_school_cell) {

        init {
            // The id includes the Data's toString, so schoolId, mode and showSeparator distinguish
            // rows but onClick does not.
            id("SchoolCell", props().toString())
        }

        override fun onViewInflated(view: View) {
            super.onViewInflated(view)
            SchoolCellHelper.initImage(view)
        }

        /**
         * The view is reset before the base class unbinds it.
         */
        override fun unbind(view: View) {
            SchoolCellHelper.clearView(view)
            super.unbind(view)
        }

        /* Loader functions */

        fun props(): Data = data

        /**
         * Returns null when the school is not in state, which makes render clear the view.
         */
        override fun mapStateToProps(state: AppState): School? = state.schools.schools[data.schoolId]

        /**
         * The previous school is passed along so the image is reloaded only when its url changes.
         */
        override fun render(school: School?, previousSchool: School?, view: View) {
            SchoolCellHelper.updateSchool(view, data, school, previousSchool)
        }
    }
}
