/*
 * Builds the paged list of forms on one shelf, where the shelf is addressed either by shelf id or
 * by a user id and slug. Props reduce app state to one tri-state flag. Null means the count is not
 * in state yet and shows a loading cell; false shows an empty placeholder chosen by slug and
 * viewer; true adds nothing to the header. The paging base class loads form ids from the data
 * source that matches the source variant, and each id becomes a grid miniature or a list row
 * depending on mode. Header, footer and anchor cells span the full row so they never share a grid
 * row with books.
 */
package com.garvira.android.features.shelves

import android.content.Context
import androidx.lifecycle.LifecycleOwner
import app.auth.RichTextSpanProvider
import app.formatting.getRichText
import app.resources.ColorIds
import app.resources.DimenIds
import app.resources.DrawableIds
import app.resources.ResourceIds
import app.resources.StringIds
import com.airbnb.epoxy.EpoxyModel
import com.airbnb.epoxy.EpoxyModelGroup
import com.garvira.android.components.BookCellItem
import com.garvira.android.components.BookMiniatureCells
import com.garvira.android.components.EmptyDataSourcePlaceholder
import com.garvira.android.components.LoadingCell
import com.garvira.android.components.RemoveFormData
import com.garvira.android.components.SpacerCell
import com.garvira.android.extensions.getAppContext
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.AccountType
import com.garvira.android.models.Form
import com.garvira.android.models.Shelf
import com.garvira.android.ui.base.BaseConnectedPagedEpoxyController
import com.garvira.android.ui.base.PagedDataSourceFactory
import com.garvira.android.ui.base.PagedListings

