/*
 * Lists recent search queries as a paged list with a header chosen from app state. mapStateToProps
 * turns state into Props, and addHeaderModels reads them to show either an empty placeholder or a
 * titled section with a clear button. buildDataSourceFactory supplies the query strings, and
 * buildItemModel turns each one into a cell. Taps go out through two nullable callbacks, which the
 * owner has to set.
 */
package com.garvira.android.features.search

import androidx.lifecycle.LifecycleOwner
import com.airbnb.epoxy.EpoxyModel
import com.garvira.android.components.CellView
import com.garvira.android.components.EmptyDataSourcePlaceholder
import com.garvira.android.components.SectionMedium
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.AccountType
import com.garvira.android.ui.base.BaseConnectedPagedEpoxyController
import com.garvira.android.ui.base.PagedDataSourceFactory
import com.garvira.android.ui.base.PagedListings
import app.resources.DrawableIds
import app.resources.StringIds

class RecentSearchesEpoxyController(
    owner: LifecycleOwner) :
    BaseConnectedPagedEpoxyController<RecentSearchesEpoxyController.Props, String>(owner) {

    data class Props(
        val recentQueries: List<String>,
        val userAccountType: AccountType?
    ) {
        companion object {
            /**
             * When currentUser is null, userAccountType is null too, and the header falls back to
             * the general empty message.
             */
            fun fromState(state: AppState): Props {
                return Props(
                    recentQueries = state.search.recentQueries,
                    userAccountType = state.currentUser?.accountType
                )
            }
        }
    }

    override fun mapStateToProps(state: AppState): Props {
        return Props.fromState(state)
    }

    var clearButtonPressed: (() -> Unit)? = null

    override fun addHeaderModels(itemCount: Int) {
        super.addHeaderModels(itemCount)
        // The header follows props.recentQueries: an empty list gets the placeholder, and any
        // other list gets the section with its clear button.
        if (props.recentQueries.none()) {
            EmptyDataSourcePlaceholder.PlaceholderModel(
                EmptyDataSourcePlaceholder.PlaceholderData(
                    titleResId = StringIds.recentSearchesEmptyTitle,
                    subtitleResId = when (props.userAccountType) {
                        // Only STUDENT gets its own subtitle. Null and every other account type
                        // get the general message.
                        AccountType.STUDENT -> StringIds.recentSearchesEmptyStudentMessage
                        else -> StringIds.recentSearchesEmptyMessage
                    },
                    imageResId = DrawableIds.recentSearchesEmptyImage
                )
            )
                .addTo(this)
        } else {
            SectionMedium.SectionMediumModel(
                SectionMedium.SectionMediumData(
                    titleResId = StringIds.recentSearchesTitle,
                    moreButtonTitleResId = StringIds.recentSearchesClear
                ).apply {
                    // clearButtonPressed is read at tap time, so a callback set after the models
                    // are built still runs; if it is unset, the tap does nothing.
                    onClick = { clearButtonPressed?.invoke() }
                }
            )
                .addTo(this)
        }
    }

    override fun buildDataSourceFactory(): PagedDataSourceFactory<String> {
        return PagedListings.recentQueries(owner)
    }

    var onQuerySelected: ((String) -> Unit)? = null

    override fun buildItemModel(currentPosition: Int, item: String?): EpoxyModel<*> {
        // A null item throws IllegalArgumentException. After this check, item is smart-cast to
        // String for the title and the click lambda.
        require(item != null)
        return CellView.DefaultCell(
            CellView.CellData(
                title = item
            ).apply {
                // Each cell's lambda keeps its own query string, so tapping the third row, for
                // example, passes the third query to onQuerySelected.
                onClickAction = {
                    onQuerySelected?.invoke(item)
                }
            })
    }
}
