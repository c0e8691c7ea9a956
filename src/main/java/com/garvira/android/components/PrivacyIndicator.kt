/*
 * A FrameLayout that shows an Acl's privacy setting as an image button and lets the user pick a
 * new value from a PrivacyBottomSheet. Callers assign props, usually built by Props.create from
 * app state and an Acl. Each assignment runs refresh, which cancels any pending image load and
 * clears the button. It then shows either a tinted icon for a plain privacy value or a
 * circle-cropped course, school or reading-group image delivered through imageTarget. A selection
 * in the sheet goes to PrivacySelectionHandler, which rebuilds props and notifies listener only
 * when the Acl changed.
 */
package com.garvira.android.components

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.ContextCompat
import app.auth.AppComponent
import app.auth.AppDependencies
import app.resources.ColorIds
import app.resources.DimenIds
import app.resources.ResourceIds
import app.resources.StringIds
import app.resources.ViewIds
import images.ImageUrls
import com.garvira.android.extensions.cropToCircle
import com.garvira.android.extensions.getSupportFragmentManager
import com.garvira.android.extensions.tintDrawable
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.Acl
import com.garvira.android.models.Course
import com.garvira.android.models.Group
import com.garvira.android.models.PrivacyValue
import com.garvira.android.models.School
import com.garvira.android.ui.PrivacyBottomSheet
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target

