/*
 * Shows one user as a selectable list row with a round picture and a name. The holder finds the
 * user in AppState.users.objects by the id in its Data and fills the card on each bind. The
 * waiting layout listener is stored as a tag on the picture view itself, keyed by R.id.userPic.
 * Because of this, whichever holder binds or unbinds that view can find the listener and detach
 * it.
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
import com.garvira.android.models.User
import com.garvira.android.ui.DividerView
import com.garvira.android.ui.base.SelectableListItem
import de.hdodenhof.circleimageview.CircleImageView
import images.ImageUrls
import resources.R

class ProfileCard(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs),
    AppComponent {

    init {
        inflate(context, R.layout.view_profile_card, this)
    }

    /**
     * onClick is outside the constructor, so only userId takes part in equality.
     */
    data class Data(val userId: String) {
        var onClick: ((userId: String) -> Unit)? = null
    }

    class ProfileCardHolder(
        owner: LifecycleOwner,
        private val data: Data,
        isHighlighted: Boolean
    ) : SelectableListItem<Props>(owner, isHighlighted, true) {
        override val tag: Data
            get() = data

        override fun mapStateToProps(state: AppState) = Props.create(state, tag)

        override fun createContentView(context: Context) = ProfileCard(context)

        override fun bind(view: View) {
            super.bind(view)
            view.findViewById<DividerView>(R.id.xBottomDivider).visibility = View.VISIBLE
        }

        /**
         * Cancels the load and drops any waiting listener before the base unbind, so a reused view
         * gets no picture meant for this user.
         */
        override fun unbind(view: View) {
            imageLoader()
                .cancelRequest(view.findViewById<CircleImageView>(R.id.userPic))
            clearPendingLayoutLoad(view.findViewById<CircleImageView>(R.id.userPic))
            super.unbind(view)
        }

        /**
         * Removes the listener held in the tag, if there is one. The safe cast yields null for an
         * empty tag, so a second call does nothing.
         */
        private fun clearPendingLayoutLoad(userPic: View) {
            (userPic.getTag(R.id.userPic) as? View.OnLayoutChangeListener)
                ?.let { userPic.removeOnLayoutChangeListener(it) }
            userPic.setTag(R.id.userPic, null)
        }

        override fun bindItem(props: Props, oldProps: Props?, view: View) {
            // The picture is touched only when the image value changes. On a first bind oldProps
            // is null, so a non-null image always loads. If oldProps had the same image, only the
            // name is refreshed.
            if (props.user?.image != oldProps?.user?.image) {
                when (props.user?.image) {
                    null -> {
                        imageLoader()
                            .cancelRequest(view.findViewById<CircleImageView>(R.id.userPic))
                        clearPendingLayoutLoad(view.findViewById<CircleImageView>(R.id.userPic))
                        view.findViewById<CircleImageView>(R.id.userPic).setImageResource(0)
                    }
                    else -> {
                        val userPic = view.findViewById<CircleImageView>(R.id.userPic)
                        // Clears any listener from an earlier bind before choosing a path, so at
                        // most one waits on this view.
                        clearPendingLayoutLoad(userPic)
                        when {
                            // Loads at once only when the view has a non-zero size and no pending
                            // layout. Otherwise width 0 would reach ImageUrls.resize.
                            userPic.width > 0 && userPic.height > 0 && !userPic.isLayoutRequested -> {
                                imageLoader().load(
                                    ImageUrls.resize(
                                        props.user.image,
                                        view.findViewById<CircleImageView>(R.id.userPic).width
                                    )
                                )
                                    .placeholder(R.drawable.ic_user)
                                    .into(view.findViewById<CircleImageView>(R.id.userPic))
                            }
                            else -> // The picture has no size yet: load it once it has been laid out.
                                userPic.addOnLayoutChangeListener(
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
                                            // Runs once: it detaches itself and empties the tag,
                                            // so clearPendingLayoutLoad finds nothing stale.
                                            v.removeOnLayoutChangeListener(this)
                                            v.setTag(R.id.userPic, null)

                                            // Uses the props captured at bind time and the width
                                            // that this layout has just set.
                                            imageLoader().load(
                                                    ImageUrls.resize(
                                                        props.user.image,
                                                        view.findViewById<CircleImageView>(R.id.userPic).width
                                                    )
                                                )
                                                .placeholder(R.drawable.ic_user)
                                                .into(view.findViewById<CircleImageView>(R.id.userPic))
                                        }
                                    }.also { userPic.setTag(R.id.userPic, it) }
                                )
                        }
                    }
                }
            }

            // Set on every bind, even when the picture is left alone. A missing user or name
            // leaves it blank.
            view.findViewById<TextView>(R.id.xName).text = props.user?.name?.toString()
        }

        override fun onItemClick(context: Context) {
            // Does nothing unless a callback was set on the Data.
            tag.onClick?.invoke(tag.userId)
        }
    }

    data class Props(val user: User?) {
        companion object {
            /**
             * A user id missing from state gives a null user, which bindItem treats as having no
             * image and no name.
             */
            fun create(state: AppState, data: Data) = Props(
                user = state.users.objects[data.userId]
            )
        }
    }
}
