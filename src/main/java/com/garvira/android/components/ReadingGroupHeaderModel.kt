/*
 * Renders a reading group header cell whose content comes from the app store rather than from
 * fixed data. ReadingGroupHeaderBuilder maps AppState to Props for one group id, and render hands
 * those props to the companion bind. Bind always clears the cell first, then returns early if the
 * group is missing. Otherwise it fills the name, the two images, the form and member counts, and a
 * click that opens the group. Image loads are put off until the image view has a measured width,
 * because that width is used to size the requested image.
 */
package com.garvira.android.components

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.doOnNextLayout
import androidx.lifecycle.LifecycleOwner
import app.auth.AppDependencies
import com.garvira.android.R
import com.garvira.android.extensions.openGroup
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.Group
import com.garvira.android.ui.base.StoreEpoxyModel
import de.hdodenhof.circleimageview.CircleImageView
import images.ImageUrls

class ReadingGroupHeaderModel {

    /**
     * Both values are null when the state has no entry for the id; bind treats a null group as
     * "show nothing" and a null count as 0.
     */
    data class Props(
        val readingGroup: Group?,
        val membersCount: Int?
    ) {
        companion object {
            fun from(state: AppState, readingGroupId: String): Props {
                return Props(
                    readingGroup = state.groups.readingGroups[readingGroupId],
                    membersCount = state.groups.membersCount[readingGroupId]
                )
            }
        }
    }

    class ReadingGroupHeaderBuilder(
        owner: LifecycleOwner,
        private val readingGroupId: String
    ) : StoreEpoxyModel<Props>(owner, R.layout.feed_group_item_cell) {

        init {
            // The id is keyed by the group id, so each group gets one stable model.
            id("FeedGroupItemCell", readingGroupId)
        }

        override fun mapStateToProps(state: AppState): Props {
            return Props.from(state, readingGroupId)
        }

        /**
         * previousProps is ignored; every render rebinds the whole cell from scratch.
         */
        override fun render(props: Props, previousProps: Props?, view: View) {
            ReadingGroupHeaderModel.bind(view, props)
        }
    }

    private companion object {
        private fun bind(view: View, props: Props) {
            // Resetting comes first, so the early return below leaves a blank cell with no click
            // listener instead of a previous group's content.
            resetViews(view)

            val readingGroup = props.readingGroup ?: return

            view.findViewById<TextView>(R.id.groupName).text = readingGroup.name

            // Images are sized to their view, so wait for a layout pass when it has not been measured yet.
            if (view.findViewById<ImageView>(R.id.backgroundImage).let { it.width > 0 && it.height > 0 && !it.isLayoutRequested }) {
                // Already laid out, so the current width can size the cover request right away.
                AppDependencies.requireUserSession()
                    .load(ImageUrls.resize(readingGroup.coverUrlOrDefault, view.findViewById<ImageView>(R.id.backgroundImage).width))
                    .into(view.findViewById<ImageView>(R.id.backgroundImage))
            } else {
                // The width is read inside the callback, after layout, so the request is sized to
                // the measured width rather than 0.
                view.findViewById<ImageView>(R.id.backgroundImage).doOnNextLayout {
                    AppDependencies.requireUserSession()
                        .load(ImageUrls.resize(readingGroup.coverUrlOrDefault, view.findViewById<ImageView>(R.id.backgroundImage).width))
                        .into(view.findViewById<ImageView>(R.id.backgroundImage))
                }
            }

            // The avatar follows the same rule as the cover: load now if measured, otherwise after
            // the next layout.
            if (view.findViewById<CircleImageView>(R.id.groupAvatar).let { it.width > 0 && it.height > 0 && !it.isLayoutRequested }) {
                AppDependencies.requireUserSession()
                    .load(ImageUrls.resize(readingGroup.imageUrlOrDefault, view.findViewById<CircleImageView>(R.id.groupAvatar).width))
                    .into(view.findViewById<CircleImageView>(R.id.groupAvatar))
            } else {
                view.findViewById<CircleImageView>(R.id.groupAvatar).doOnNextLayout {
                    AppDependencies.requireUserSession()
                        .load(ImageUrls.resize(readingGroup.imageUrlOrDefault, view.findViewById<CircleImageView>(R.id.groupAvatar).width))
                        .into(view.findViewById<CircleImageView>(R.id.groupAvatar))
                }
            }

            // A group with null forms counts as 0; the count both picks the plural form and fills
            // its placeholder.
            val forms = readingGroup.forms?.size ?: 0
            view.findViewById<TextView>(R.id.formsText).text = view.resources
                .getQuantityString(R.plurals.formsCount, forms, forms)

            val members = props.membersCount ?: 0
            view.findViewById<TextView>(R.id.membersText).text = view.resources
                .getQuantityString(R.plurals.membersCount, members, members)

            // The listener captures this group's id, which is why resetViews clears it before
            // every bind.
            view.setOnClickListener {
                it.context.openGroup(readingGroup.id)
            }
        }

        /**
         * For each image, cancelRequest is called on the user session before the image is cleared
         * with resource 0, so the clearing comes after any request tied to that view is cancelled.
         */
        private fun resetViews(view: View) {
            view.findViewById<TextView>(R.id.groupName).text = ""
            AppDependencies.requireUserSession().cancelRequest(view.findViewById<ImageView>(R.id.backgroundImage))
            view.findViewById<ImageView>(R.id.backgroundImage).setImageResource(0)
            AppDependencies.requireUserSession().cancelRequest(view.findViewById<CircleImageView>(R.id.groupAvatar))
            view.findViewById<CircleImageView>(R.id.groupAvatar).setImageResource(0)
            view.findViewById<TextView>(R.id.formsText).text = ""
            view.findViewById<TextView>(R.id.membersText).text = ""
            view.setOnClickListener(null)
        }
    }
}
