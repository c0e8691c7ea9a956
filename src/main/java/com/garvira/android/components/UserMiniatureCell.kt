/*
 * Shows a small user card with avatar, name and username for userId, read from the store, and
 * opens that user's profile on click. Callers can set a tracking id and properties through the
 * setters. When the row is clicked and a tracking id is set, a named event is reported before the
 * profile opens. render does nothing until the user is in the store. unbind cancels any pending
 * avatar load and clears the fields.
 */
package com.garvira.android.components

import android.view.View
import android.widget.TextView
import androidx.lifecycle.LifecycleOwner
import app.auth.AppDependencies
import app.resources.DimenIds
import app.resources.ResourceIds
import app.resources.StringIds
import app.resources.ViewIds
import images.ImageUrls
import com.garvira.android.extensions.openUser
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.User
import com.garvira.android.ui.base.StoreEpoxyModel
import de.hdodenhof.circleimageview.CircleImageView

class UserMiniatureCell(
        lifeCycleOwner: LifecycleOwner,
        private val userId: String,
        identifier: String = "",
) : StoreEpoxyModel<User?>(lifeCycleOwner, ResourceIds.libre_cell_user_miniature) {
    /* Tracking */
    private var trackingProperties: Map<String, Any>? = null
    /**
     * Reporting happens only when this is non-null; the properties may stay null and are passed as
     * they are.
     */
    private var trackingId: String? = null

    init {
        // The id includes identifier, so the same user can appear in one list under different ids.
        id("UserMiniature", identifier, userId)
    }

    override fun bind(view: View) {
        super.bind(view)

        // The listener reads trackingId and trackingProperties at click time, so setters called
        // after bind still take effect.
        view.setOnClickListener {
            trackingId?.let { trackingId ->
                this@UserMiniatureCell.eventReporter.trackNamedEvent(trackingId, trackingProperties)
            }

            view.context.openUser(userId)
        }
    }

    override fun unbind(view: View) {
        AppDependencies.requireUserSession().cancelRequest(view.findViewById<CircleImageView>(ViewIds.avatar))
        // Sets the avatar to the transparent color resource rather than leaving the last user's
        // picture.
        view.findViewById<CircleImageView>(ViewIds.avatar).setImageResource(android.R.color.transparent)
        view.findViewById<TextView>(ViewIds.name).text = ""
        view.findViewById<TextView>(ViewIds.username).text = ""
        view.setOnClickListener(null)
        super.unbind(view)
    }

    override fun mapStateToProps(state: AppState): User? {
        return state.users.objects[userId]
    }

    override fun render(user: User?, previousModel: User?, view: View) {
        // A user missing from the store leaves the fields as unbind cleared them.
        if (user == null) return

        val image = user.image
        // Without an image no load is started, and the avatar keeps its current drawable, which is
        // transparent after unbind.
        if (image != null) {
            AppDependencies.requireUserSession().load(ImageUrls.resize(image,
                    view.resources.getDimensionPixelSize(DimenIds.user_miniature_avatar_size)))
                    .into(view.findViewById<CircleImageView>(ViewIds.avatar))
        }

        view.findViewById<TextView>(ViewIds.name).text = user.name.toString()
        // The username is put into the username_format string with String.format.
        view.findViewById<TextView>(ViewIds.username).text = String.format(view.context.getString(StringIds.username_format), user.username)
    }

    /**
     * Only stores the map; it is read when the row is clicked.
     */
    fun setTrackingProperties(trackingProperties: Map<String, Any>?) {
        this.trackingProperties = trackingProperties
    }

    fun setTrackingId(trackingId: String?) {
        this.trackingId = trackingId
    }
}
