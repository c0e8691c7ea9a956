/*
 * Shows an author's profile: a header with name, slug, avatar, stats and reactions, and a tab bar
 * that switches one shared RecyclerView between books, about and activity controllers. The store
 * connection built in onViewCreated calls render with the current and previous Props for the
 * author id in the arguments, and onStart dispatches a fetch for that author. render rebuilds the
 * tabs only when the author appears or is missing, or when the bar is empty. setupTabs then opens
 * one tab through openTab. The controller field holds the open tab, and the fragment's lifecycle
 * callbacks are passed on to it.
 */
package com.garvira.android.features.author

import app.analytics.FormAnalytics
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.garvira.android.components.ReactionStrip
import com.garvira.android.extensions.authorIdArgument
import com.garvira.android.extensions.selectedTab
import com.garvira.android.extensions.setTabTypeArgument
import com.garvira.android.extensions.setToolbarBackNavigation
import com.garvira.android.extensions.tabTypeArgument
import com.garvira.android.features.author.controllers.AboutController
import com.garvira.android.features.author.controllers.BooksController
import com.garvira.android.features.feed.FeedTabController
import com.garvira.android.features.reactions.ReactionTarget
import com.garvira.android.flux.actions.AuthorActions
import com.garvira.android.flux.connect
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.Author
import com.garvira.android.models.FeedType
import com.garvira.android.ui.base.CoroutineFragment
import com.garvira.android.ui.base.LifecycleCallbacks
import com.garvira.android.ui.base.views.StatsView
import com.google.android.material.tabs.TabLayout
import de.hdodenhof.circleimageview.CircleImageView
import app.auth.AppDependencies
import images.ImageUrls
import app.resources.DrawableIds
import app.resources.LayoutIds
import app.resources.StringIds
import app.resources.ViewIds

class AuthorFragment : CoroutineFragment() {
    /**
     * Declaration order is the tab order, and an ordinal is used as a tab position, so reordering
     * entries changes which tab a tabTypeArgument opens.
     */
    enum class TabType(@param:StringRes @get:StringRes val titleRes: Int) {
        BOOKS(StringIds.authorTabBooks),
        ABOUT(StringIds.authorTabAbout),
        FEED(StringIds.authorTabActivity),
        ;

        /**
         * Fixed value sent with the "Show Author Tab" event, so it does not depend on the
         * localized tab title.
         */
        val label: String
            get() = when (this) {
                BOOKS -> "Books"
                ABOUT -> "About"
                FEED -> "Activity"
            }
    }

    /**
     * Controller of the open tab. It is null before the tabs are first built and after the view is
     * destroyed, and the forwarded lifecycle calls do nothing while it is null.
     */
    private var controller: LifecycleCallbacks? = null

