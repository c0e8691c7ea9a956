/*
 * Renders one leaderboard row. The rank, medal icon and score come from the fixed row data given
 * at construction. The name and avatar come from user props mapped from app state on each render.
 * Tapping the row opens that user's profile.
 */
package com.garvira.android.components

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.widget.TextViewCompat
import androidx.lifecycle.LifecycleOwner
import app.auth.AppDependencies
import app.resources.DrawableIds
import app.resources.ResourceIds
import app.resources.StyleIds
import app.resources.ViewIds
import images.ImageUrls
import com.garvira.android.flux.states.AppState
import com.garvira.android.extensions.openUser
import com.garvira.android.ui.base.StoreEpoxyModel
import de.hdodenhof.circleimageview.CircleImageView

class LeaderboardRowCell(lifecycleOwner: LifecycleOwner, private val rowData: RankedUserScore) : StoreEpoxyModel<UserProps>(lifecycleOwner, ResourceIds.base_leaderboard_row_layout) {

  fun getData() = rowData

  override fun mapStateToProps(state: AppState): UserProps {
    return UserProps.fromState(state, rowData)
  }

  override fun render(props: UserProps, oldProps: UserProps?, view: View) {
    view.findViewById<TextView>(ViewIds.rank).text = rowData.rank.toString()


    // Ranks 1 to 3 get the header style here and a medal icon below. Rank 0, negative ranks and
    // ranks above 3 get the subtext style and the star icon.
    TextViewCompat.setTextAppearance(view.findViewById(ViewIds.rank), if (rowData.rank in 1..3) StyleIds.guide_pencilTestOutlineHeaderMono else StyleIds.guide_pencilTestSubtext)
    //update icon id depending on the rank
    val imageRes = when (rowData.rank) {
      1 -> DrawableIds.icon_first_place
      2 -> DrawableIds.icon_second_place
      3 -> DrawableIds.icon_third_place
      else -> DrawableIds.icon_smallRank_starry
    }

    view.findViewById<ImageView>(ViewIds.rankIcon).setImageResource(imageRes)

    view.findViewById<TextView>(ViewIds.leaderboardSummaryName).text = props.user?.name?.toString()

    val avatarView = view.findViewById<CircleImageView>(ViewIds.leaderboardSummaryImage)
    // The pending load is cancelled and the image cleared first, so a reused view never shows the
    // previous row's avatar or receives its late image. With no user image the avatar stays empty.
    AppDependencies.requireUserSession().cancelRequest(avatarView)
    avatarView.setImageDrawable(null)
    props.user?.image?.let { AppDependencies.requireUserSession().load(ImageUrls.resize(it, 24)).into(avatarView) }

    view.findViewById<TextView>(ViewIds.score).text = rowData.score

    view.setOnClickListener(this::openLink)
  }

  private fun openLink(view: View) {
    val context = view.context
    context.openUser(rowData.userId)
  }
}
