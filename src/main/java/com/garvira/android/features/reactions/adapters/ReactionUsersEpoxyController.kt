/*
 * Builds the rows of the reacting-users list from Props. It shows loading rows while reactions are
 * null, an empty-state placeholder when the list is empty, and one crossline row per reaction
 * otherwise. Assigning props schedules a rebuild. The owner is passed to each crossline row, and
 * the optional target lets the placeholder button open the reactions picker.
 */
package com.garvira.android.features.reactions.adapters

import android.content.Context
import androidx.lifecycle.LifecycleOwner
import app.auth.AppComponent
import app.auth.RichTextSpanProvider
import app.formatting.getRichText
import com.garvira.android.R
import com.garvira.android.components.EmptyDataSourcePlaceholder
import com.garvira.android.components.LoadingCell
import com.garvira.android.components.SpacerCell
import com.garvira.android.extensions.openReactions
import com.garvira.android.features.reactions.ReactionTarget
import com.garvira.android.features.reactions.viewHolders.ReactionCrosslineEpoxyModel
import com.garvira.android.flux.actions.AuthActions
import com.garvira.android.models.AccountType
import com.garvira.android.models.Reaction
import com.garvira.android.models.User
import com.garvira.android.ui.base.BaseEpoxyController

class ReactionUsersEpoxyController(val owner: LifecycleOwner,
                                   val context: Context?,
                                   val target: ReactionTarget? = null): BaseEpoxyController(), AppComponent {

    data class Props(val reactions: List<Reaction>? = null,
                     val currentUser: User? = null)

    /**
     * Only assigning a new Props triggers a rebuild. The default Props has null reactions, so a
     * fresh controller builds the loading state.
     */
    var props = Props()
        set(value) {
            field = value
            requestModelBuild()
        }

    override fun buildModels() {
        // The size is null only when reactions itself is null, so null means not loaded yet, while
        // an empty list falls through to the placeholder branch.
        if (props.reactions?.size == null) {
            // loading
            SpacerCell("LoadSpacer", heightDp = 8f).addTo(this)
            LoadingCell("LoadIndicator").addTo(this)
            SpacerCell("FooterSpacer", heightDp = 16f).addTo(this)
        } else if ((props.reactions?.size ?: 0) == 0) {
            EmptyDataSourcePlaceholder.PlaceholderModel(EmptyDataSourcePlaceholder.PlaceholderData(
                    titleResId = R.string.garvira_learn_studentSection_header,
                    imageResId = R.drawable.teach_illustration,
                    subtitle = if (props.currentUser?.accountType == AccountType.STUDENT) {
                        context?.let { it.getRichText(R.string.reactions_usersEmptyStudent_subtitle, RichTextSpanProvider(it)) }
                    } else {
                        context?.let { it.getRichText(R.string.reactions_usersEmpty_subtitle, RichTextSpanProvider(it)) }
                    },
                    button1 = EmptyDataSourcePlaceholder.ButtonData(R.string.cta_learn).apply {
                        // This reads props when tapped, not when built. A signed-out user is sent
                        // to login, a signed-in user opens the picker only if a target was given,
                        // and otherwise the tap does nothing.
                        action = {
                            if (props.currentUser == null) {
                                store.dispatch(AuthActions.RequestLogin(null))
                            } else if (target != null){
                                it.openReactions(target)
                            }
                        }
                    })).addTo(this)
        } else {
            // Rows follow the list order, and each one carries its reaction's character and user
            // ids.
            props.reactions?.forEach { reaction ->
                ReactionCrosslineEpoxyModel(owner, ReactionCrosslineEpoxyModel.Data(
                        reaction = reaction.character,
                        userIds = reaction.users)).addTo(this)
            }
        }
    }
}
