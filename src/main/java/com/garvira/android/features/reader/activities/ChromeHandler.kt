/*
 * Shows and hides the reader's top chrome and keeps its toolbar menu in step with the app state.
 * Every state change goes through onStateChanged. When the chrome visibility flag changes, it
 * switches the system UI flags and slides the chrome view in or out. Every call also recomputes
 * each menu item's visibility, its enabled state and the pill icon. onStart schedules an automatic
 * hide after a delay, and onStop or any hide cancels it, while the last pill icon model is kept to
 * skip repeated loads.
 */
package com.garvira.android.features.reader.activities

import android.view.MenuItem
import android.view.View
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import androidx.appcompat.content.res.AppCompatResources
import androidx.constraintlayout.widget.ConstraintLayout
import app.auth.AppConfig
import app.auth.AppDependencies
import com.garvira.android.R
import com.garvira.android.features.reader.views.BottomBar
import com.garvira.android.flux.actions.ReaderActions
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.Segmentation
import com.garvira.android.ui.ThemableToolbar
import images.ImageUrls
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class ChromeHandler(private val activity: ReaderActivity) : ReaderActivity.ReaderActivityStateListener {

    /**
     * One target is reused for every icon load, so cancelRequest on it drops any earlier pending
     * load before a new one starts.
     */
    private val iconCallback: ToolbarIconCallback = ToolbarIconCallback(activity)
    /**
     * Delay in milliseconds before the automatic hide; 3000 means the chrome hides 3 seconds after
     * onStart.
     */
    private val hideDelayMillis = 3000L
    private var hideJob: Job? = null
    /**
     * Last icon model applied to the pill item; updateMenuIcon does nothing when the new one
     * compares equal to it.
     */
    private var lastState: ReadingContextChrome? = null

    override fun onStart() {
        super.onStart()
        // Hides the chrome automatically once the delay has passed
        hideJob = activity.launch {
            delay(hideDelayMillis)
            // The hide is dispatched as a store action, so it is expressed as a state change
            // rather than a direct view change.
            activity.store.dispatch(ReaderActions.HideChrome())
        }
    }

    override fun onStop() {
        // Cancelled before super so that a pending hide cannot dispatch after the activity stops.
        cancelHide()
        super.onStop()
    }

    /**
     * With no job pending, this only sets the field to null again.
     */
    fun cancelHide() {
        hideJob?.cancel()
        hideJob = null
    }

    /**
     * Replays the current state with no previous state, so visibility is always reapplied and the
     * menu is recomputed; it does nothing when currentState is null.
     */
    fun refreshChrome() {
        val state = activity.currentState ?: return
        onStateChanged(state, null)
    }

    override fun onStateChanged(state: AppState, previous: AppState?) {
        // A null previous, as from refreshChrome, or a null previous.reader always counts as a
        // change; going from visible true to false runs the hide path, while true to true skips
        // it.
        val isVisibilityChanged = previous == null ||
            previous.reader?.isChromeVisible != state.reader.isChromeVisible

        if (isVisibilityChanged) {
            applyChromeVisibility(state.reader.isChromeVisible)
        }

        // Runs on every change even when visibility is unchanged, because search, the back stack
        // and the reading context also shape the menu.
        updateMenuItems(state)
    }

    private fun applyChromeVisibility(isVisible: Boolean) {
        if (!isVisible) {
            // Hiding by any route also drops the pending automatic hide.
            cancelHide()
        }

        // The layout flags stay set in both branches, so content remains laid out as if the bars
        // were hidden and does not shift when they toggle.
        val uiOptions = activity.window.decorView.systemUiVisibility or
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN

        activity.window.decorView.systemUiVisibility = if (isVisible) {
            // When visible, this clears the immersive, hide-navigation and fullscreen bits and
            // keeps the layout bits and any other existing bits.
            uiOptions and (
                View.SYSTEM_UI_FLAG_IMMERSIVE or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN
                ).inv()
        } else {
            // When hidden, this sets those three bits so the system bars go away together with the
            // chrome.
            uiOptions or
                View.SYSTEM_UI_FLAG_IMMERSIVE or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_FULLSCREEN
        }

        if (isVisible) showChrome() else hideChrome()
    }

    private fun updateMenuItems(state: AppState) {
        val segmentation: Segmentation? =
            state.segmentations.objects[state.reader.segmentationId]
        // This gate needs both a form id and a segmentation stored under the reader's
        // segmentationId; it controls the enabled state of the items and of the bottom bar.
        val segmentationEnabled = state.reader.formId != null &&
            segmentation != null

        val currentStackPosition = state.reader.navigationStack.currentPosition
        // Null when there is no current stack position, no sentence id or no framer.
        val assetId: String? =
            currentStackPosition?.sentenceId?.let { sentenceId ->
                activity.framer?.segmentation?.assetForSentence(sentenceId)
            }

        // A mode of "pre-paginated" for the current asset hides the search item.
        val layoutMode = segmentation?.resources?.get(assetId)?.layout?.mode

        // For example, with search opened, search, previous, pill, back and the default items are
        // hidden, while open and help stay visible.
        activity.menuItems.forEach { menuItem ->
            menuItem.isVisible = when (menuItem.itemId) {
                R.id.toolbar_action_search -> !state.reader.search.isOpened &&
                    layoutMode != "pre-paginated"
                R.id.toolbar_action_open,
                R.id.toolbar_action_help -> true
                R.id.action_previous,
                R.id.action_pill -> !state.reader.search.isOpened
                // Follow-link and back depend on back stack emptiness in opposite ways, so at most
                // one of them is shown.
                R.id.action_follow_link -> activity.backStack.isEmpty() &&
                    !state.reader.search.isOpened
                R.id.action_back -> activity.backStack.isNotEmpty() &&
                    !state.reader.search.isOpened
                R.id.action_education -> AppConfig.isEducationPreRelease &&
                    !state.reader.search.isOpened
                // These two are ANDed with their current visibility, so this code can hide them
                // but never shows them again.
                R.id.action_view_book, R.id.action_view_deck ->
                    menuItem.isVisible && !state.reader.search.isOpened

                else -> !state.reader.search.isOpened
            }

            // Search is enabled whenever segmentation is; every other item is also disabled while
            // the settings panel is visible.
            menuItem.isEnabled = if (menuItem.itemId == R.id.toolbar_action_search) {
                segmentationEnabled
            } else {
                segmentationEnabled && !state.reader.isSettingsPanelVisible
            }

            if (menuItem.itemId == R.id.action_pill) {
                updateMenuIcon(menuItem, state)
            }
        }

        // The bottom bar follows the same segmentation gate.
        activity.findViewById<BottomBar>(R.id.bottom_bar).isEnabled = segmentationEnabled
    }

    private fun updateMenuIcon(menuItem: MenuItem, state: AppState) {
        val imageSize = activity.resources.getDimensionPixelSize(R.dimen.toolbar_icon_size)
        // A null reading context gives a null chrome, which clears the icon below.
        val chrome = state.reader.readingContext?.let { toReadingContextChrome(it, state) }

        // Compared with != against the cached value, so the equality of ReadingContextChrome
        // decides whether any work is done.
        if (chrome != lastState) {
            lastState = chrome

            when (chrome) {
                is ReadingContextChrome.Icon -> {
                    // Fixed-drawable cases still cancel a pending image load, so a late bitmap
                    // cannot replace the drawable, and they reapply the toolbar theme.
                    AppDependencies.imageLoader().cancelRequest(iconCallback)
                    menuItem.icon = AppCompatResources.getDrawable(activity, R.drawable.ic_close)
                    (activity.findViewById<ThemableToolbar>(R.id.toolbar))
                        .applyTheme(state.reader.settings.theme)
                }
                is ReadingContextChrome.Resource -> {
                    AppDependencies.imageLoader().cancelRequest(iconCallback)
                    menuItem.icon = AppCompatResources.getDrawable(activity, chrome.resId)
                    (activity.findViewById<ThemableToolbar>(R.id.toolbar))
                        .applyTheme(state.reader.settings.theme)
                }
                is ReadingContextChrome.Person -> {
                    AppDependencies.imageLoader().cancelRequest(iconCallback)
                    // Remote images are resized to the toolbar icon dimension; the placeholder
                    // arrives through onPrepareLoad and the bitmap through onBitmapLoaded on the
                    // shared target.
                    AppDependencies.imageLoader()
                        .load(ImageUrls.resize(chrome.person.imageUrlOrDefault, imageSize))
                        .placeholder(R.drawable.ic_placeholder_circle)
                        .into(iconCallback)
                }

                is ReadingContextChrome.Group -> {
                    AppDependencies.imageLoader().cancelRequest(iconCallback)
                    AppDependencies.imageLoader()
                        .load(ImageUrls.resize(chrome.group.imageUrlOrDefault, imageSize))
                        .placeholder(R.drawable.ic_placeholder_circle)
                        .into(iconCallback)
                }

                is ReadingContextChrome.Community -> {
                    AppDependencies.imageLoader().cancelRequest(iconCallback)
                    AppDependencies.imageLoader()
                        .load(ImageUrls.resize(chrome.community.imageUrlOrDefault, imageSize))
                        .placeholder(R.drawable.ic_placeholder_circle)
                        .into(iconCallback)
                }
                null -> {
                    AppDependencies.imageLoader().cancelRequest(iconCallback)
                    menuItem.icon = null
                }
            }
        }
    }

    private fun showChrome() {
        // Already visible: the slide continues from the current position, so it does not restart.
        // Otherwise the slide starts one chrome height above its place. It ends at 0.
        if (activity.findViewById<ConstraintLayout>(R.id.chrome).visibility != View.VISIBLE) {
            activity.findViewById<ConstraintLayout>(R.id.chrome).translationY = hiddenTranslationY
        }

        val animator = activity.findViewById<ConstraintLayout>(R.id.chrome).animate()
        // Cancelling stops a running hide, and its end action does not run, so the chrome is not
        // made invisible right after showing.
        animator?.cancel()
        activity.findViewById<ConstraintLayout>(R.id.chrome)
            .animate()
            .setDuration(activity.resources.getInteger(R.integer.shortAnimation).toLong())
            .setInterpolator(DecelerateInterpolator())
            .translationY(0.0f)
            .start()
        // Made visible as the slide starts, so the whole slide-in is seen.
        activity.findViewById<ConstraintLayout>(R.id.chrome).visibility = View.VISIBLE
    }

    private fun hideChrome() {
        // Repeated hides return here once the chrome is not VISIBLE, so no second slide starts.
        if (activity.findViewById<ConstraintLayout>(R.id.chrome).visibility
            != View.VISIBLE
        ) {
            return
        }

        val toolbar = activity.findViewById<ThemableToolbar>(R.id.toolbar)
        // Closes any open toolbar menu before the chrome slides away.
        toolbar.menu.close()

        val animator = activity.findViewById<ConstraintLayout>(R.id.chrome).animate()
        animator?.cancel()
        // Slides up by the full chrome height; the end action, which runs only if the slide is not
        // cancelled, makes the chrome invisible.
        activity.findViewById<ConstraintLayout>(R.id.chrome).animate()
            .setDuration(activity.resources.getInteger(R.integer.shortAnimation).toLong())
            .setInterpolator(AccelerateInterpolator())
            .translationY(hiddenTranslationY)
            .withEndAction { setChromeGone(activity) }
            .start()
    }

    private fun setChromeGone(activity: ReaderActivity) {
        // INVISIBLE keeps the view's laid-out height, which hiddenTranslationY reads for the next
        // show.
        activity.findViewById<ConstraintLayout>(R.id.chrome).visibility = View.INVISIBLE
    }

    /**
     * A chrome 168 px tall gives -168f, which places it exactly its own height above its resting
     * position.
     */
    private val hiddenTranslationY: Float
        get() = -activity.findViewById<ConstraintLayout>(R.id.chrome).height.toFloat()
}
