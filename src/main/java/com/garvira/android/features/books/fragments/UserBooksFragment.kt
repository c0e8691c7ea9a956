/*
 * Shows a user's library screen: their reading-status shelves, the books they last read, their
 * custom shelves and reading-activity shelves, with a button that creates a new shelf. The
 * fragment reads the user id from its arguments, asks the store for the last-read and
 * last-modified shelves on every resume, and derives whether to show the create-shelf button from
 * app state. The nested controller maps the same state into its own props and rebuilds the list
 * from them. The fragment owns one controller for its whole life and attaches the controller's
 * adapter to each new RecyclerView when view state is restored.
 */
package com.garvira.android.features.books.fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.isVisible
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.RecyclerView
import com.garvira.android.components.BookStripCell
import com.garvira.android.components.EmptyDataSourcePlaceholder
import com.garvira.android.components.FormNavigation
import com.garvira.android.components.IdListSource
import com.garvira.android.components.NavCellComponent
import com.garvira.android.components.ResumeReadingWidget
import com.garvira.android.components.SectionMedium
import com.garvira.android.components.ShelfCell
import com.garvira.android.components.SpacerCell
import com.garvira.android.extensions.attachFabScrollBehavior
import com.garvira.android.extensions.filterNonNullValues
import com.garvira.android.extensions.getUserIdArgument
import com.garvira.android.extensions.openBookstoreTarget
import com.garvira.android.extensions.openUserShelf
import com.garvira.android.extensions.putUserIdArgument
import com.garvira.android.features.shelves.CreateShelfDialogFragment
import com.garvira.android.features.shelves.CustomUserShelvesDialogFragment
import com.garvira.android.flux.requests.ShelvesRequests
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.BookstoreTarget
import com.garvira.android.models.Shelf
import com.garvira.android.ui.UnpredictiveLinearLayoutManager
import com.garvira.android.ui.base.BaseConnectedEpoxyController
import com.garvira.android.ui.base.StoreFragment
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton
import java.util.Locale
import app.auth.AppConfig
import app.auth.PrivacyScope
import app.resources.ColorIds
import app.resources.DrawableIds
import app.resources.ResourceIds
import app.resources.StringIds
import app.resources.ViewIds

class UserBooksFragment : StoreFragment<UserBooksFragment.Props>() {
    /**
     * Only the create-shelf button depends on these props; the list content comes from the
     * controller's own props.
     */
    data class Props(val isCurrentUser: Boolean, val isOffline: Boolean)

    companion object {
        /**
         * This is the only shown way to supply the user id; without it requireUserId() throws when
         * the controller, a fetch or a state mapping first needs the id.
         */
        fun newInstance(userId: String): UserBooksFragment {
            val fragment = UserBooksFragment()

            val args = Bundle()
            args.putUserIdArgument(userId)
            fragment.arguments = args

            return fragment
        }
    }

    /**
     * Lazy, so the user id is read only on first use and one controller serves every view the
     * fragment creates. The see-all callback opens the full shelf list. A shelf picked there opens
     * only if the fragment still has a context; otherwise the pick is ignored.
     */
    private val controller by lazy {
        EpoxyController(this, requireUserId()).also { controller ->
            controller.onSeeAllShelvesClicked = {
                CustomUserShelvesDialogFragment
                    .newInstance(controller.userId, onShelfClicked = { shelfId ->
                        context?.let { context ->
                            context.openUserShelf(userId = controller.userId, shelfId = shelfId)
                        }
                    })
                    .show(parentFragmentManager, null)
            }
        }
    }

    private fun requireUserId(): String {
        // Throws if the arguments or the stored user id are missing, instead of returning a value.
        return arguments?.getUserIdArgument() ?: throw IllegalStateException()
    }

    override fun onCreateView(i: LayoutInflater, root: ViewGroup?, state: Bundle?): View {
        return i.inflate(ResourceIds.fragment_user_books, root, false)
    }

    override fun onViewCreated(rootView: View, savedState: Bundle?) {
        super.onViewCreated(rootView, savedState)

        rootView.findViewById<RecyclerView>(ViewIds.recycler_view).layoutManager =
            UnpredictiveLinearLayoutManager(rootView.context)

        val fabAddShelf = rootView.findViewById<ExtendedFloatingActionButton>(ViewIds.fab)

        // Links the button's scroll behaviour to the same list whose layout manager was set above.
        fabAddShelf.attachFabScrollBehavior(rootView.findViewById<RecyclerView>(ViewIds.recycler_view))
        rootView.findViewById<ExtendedFloatingActionButton>(ViewIds.fab).setOnClickListener {
            onAddShelfClicked(it)
        }
    }