class PrivacyIndicator(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {

    /**
     * One handler instance is shared by every sheet this view opens.
     */
    private val privacySelectionHandler = PrivacySelectionHandler()

    init {
        View.inflate(context, ResourceIds.viewPrivacyIndicator, this)
        // The listener is attached once, and refresh later decides through isClickable whether
        // taps reach it.
        findViewById<ImageButton>(ViewIds.privacyButton).setOnClickListener { openSelector() }
    }

    private fun openSelector() {
        // Copying the mutable properties into locals allows the null checks below to smart-cast.
        val selectorTitle = selectorTitle
        // With no props or no Acl there is nothing to edit, so no sheet opens.
        val props = props ?: return
        val acl = props.acl ?: return
        val course = props.course
        val school = props.school

        // Precedence is an explicit selectorTitle, then the course name, then the school name,
        // then the generic title. A reading group never contributes a name.
        val modalTitle = when {
            selectorTitle != null -> selectorTitle

            course != null ->
                context.getString(StringIds.privacySelectorTitleFor, course.name)

            school != null ->
                context.getString(StringIds.privacySelectorTitleFor, school.name)

            else ->
                context.getString(StringIds.privacySelectorTitle)
        }

        // The sheet receives the Acl's allowed values with its current value preselected, plus the
        // Acl's course and school ids.
        val sheet = PrivacyBottomSheet.Builder().apply {
            title = modalTitle
            privacyValues = acl.allowedValues
            selectedValue = acl.value

            courseId = acl.courseId
            schoolId = acl.schoolId
        }.build()

        sheet.setOnPrivacySelectedListener(privacySelectionHandler)

        sheet.show(context.getSupportFragmentManager(), null)
    }

    var listener: Listener? = null

    /** Title displayed in [PrivacyBottomSheet]; when null it is derived from the course or school. */
    var selectorTitle: String? = null

    data class Props(
        val acl: Acl?,
        val currentUserId: String?,
        val course: Course?,
        val school: School?,
        val readingGroup: Group?
    ) {
        companion object {
            /**
             * Only the entity matching the vignette's kind is looked up, so at most one of course,
             * school and readingGroup is non-null. A null state or an id missing from state leaves
             * it null.
             */
            fun create(state: AppState?, acl: Acl?): Props {
                val vignette = acl?.vignette

                val currentUserId = state?.auth?.id

                val course = (vignette as? Acl.Vignette.Course)?.courseId?.let { state?.courses?.courses?.get(it) }
                val school = (vignette as? Acl.Vignette.School)?.schoolId?.let { state?.schools?.schools?.get(it) }
                val readingGroup = (vignette as? Acl.Vignette.ReadingGroup)?.readingGroupId?.let { state?.groups?.readingGroups?.get(it) }

                return Props(acl, currentUserId, course, school, readingGroup)
            }
        }
    }

    /** Setting the props redraws the indicator. */
    var props: Props? = null
        set(value) {
            // Every assignment redraws the view, including assigning the same value again.
            field = value
            refresh()
        }

    private fun refresh() {
        // Cancelling first stops an image requested for earlier props from landing in the button
        // after it shows new ones.
        AppDependencies.requireUserSession().cancelRequest(imageTarget)
        findViewById<ImageButton>(ViewIds.privacyButton).setImageResource(0)

        val acl = props?.acl
        val vignette = acl?.vignette

        when {
            // A null Acl hides the button and returns early, skipping the clickability update
            // below.
            acl == null -> {
                findViewById<ImageButton>(ViewIds.privacyButton).visibility = View.GONE
                return
            }

            vignette is Acl.Vignette.Value -> {
                val iconId = vignette.privacyValue.icon

                // An icon id of 0 means the value has no icon, so the button stays blank but
                // visible.
                if (iconId != 0) {
                    val drawable = AppCompatResources.getDrawable(context, iconId)?.tintDrawable(
                        ContextCompat.getColor(context, ColorIds.privacyIconTint)
                    )

                    findViewById<ImageButton>(ViewIds.privacyButton).setImageDrawable(drawable)
                }
            }

            vignette is Acl.Vignette.Course -> {
                val course = props?.course

                // If the entity was not found in state, or it has no image URL, the button stays
                // blank.
                if (course != null) {
                    course.imageUrlOrDefault?.let { imageUrl ->
                        val size = resources.getDimensionPixelSize(DimenIds.privacyVignetteSize)
                        val resizedImageUrl = ImageUrls.resize(imageUrl, size)
                        AppDependencies.requireUserSession().load(resizedImageUrl).into(imageTarget)
                    }
                }
            }

            vignette is Acl.Vignette.School -> {
                val school = props?.school

                if (school != null) {
                    school.imageUrlOrDefault?.let { imageUrl ->
                        val size = resources.getDimensionPixelSize(DimenIds.privacyVignetteSize)
                        val resizedImageUrl = ImageUrls.resize(imageUrl, size)
                        AppDependencies.requireUserSession().load(resizedImageUrl).into(imageTarget)
                    }
                }
            }

            vignette is Acl.Vignette.ReadingGroup -> {
                val readingGroup = props?.readingGroup

                if (readingGroup != null) {
                    readingGroup.imageUrlOrDefault?.let { imageUrl ->
                        val size = resources.getDimensionPixelSize(DimenIds.privacyVignetteSize)
                        val resizedImageUrl = ImageUrls.resize(imageUrl, size)
                        AppDependencies.requireUserSession().load(resizedImageUrl).into(imageTarget)
                    }
                }
            }

            vignette is Acl.Vignette.Unknown -> {
            }
        }

        // Tapping is enabled only when the view is enabled, the Acl's owner is the current user,
        // and the Acl is a User, Course or School type.
        findViewById<ImageButton>(ViewIds.privacyButton).isClickable =
            isEnabled && acl.ownerId == props?.currentUserId && (acl is Acl.User || acl is Acl.Course || acl is Acl.School)

        findViewById<ImageButton>(ViewIds.privacyButton).visibility = View.VISIBLE
    }

    fun updateProps(props: Props?) {
        this.props = props
    }

    /**
     * Re-running refresh keeps clickability in step with the enabled state, though it also
     * restarts any image load.
     */
    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)

        refresh()
    }

    interface Listener {
        fun onAclChanged(acl: Acl)
    }

    /**
     * A single Target held in a field is what refresh passes to cancelRequest, so the previous
     * load can be cancelled.
     */
    private val imageTarget: Target = object : Target {
        override fun onBitmapLoaded(bitmap: Bitmap?, from: Picasso.LoadedFrom) {
            val circleBitmap = when {
                bitmap != null -> bitmap.cropToCircle(0f, 0)
                else -> null
            }

            findViewById<ImageButton>(ViewIds.privacyButton).setImageBitmap(circleBitmap)
        }

        // On failure the button keeps the blank image that refresh set.
        override fun onBitmapFailed(drawable: Drawable?) {}

        override fun onPrepareLoad(drawable: Drawable?) {}
    }

    private inner class PrivacySelectionHandler :
        PrivacyBottomSheet.OnPrivacySelectedListener, AppComponent {

        override fun onSelected(privacyValue: PrivacyValue) {
            val originalAcl = props?.acl

            // A null result from withPrivacyValue, or a missing Acl, means the selection is
            // ignored.
            val newAcl = originalAcl?.withPrivacyValue(privacyValue)

            if (newAcl == null) return

            // Picking the value already in effect yields an equal Acl, so nothing is redrawn or
            // reported.
            if (newAcl != originalAcl) {
                val state = store.state

                // Props are rebuilt from the store's current state so the vignette entity is
                // resolved again. This happens before the listener is notified, so the indicator
                // already shows the new value when the listener runs.
                updateProps(Props.create(state, newAcl))

                listener?.onAclChanged(newAcl)
            }
        }
    }
}
