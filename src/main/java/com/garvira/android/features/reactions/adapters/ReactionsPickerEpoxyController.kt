/*
 * Builds the reaction picker grid. In search mode it shows one search header followed by the
 * results; otherwise it shows a header and items for each non-empty category, in enum order.
 * Recently used emojis come from app state through Props, while readmojis and the per-category
 * emoji map come from the constructor. Each build records the adapter position of every shown
 * category's header, which getStartIndexForCategory reads. Item taps report through onSelect, and
 * onCategoryChange is handed to headers and to non-search items.
 */
package com.garvira.android.features.reactions.adapters

import androidx.annotation.StringRes
import androidx.lifecycle.LifecycleOwner
import com.garvira.android.R
import com.garvira.android.components.SpacerCell
import com.garvira.android.features.reactions.EmojiLibrary
import com.garvira.android.features.reactions.ReadmojiLibrary
import com.garvira.android.features.reactions.viewHolders.HeaderReactionsPickerEpoxyModel
import com.garvira.android.features.reactions.viewHolders.ItemReactionsPickerEpoxyModel
import com.garvira.android.flux.states.AppState
import com.garvira.android.ui.base.BaseConnectedEpoxyController

class ReactionsPickerEpoxyController(owner: LifecycleOwner,
                                     private val readmojis: List<ReadmojiLibrary.Readmoji>,
                                     private val emojis: Map<String, List<EmojiLibrary.Emoji>>,
                                     private val onSelect: (String) -> Unit,
                                     private val onCategoryChange: (Int) -> Unit): BaseConnectedEpoxyController<ReactionsPickerEpoxyController.Props>(owner) {
    /**
     * Declaration order is display order. For every category except the first two, categoryName is
     * the key looked up in the emojis map.
     */
    enum class ReactionCategory(val categoryName: String, @StringRes val titleResId: Int, val emoji: String) {
        RECENTLY_USED("recently-used", R.string.reactions_categoryRecentlyUsed_header, "\uD83D\uDD51"),
        READMOJIS("readmojis", R.string.reactions_categoryReadmojis_header, "\uDBC0\uDC01"),
        SMILES("smileys-people", R.string.reactions_categorySmilesPeople_header, "\uD83D\uDE00"),
        ANIMALS("animals-nature", R.string.reactions_categoryAnimalsNature_header, "\uD83C\uDF38"),
        FOOD("food-drink", R.string.reactions_categoryFoodDrink_header, "\uD83C\uDF54"),
        ACTIVITIES("activities", R.string.reactions_categoryActivities_header, "⚽"),
        TRAVEL("travel-places", R.string.reactions_categoryTravelPlaces_header, "✈"),
        OBJECTS("objects", R.string.reactions_categoryObjects_header, "\uD83D\uDCA1"),
        SYMBOLS("symbols", R.string.reactions_categorySymbols_header, "❤"),
        FLAGS("flags", R.string.reactions_categoryFlags_header, "\uD83D\uDEA9")
    }

    /**
     * A non-blank title switches the next build into search mode, but setting it does not rebuild
     * by itself; set it before searchResults, whose setter does.
     */
    var searchTitle: String = ""
    var searchResults: List<EmojiLibrary.ComplexEmoji>? = null
        set(value) {
            field = value
            requestModelBuild()
        }
    /**
     * Holds only the categories shown by the latest build, since each build clears it first.
     */
    var displayedCategoriesWithStartIndex: Map<ReactionCategory, Int> = mutableMapOf()

    override fun mapStateToProps(state: AppState): Props {
        return Props.fromState(state)
    }

    override fun buildModels() {
        val props = props
        // Cleared so a category left out of this build, such as an emptied recently-used list,
        // keeps no stale position.
        displayedCategoriesWithStartIndex = emptyMap()

        // In search mode every item gets categoryIndex 0 and no skin callback, and no category
        // positions are recorded.
        if (!searchTitle.isBlank()) {
            HeaderReactionsPickerEpoxyModel(HeaderReactionsPickerEpoxyModel.Data(title = searchTitle,
                    categoryIndex = 0,
                    categoryChange = null)).addTo(this)
            searchResults?.forEach { emoji ->
                addItemModel(emoji.emoji, emoji.readmoji, 0, isSearch = true)
            }
        } else {
            // categoryIndex counts only displayed categories; startIndex counts header and item
            // rows of earlier categories, while spacer rows are added back in addHeader.
            var categoryIndex = 0
            var startIndex = 0
            ReactionCategory.values().forEach { category ->
                when (category) {
                    ReactionCategory.RECENTLY_USED -> {
                        // An empty recently-used list is skipped entirely and does not consume a
                        // categoryIndex.
                        if (props.recentEmojis.any()) {
                            addHeader(category, categoryIndex, startIndex)
                            props.recentEmojis.forEach { emoji -> addItemModel(emoji.emoji, emoji.readmoji, categoryIndex) }
                            // The +1 accounts for this category's header row.
                            startIndex += props.recentEmojis.size + 1
                            categoryIndex++
                        }
                    }
                    ReactionCategory.READMOJIS -> {
                        // Readmojis always gets a header, even when the list is empty.
                        addHeader(category, categoryIndex, startIndex)
                        readmojis.forEach { emoji -> addItemModel(null, emoji, categoryIndex) }
                        startIndex += readmojis.size + 1
                        categoryIndex++
                    }
                    else -> {
                        // Categories missing from the map or with no emojis are skipped without a
                        // header.
                        emojis[category.categoryName]?.let { categoryEmojis ->
                            if (categoryEmojis.any()) {
                                addHeader(category, categoryIndex, startIndex)
                                categoryEmojis.forEach { emoji -> addItemModel(emoji, null, categoryIndex) }
                                startIndex += categoryEmojis.size + 1
                                categoryIndex++
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Example: with 3 recent emojis and 5 readmojis, recent's header is at 0. Readmojis get
     * startIndex 4 and index 1, so their header is at 5. Smileys get startIndex 10 and index 2, so
     * their header is at 12, after items 6 to 10 and a spacer at 11.
     */
    private fun addHeader(category: ReactionCategory, categoryIndex: Int, startIndex: Int) {
        // Each displayed category from index 1 on adds one spacer row before its header.
        displayedCategoriesWithStartIndex = displayedCategoriesWithStartIndex + (category to startIndex + categoryIndex)

        if (categoryIndex >= 1) {
            // The spacer takes the full width of the grid
            SpacerCell("CategoryHeaderSpacer$categoryIndex", heightDp = 8f).apply {
                spanSizeOverride { totalSpanCount, _, _ -> totalSpanCount }
            }.addTo(this)
        }

        HeaderReactionsPickerEpoxyModel(HeaderReactionsPickerEpoxyModel.Data(titleResId = category.titleResId,
                categoryIndex = categoryIndex,
                categoryChange = onCategoryChange)).addTo(this)
    }

    /**
     * Normal calls set either emoji or readmoji; search results pass both fields of the matching
     * entry.
     */
    private fun addItemModel(emoji: EmojiLibrary.Emoji?,
                             readmoji: ReadmojiLibrary.Readmoji?,
                             categoryIndex: Int,
                             isSearch: Boolean = false) {
        ItemReactionsPickerEpoxyModel(owner = owner,
                data = ItemReactionsPickerEpoxyModel.Data(emoji = emoji,
                        readmoji = readmoji,
                        categoryIndex = categoryIndex).apply {
                    charChange = onSelect
                    // Search results get no skin-index callback; elsewhere the category-change
                    // callback is passed.
                    skinIndexChange = if (isSearch) null else onCategoryChange
                }).addTo(this)
    }

    data class Props(val recentEmojis: List<EmojiLibrary.ComplexEmoji>) {
        companion object {
            fun fromState(state: AppState) = Props(state.reactions.recentEmojis)
        }
    }

    /**
     * A category not shown in the last build also returns 0, the same as the first displayed
     * header.
     */
    fun getStartIndexForCategory(category: ReactionCategory): Int {
        return displayedCategoriesWithStartIndex[category] ?: 0
    }
}