    override fun onDestroyView() {
        // Detaches the fragment-lived controller's adapter from the view being destroyed;
        // onViewStateRestored attaches it to the next view.
        view?.findViewById<RecyclerView>(ViewIds.recycler_view)?.adapter = null
        super.onDestroyView()
    }

    /**
     * Runs on every resume, so both lists are requested again each time the screen returns to the
     * foreground.
     */
    override fun onResume() {
        super.onResume()

        // Asks for up to 10 last-read entries for this user.
        store.dispatch(
            ShelvesRequests.FetchSlugShelfFormsRequest.build(
                userId = requireUserId(), slug = Shelf.Slug.LAST_READ, limit = 10
            )
        )

        // The limit of 5 matches the five shelf ids the controller keeps from this list.
        store.dispatch(
            ShelvesRequests.FetchLastModifiedShelves(
                userId = requireUserId(), limit = 5
            )
        )
    }

    override fun onSaveInstanceState(userState: Bundle) {
        super.onSaveInstanceState(userState)
        // Lets the controller add its own state to the same bundle that onViewStateRestored later
        // gives back to it.
        controller.onSaveInstanceState(userState)
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        // The controller state is restored before its adapter is attached, so the list is rebuilt
        // from restored state. The bundle is null on a first creation.
        controller.onRestoreInstanceState(savedInstanceState)

        requireView().findViewById<RecyclerView>(ViewIds.recycler_view).adapter = controller.adapter
    }

    /**
     * The screen counts as the viewer's own library when the argument id equals the signed-in id.
     */
    override fun mapStateToProps(state: AppState): Props {
        return Props(
            isCurrentUser = requireUserId() == state.auth.id,
            isOffline = state.ui.isOffline
        )
    }

    private fun onAddShelfClicked(view: View) {
        CreateShelfDialogFragment.createInstance().show(parentFragmentManager, null)
    }

    override fun render(props: Props, oldProps: Props?) {
        // The button shows only for the viewer's own library while online. For example, online and
        // own library gives visible; offline and own library gives hidden.
        requireView().findViewById<ExtendedFloatingActionButton>(ViewIds.fab).isVisible =
            props.isCurrentUser && !props.isOffline
    }