    /**
     * Fails when the fragment has no author id argument. It is called again on each start, each
     * state selection and each tab opening.
     */
    private fun readAuthorId(): String =
        arguments?.authorIdArgument ?: throw IllegalStateException()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        return inflater.inflate(LayoutIds.fragmentAuthor, container, false)
    }

    override fun onDestroyView() {
        // Clearing the controller keeps later lifecycle forwards away from a controller that holds
        // the destroyed view's RecyclerView.
        view?.findViewById<ReactionStrip?>(ViewIds.reactionStrip)?.unbind()
        controller = null
        super.onDestroyView()
    }

    override fun onPause() {
        // The controller pauses before the fragment and resumes after it, so its calls nest inside
        // the fragment's own.
        controller?.onPause()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        controller?.onResume()
    }

    override fun onStart() {
        super.onStart()
        controller?.onStart()
        // The fetch runs on every start, so coming back to the screen reloads the author.
        store.dispatch(AuthorActions.Fetch(readAuthorId()))
    }

    override fun onStop() {
        controller?.onStop()
        super.onStop()
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?,
    ) {
        super.onViewCreated(view, savedInstanceState)
        val toolbar = requireView().findViewById<Toolbar>(ViewIds.toolbar)
        toolbar.setToolbarBackNavigation(this)

        // On the first render prevProps is null, so both the tab check and the image check treat
        // the author as new.
        store.connect(this, { state: AppState -> Props.create(state, readAuthorId()) }, this::render)
    }

    private fun render(
        props: Props,
        prevProps: Props?,
    ) {
        val author = props.author

        // Runs before the null check, so the tabs are also removed while no author is loaded. Once
        // the tabs are built for a loaded author, later updates keep them and the open controller.
        if (author == null || prevProps?.author == null ||
            requireView().findViewById<TabLayout>(ViewIds.tabs).tabCount == 0
        ) {
            // Example: the first render with a loaded author has prevProps null and builds the
            // tabs, and a later update with the same author finds tabs present and skips this.
            setupTabs(author)
        }

        if (author == null) {
            requireView().findViewById<Toolbar>(ViewIds.toolbar).title = ""
            requireView().findViewById<TextView>(ViewIds.authorName).text = ""
            requireView().findViewById<TextView>(ViewIds.authorSlug).text = ""
            // Cancelling first keeps a pending load from landing over the placeholder after it is
            // set.
            AppDependencies.imageLoader().cancelRequest(requireView().findViewById<CircleImageView>(ViewIds.authorAvatar))
            (requireView().findViewById(ViewIds.authorAvatar) as CircleImageView)
                .setImageResource(DrawableIds.avatarPlaceholder)

            return
        }

        requireView().findViewById<Toolbar>(ViewIds.toolbar).title = author.name
        requireView().findViewById<TextView>(ViewIds.authorName).text = author.name
        requireView().findViewById<TextView>(ViewIds.authorSlug).text =
            getString(StringIds.authorSlug, author.slug)

        // Comparing with the previous image avoids reloading the avatar on every unrelated state
        // change.
        if (author.image != prevProps?.author?.image) {
            AppDependencies.imageLoader().cancelRequest(requireView().findViewById<CircleImageView>(ViewIds.authorAvatar))

            if (author.image != null) {
                val imageView = requireView().findViewById<CircleImageView>(ViewIds.authorAvatar)

                // It loads right away only when the view has a measured size and no layout
                // pending. Before the first layout the width is 0, so the listener path is taken.
                if (imageView.width > 0 && imageView.height > 0 && !imageView.isLayoutRequested) {
                    AppDependencies.imageLoader().load(
                        ImageUrls.resize(author.image, imageView.width),
                    ).placeholder(DrawableIds.avatarPlaceholder)
                        .into(imageView)
                } else {
                    // The sized image URL needs the avatar's measured width, so wait for layout.
                    imageView.addOnLayoutChangeListener(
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
                                oldBottom: Int,
                            ) {
                                // Removed at once, so the image loads only once even if the avatar
                                // is laid out again.
                                v.removeOnLayoutChangeListener(this)

                                // The width is read again here because it is only known after this
                                // layout pass.
                                AppDependencies.imageLoader().load(
                                    ImageUrls.resize(
                                        author.image,
                                        requireView().findViewById<CircleImageView>(ViewIds.authorAvatar).width,
                                    ),
                                ).placeholder(DrawableIds.avatarPlaceholder)
                                    .into(requireView().findViewById<CircleImageView>(ViewIds.authorAvatar))
                            }
                        },
                    )
                }
            } else {
                (requireView().findViewById(ViewIds.authorAvatar) as CircleImageView)
                    .setImageResource(DrawableIds.avatarPlaceholder)
            }
        }

        // The counter gets null while no form total is stored for this author.
        requireView().findViewById<StatsView>(ViewIds.stats).setCounter(props.totalFormsCount)
        requireView().findViewById<ReactionStrip>(
            ViewIds.reactionStrip,
        ).bind(this, ReactionStrip.StripData(ReactionTarget.Author(author.id)))
    }

    private fun setupTabs(author: Author?) {
        // Read before the tabs are cleared. It is -1 when the bar has no tabs.
        val previousPosition = requireView()
            .findViewById<TabLayout>(ViewIds.tabs)
            .selectedTabPosition
        // Listeners are removed before tabs are removed and added, so the old listener cannot open
        // controllers during the rebuild.
        requireView().findViewById<TabLayout>(ViewIds.tabs).clearOnTabSelectedListeners()
        requireView().findViewById<TabLayout>(ViewIds.tabs).removeAllTabs()

        // With no author the bar is left empty and no tab is opened.
        if (author == null) {
            return
        }

        // When the tabs are rebuilt, keeping the current position preserves the user's
        // choice. It is -1 when there are no tabs yet.
        var initialPosition = previousPosition.takeIf { it >= 0 }
        if (initialPosition == null) {
            // Example: a tab argument of ABOUT gives position 1, and with no argument BOOKS gives
            // 0.
            initialPosition = arguments?.tabTypeArgument?.ordinal ?: TabType.BOOKS.ordinal
        }

        // The argument is used only once. A later rebuild from an empty bar falls back to BOOKS.
        arguments?.setTabTypeArgument(null)

        // The tab at initialPosition is added already selected, so exactly one tab is selected
        // when the loop ends.
        TabType.values().forEachIndexed { i, it ->
            requireView().findViewById<TabLayout>(ViewIds.tabs).addTab(
                requireView()
                    .findViewById<TabLayout>(ViewIds.tabs)
                    .newTab()
                    .apply {
                        text = getString(it.titleRes)
                        tag = it
                    },
                i == initialPosition,
            )
        }

        val selectedTabType = requireView()
            .findViewById<TabLayout>(ViewIds.tabs)
            .selectedTab()?.tag as TabType
        // The selection listener is not attached yet, so the first tab is opened here directly,
        // and adding the selected tab above does not open it a second time.
        openTab(selectedTabType)

        requireView().findViewById<TabLayout>(ViewIds.tabs).addOnTabSelectedListener(
            object : TabLayout.OnTabSelectedListener {
                override fun onTabSelected(tab: TabLayout.Tab) {
                    val tabType = tab.tag as TabType

                    // The author here is the one captured when these tabs were built.
                    eventReporter.trackNamedEvent(
                        "Show Author Tab",
                        mapOf("tab" to tabType.label) + FormAnalytics.authorProperties(author),
                    )

                    openTab(tabType)
                }

                override fun onTabUnselected(tab: TabLayout.Tab) {
                }

                override fun onTabReselected(tab: TabLayout.Tab) {
                    // Reselecting a tab scrolls the shared list back to the top instead of opening
                    // the tab again.
                    requireView().findViewById<RecyclerView>(ViewIds.recyclerView).scrollToPosition(0)
                }
            },
        )
    }

    private fun openTab(tabType: TabType) {
        // The old controller is paused only when the fragment is resumed, and the new one is
        // resumed only then, so each controller's start and resume calls stay paired with stop and
        // pause.
        if (isResumed) controller?.onPause()
        controller?.onStop()
        controller = null
        // The layout manager and adapter are cleared so the new controller sets up the shared
        // RecyclerView from an empty state.
        requireView().findViewById<RecyclerView>(ViewIds.recyclerView).layoutManager = null
        requireView().findViewById<RecyclerView>(ViewIds.recyclerView).adapter = null
        controller =
            when (tabType) {
                TabType.BOOKS -> BooksController(viewLifecycleOwner, readAuthorId(), requireView().findViewById<RecyclerView>(ViewIds.recyclerView))
                TabType.ABOUT -> AboutController(readAuthorId(), requireView().findViewById<RecyclerView>(ViewIds.recyclerView))
                TabType.FEED -> FeedTabController(FeedType.Author(readAuthorId()), viewLifecycleOwner, requireView().findViewById<RecyclerView>(ViewIds.recyclerView))
            }
        controller?.onStart()
        if (isResumed) controller?.onResume()
    }

    /**
     * Data class equality lets the store connection compare snapshots, and render compares authors
     * with prevProps.
     */
    private data class Props(
        val author: Author?,
        val totalFormsCount: Int?,
    ) {
        companion object {
            fun create(
                state: AppState,
                authorId: String,
            ): Props {
                // Null until a fetch has stored this author in the state.
                val author = state.authors.authors.get(authorId)
                // Null when no forms entry or total is stored for this author.
                val totalFormsCount = state.authors.authorForms
                    .get(authorId)
                    ?.totalCount
                    ?.value
                return Props(
                    author = author,
                    totalFormsCount = totalFormsCount,
                )
            }
        }
    }
}