class ShelfFormsEpoxyController(
    owner: LifecycleOwner,
    private val context: Context?,
    private val source: ShelfSource,
    private val canModify: Boolean,
    private val itemWidth: Int,
    private val itemHeight: Int,
    private val isCurrentUser: Boolean,
    private val accountType: AccountType?,
    private val onRemoveFormClick: ((Form) -> Unit)?
) : BaseConnectedPagedEpoxyController<ShelfFormsEpoxyController.Props, String>(owner) {

    /**
     * Each variant knows both where its forms are paged from and how to read its item count from
     * state.
     */
    sealed class ShelfSource {
        abstract fun hasItems(state: AppState): Boolean?

        data class ShelfId(val shelfId: String) : ShelfSource() {
            // Returns null when the shelf has no count entry yet; otherwise it is true for a count
            // of 1 or more.
            override fun hasItems(state: AppState): Boolean? =
                state.shelves.formIdsInShelf[shelfId]?.totalCount?.let { it.value >= 1 }
        }

        data class Slug(
            val userId: String,
            val slug: Shelf.Slug
        ) : ShelfSource() {
            override fun hasItems(state: AppState): Boolean? =
                state.shelves.slugUserShelves[userId]?.get(slug)?.totalCount?.hasAny
        }
    }

    data class Props(
        val hasItems: Boolean?
    ) {
        companion object {
            fun create(state: AppState, source: ShelfSource): Props = Props(source.hasItems(state))
        }
    }

    enum class ViewMode { Grid, List; }

    /**
     * The setter ignores assignments equal to the current mode, so no rebuild happens for them.
     */
    var mode: ViewMode = ViewMode.Grid
        set(value) {
            // force rebuild when view mode changes
            if (field != value) {
                field = value
                requestForcedModelBuild()
            }
        }

    override fun mapStateToProps(state: AppState): Props = Props.create(state, source)

    override fun addFooterModels(position: Int) {
        // The spacer is added before the base class's footer models, so it sits above them.
        SpacerCell(
            key = "FooterSeparator",
            heightPx = getAppContext().resources.getDimensionPixelSize(DimenIds.shelfFooterSpacing)
        ).apply {
            // Returning totalSpanCount makes the cell take the whole row in a grid layout.
            spanSizeOverride { totalSpanCount, _, _ -> totalSpanCount }
        }.addTo(this)
        super.addFooterModels(position)
    }

    override fun addHeaderModels(position: Int) {
        super.addHeaderModels(position)
        // The header is chosen from three states: null shows loading, false shows an empty
        // placeholder, and true adds nothing.
        when (props.hasItems) {
            null -> {
                LoadingCell("LoadingIndicator").apply {
                    spanSizeOverride { totalSpanCount, _, _ -> totalSpanCount }
                }
            }

            // Only the UPLOADED slug gets its own placeholder; shelves addressed by id always take
            // the else branch.
            false -> when ((source as? ShelfSource.Slug)?.slug) {
                Shelf.Slug.UPLOADED -> EmptyDataSourcePlaceholder.PlaceholderModel(
                    data = EmptyDataSourcePlaceholder.PlaceholderData(
                        titleResId = StringIds.emptyUploadedShelfTitle,
                        subtitle = context?.run {
                            // With a null context the subtitle is null.
                            getRichText(StringIds.emptyUploadedShelfDescription, RichTextSpanProvider(this))
                        },
                        imageResId = DrawableIds.emptyUploadsIllustration
                    )
                ).apply {
                    spanSizeOverride { totalSpanCount, _, _ -> totalSpanCount }
                }

                else -> EmptyDataSourcePlaceholder.PlaceholderModel(
                    data = EmptyDataSourcePlaceholder.PlaceholderData(
                        titleResId = when {
                            // The student case must come before the general own-shelf case,
                            // because a student owner who can modify also matches that case.
                            isCurrentUser && canModify && accountType == AccountType.STUDENT -> StringIds.emptyShelfStudentTitle
                            isCurrentUser && canModify -> StringIds.emptyOwnShelfTitle
                            else -> StringIds.emptyShelfTitle
                        },
                        subtitleResId = when {
                            isCurrentUser && canModify && accountType == AccountType.STUDENT -> StringIds.emptyShelfStudentDescription
                            isCurrentUser && canModify -> StringIds.emptyOwnShelfDescription
                            // For example, the current user with canModify false gets
                            // emptyShelfTitle as the title but emptyOwnShelfReadOnlyDescription as
                            // the subtitle.
                            isCurrentUser -> StringIds.emptyOwnShelfReadOnlyDescription
                            else -> StringIds.emptyShelfDescription
                        },
                        imageResId = DrawableIds.emptyShelfIllustration
                    )
                ).apply {
                    spanSizeOverride { totalSpanCount, _, _ -> totalSpanCount }
                }
            }

            else -> null
        }?.addTo(this)
    }

    /**
     * The when is exhaustive over the sealed class, so adding a variant requires a branch here.
     */
    override fun buildDataSourceFactory(): PagedDataSourceFactory<String> = when (source) {
        is ShelfSource.ShelfId -> PagedListings.shelfForms(owner, source.shelfId)
        is ShelfSource.Slug -> PagedListings.userSlugShelfForms(
            owner, source.userId, source.slug
        )
    }

    override fun buildItemModel(currentPosition: Int, item: String?): EpoxyModel<*> {
        // Paging may pass null for an item that is not loaded yet; this controller throws
        // IllegalArgumentException instead of drawing a placeholder.
        require(item != null)
        // The id depends only on the form id, so the same form keeps the same id in grid and list
        // mode.
        return buildItemModel(mode, item)
            .id("Book", item)
    }

    /**
     * The base anchor model, when one exists, is widened to the full row like the other non-book
     * cells.
     */
    override fun buildPositionAnchorModel(): EpoxyModel<*>? = super.buildPositionAnchorModel()?.apply {
        spanSizeOverride { totalSpanCount, _, _ -> totalSpanCount }
    }

    private fun buildItemModel(mode: ViewMode, formId: String): EpoxyModel<*> =
        when (mode) {
            // Grid cells use the fixed itemWidth and itemHeight that the caller passed in.
            ViewMode.Grid -> BookMiniatureCells.BookMiniatureCell(
                owner,
                BookMiniatureCells.BookMiniatureData(
                    formId = formId,
                    viewWidth = itemWidth,
                    viewHeight = itemHeight,
                    showSource = true,
                )
            )

            ViewMode.List -> {
                // A list row groups the book cell with a 1 dp separator below it in the
                // shelfFormListItem layout. The remove callback is passed through unchanged and
                // may be null.
                EpoxyModelGroup(
                    ResourceIds.shelfFormListItem,
                    BookCellItem(
                        owner = owner,
                        source = RemoveFormData(
                            formId = formId, onRemoveFormClick = onRemoveFormClick
                        )
                    ).apply { spanSizeOverride { totalSpanCount, _, _ -> totalSpanCount } },
                    SpacerCell(
                        key = "Separator", heightDp = 1f, backgroundResId = ColorIds.separator,
                    ),
                )
            }
        }
}