    internal class EpoxyController(
        owner: LifecycleOwner,
        val userId: String,
    ) : BaseConnectedEpoxyController<EpoxyController.Props>(owner) {
        /**
         * Null values for the two shelf fields mean nothing is yet known for this user in state.
         */
        data class Props(
            val slugShelfCounts: Map<Shelf.Slug, Int>,
            val lastModifiedShelfIds: List<String>?,
            val hasMoreCustomShelves: Boolean?,
            val isCurrentUser: Boolean,
            val isOffline: Boolean,
        ) {
            companion object {
                /**
                 * Slug counts keep only slugs whose total count is known: a value of READ to 3 and
                 * READING to null gives a map of READ to 3. An unknown user gives an empty map.
                 * Only the first five last-modified ids are kept, and the flag comes from that
                 * list's total count checked with hasMoreThan(5).
                 */
                fun create(state: AppState, userId: String) = Props(
                    slugShelfCounts = state.shelves.slugUserShelves[userId]?.mapValues { (_, v) ->
                        v.totalCount?.value
                    }?.filterNonNullValues() ?: mapOf(),
                    lastModifiedShelfIds = state.shelves.lastModifiedShelves[userId]?.items?.take(5),
                    hasMoreCustomShelves = state.shelves.lastModifiedShelves[userId]?.totalCount?.hasMoreThan(
                        5
                    ),
                    isCurrentUser = userId == state.auth.id,
                    isOffline = state.ui.isOffline
                )
            }
        }

        /**
         * Set by the fragment; while it is null the see-all button has no effect.
         */
        var onSeeAllShelvesClicked: (() -> Unit)? = null

        override fun buildModels() {
            val props = this.props

            // Always the first model in both branches below.
            SpacerCell("__PositionAnchor__", heightDp = 1f)
                .addTo(this)

            // The trailing addTo after this when adds whatever the chosen branch evaluates to
            // last: the offline placeholder in the first branch and the footer spacer in the
            // second.
            when {
                // Offline mode applies only to the viewer's own library; another user's library
                // offline still takes the else branch.
                props.isOffline && props.isCurrentUser -> {
                    ResumeReadingWidget
                        .EpoxyModel(owner)
                        .addTo(this)

                    EmptyDataSourcePlaceholder
                        .PlaceholderModel(
                            EmptyDataSourcePlaceholder.PlaceholderData(
                                titleResId = StringIds.offline_title,
                                subtitleResId = StringIds.offline_subtitle,
                                imageResId = DrawableIds.offline_illustration
                            )
                        )
                }

                else -> {
                    // The empty placeholder shows only once counts are known (map not empty),
                    // every known count is zero and there are no last-modified shelves. For
                    // example, READ to 0 and READING to 0 with no shelf ids shows it, but an empty
                    // map does not.
                    if (props.slugShelfCounts.isNotEmpty() && props.slugShelfCounts.values.none { it >= 1 } &&
                        props.lastModifiedShelfIds.isNullOrEmpty()
                    ) {
                        EmptyDataSourcePlaceholder
                            .PlaceholderModel(
                                EmptyDataSourcePlaceholder.PlaceholderData(
                                    titleResId = StringIds.empty_shelves_title,
                                    subtitleResId = if (props.isCurrentUser) {
                                        StringIds.empty_shelves_subtitle_self
                                    } else {
                                        StringIds.empty_shelves_subtitle_other
                                    },
                                    imageResId = DrawableIds.empty_shelves_illustration
                                )
                            )
                            .addTo(this)
                    }

                    // The last-read strip is shown only in the viewer's own library and only when
                    // its count is at least 1, framed by 16dp spacers.
                    if (props.isCurrentUser) {
                        val lastReadCount = props.slugShelfCounts[Shelf.Slug.LAST_READ]

                        if (lastReadCount != null && lastReadCount >= 1) {
                            SpacerCell("LastReadHeaderSpacer", heightDp = 16f).addTo(this)
                            BookStripCell(
                                owner = owner,
                                navigation = FormNavigation(
                                    IdListSource.ShelfSlug(
                                        userId = userId,
                                        shelfSlug = Shelf.Slug.LAST_READ,
                                    )
                                )
                            ).addTo(this)
                            SpacerCell("LastReadFooterSpacer", heightDp = 16f).addTo(this)
                        }
                    }

                    if (props.isCurrentUser) {
                        // The all-books row appears only in the viewer's own library, with its
                        // count as the label.
                        val allCount = props.slugShelfCounts[Shelf.Slug.ALL]

                        if (allCount != null && allCount >= 1) {
                            NavCellComponent.NavCellModel(
                                NavCellComponent.NavCellData(
                                    titleResId = Shelf.Slug.ALL.titleResId,
                                    label = allCount.toString(),
                                    showSeparator = false
                                )
                            ).apply {
                                onClick = { context ->
                                    context.openUserShelf(userId = userId, slug = Shelf.Slug.ALL)
                                }
                            }.addTo(this)
                        }
                    }

                    // These three rows appear in this fixed order. A slug missing from the counts
                    // is skipped. A zero count shows only in the viewer's own library, so a
                    // visitor seeing READ to 0 gets no READ row.
                    arrayOf(
                        Shelf.Slug.WANTS_TO_READ, Shelf.Slug.READING, Shelf.Slug.READ
                    ).forEach { slug ->
                        props.slugShelfCounts[slug]?.also { count ->
                            if (count >= 1 || props.isCurrentUser) {
                                NavCellComponent.NavCellModel(
                                    NavCellComponent.NavCellData(
                                        titleResId = slug.titleResId,
                                        startIconResId = slug.libraryItemStatus?.iconResId ?: 0,
                                        label = count.toString(),
                                        showSeparator = false
                                    )
                                ).apply {
                                    onClick = { context ->
                                        context.openUserShelf(userId = userId, slug = slug)
                                    }
                                }.addTo(this)
                            }
                        }
                    }

                    // The school section needs both the viewer's own library and the education
                    // publisher type from AppConfig.
                    if (props.isCurrentUser && AppConfig.publisherType == PrivacyScope.EDUCATION) {
                        SpacerCell(
                            "SchoolShelfSectionSpacer",
                            heightDp = 8f,
                            marginTopDp = 8f,
                            marginBottomDp = 8f,
                            backgroundResId = ColorIds.section_spacer_background
                        ).addTo(this)

                        SectionMedium.SectionMediumModel(
                            SectionMedium.SectionMediumData(
                                titleResId = StringIds.school_section_title,
                            )
                        ).addTo(this)

                        val clirtCellModel = NavCellComponent.NavCellModel(
                            NavCellComponent.NavCellData(titleResId = StringIds.english_classics, showSeparator = false)
                        ).apply {
                            onClick = OpenClassicsStoreOne()
                        }
                        val biucCellModel = NavCellComponent.NavCellModel(
                            NavCellComponent.NavCellData(titleResId = StringIds.french_classics, showSeparator = false)
                        ).apply {
                            onClick = OpenClassicsStoreTwo()
                        }

                        // With a French default locale the French classics row comes first; any
                        // other language puts the English row first.
                        when (Locale.getDefault().language) {
                            "fr" -> {
                                biucCellModel.addTo(this)
                                clirtCellModel.addTo(this)
                            }

                            else -> {
                                clirtCellModel.addTo(this)
                                biucCellModel.addTo(this)
                            }
                        }

                        // The courses row has no count label and is shown whenever the school
                        // section is.
                        NavCellComponent.NavCellModel(
                            NavCellComponent.NavCellData(
                                titleResId = Shelf.Slug.COURSES_BOOKS.titleResId,
                                showSeparator = false
                            )
                        ).apply {
                            onClick = { context ->
                                context.openUserShelf(userId = userId, slug = Shelf.Slug.COURSES_BOOKS)
                            }
                        }.addTo(this)
                    }

                    // A null or empty id list skips the whole custom-shelves section, its spacer
                    // and its header included.
                    props.lastModifiedShelfIds?.takeIf { it.any() }
                        ?.also { shelfIds ->
                            SpacerCell(
                                "ShelvesSectionSpacer",
                                heightDp = 8f,
                                marginTopDp = 8f,
                                marginBottomDp = 8f,
                                backgroundResId = ColorIds.section_spacer_background
                            ).addTo(this)

                            SectionMedium.SectionMediumModel(
                                SectionMedium.SectionMediumData(
                                    titleResId = if (props.isCurrentUser) {
                                        StringIds.my_shelves
                                    } else {
                                        StringIds.user_shelves
                                    },
                                    moreButtonTitleResId = if (props.hasMoreCustomShelves == true) {
                                        StringIds.see_all
                                    } else {
                                        0
                                    }
                                ).apply {
                                    if (props.hasMoreCustomShelves == true) {
                                        onClick = {
                                            onSeeAllShelvesClicked?.invoke()
                                        }
                                    }
                                }
                            ).addTo(this)

                            // One cell per kept id, so at most five.
                            shelfIds.forEach { shelfId ->
                                ShelfCell.ShelfCellView(
                                    owner = owner,
                                    data = ShelfCell.Data(
                                        ShelfCell.Source.ShelfId(shelfId = shelfId),
                                        false
                                    )
                                ).addTo(this)
                            }
                        }

                    // Makes sure the reading-activity spacer and header are added once, just
                    // before the first row that shows; if no row shows, neither is added.
                    var firstSectionActivity = true

                    for (slug in Shelf.autoShelfSlugs) {
                        // The rule for showing each row is the same as for the three status rows
                        // above: the slug must be counted, and a zero count shows only in the
                        // viewer's own library.
                        props.slugShelfCounts[slug]?.also { count ->
                            if (count >= 1 || props.isCurrentUser) {
                                if (firstSectionActivity) {
                                    firstSectionActivity = false

                                    SpacerCell(
                                        "ReadingActivitySectionSpacer",
                                        heightDp = 8f,
                                        marginTopDp = 8f,
                                        marginBottomDp = 8f,
                                        backgroundResId = ColorIds.section_spacer_background
                                    )
                                        .addTo(this)

                                    SectionMedium.SectionMediumModel(
                                        SectionMedium.SectionMediumData(
                                            titleResId = StringIds.reading_activity
                                        )
                                    )
                                        .addTo(this)
                                }

                                NavCellComponent.NavCellModel(
                                    NavCellComponent.NavCellData(
                                        titleResId = slug.titleResId,
                                        label = count.toString(),
                                        showSeparator = false
                                    )
                                ).apply {
                                    onClick = { context ->
                                        context.openUserShelf(userId = userId, slug = slug)
                                    }
                                }.addTo(this)
                            }
                        }
                    }

                    // Added by the addTo that follows the when expression.
                    SpacerCell("FooterSpacer", heightDp = 8f)
                }
            }
                .addTo(this)
        }

        override fun mapStateToProps(state: AppState): Props {
            // The controller keys every lookup to the user id it was built with.
            return Props.create(state, userId)
        }

        /**
         * Opens the bookstore at a store slug read from string resources each time the row is
         * tapped.
         */
        private class OpenClassicsStoreOne : (Context) -> Unit {
            override fun invoke(context: Context) {
                val slug = context.getString(StringIds.english_classics_store_slug)
                context.openBookstoreTarget(BookstoreTarget.StoreSlug(slug))
            }
        }

        /**
         * Works like the class above, but reads the slug from the French classics resource.
         */
        private class OpenClassicsStoreTwo : (Context) -> Unit {
            override fun invoke(context: Context) {
                val slug = context.getString(StringIds.french_classics_store_slug)
                context.openBookstoreTarget(BookstoreTarget.StoreSlug(slug))
            }
        }
    }
}
