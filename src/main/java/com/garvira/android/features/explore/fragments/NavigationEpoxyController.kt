/*
 * Builds the bookstore sidebar list. mapStateToProps turns app state into Props by resolving the
 * store id from the StoreRef and collecting that store's sidebar sections, the authors they
 * reference, which section indices are expanded, and the user's school stores sorted by name.
 * buildModels then emits a schools section followed by each sidebar section. Each section is
 * capped at its collapse index unless expanded, and gets a see-more or see-less link that
 * dispatches an expand/collapse action keyed by store id and section index.
 */
package com.garvira.android.features.explore.fragments

import app.analytics.FormAnalytics
import android.content.Context
import androidx.lifecycle.LifecycleOwner
import com.garvira.android.R
import com.garvira.android.components.CellView
import com.garvira.android.components.LinkCell
import com.garvira.android.components.SectionView
import com.garvira.android.extensions.filterNonNullValues
import com.garvira.android.extensions.stripDiacritics
import com.garvira.android.flux.actions.AuthorActions
import com.garvira.android.flux.requests.ExploreAction
import com.garvira.android.flux.states.AppState
import com.garvira.android.flux.states.StoreRef
import com.garvira.android.models.Author
import com.garvira.android.models.BookstoreSidebarSection
import com.garvira.android.models.BookstoreTarget
import com.garvira.android.models.School
import com.garvira.android.ui.base.BaseConnectedEpoxyController
import java.util.Locale
import java.util.SortedMap

class NavigationEpoxyController(
  owner: LifecycleOwner,
  val context: Context,
  private val storeRef: StoreRef?,
) : BaseConnectedEpoxyController<NavigationEpoxyController.Props>(owner) {

  /**
   * Shown under an expanded section. A click dispatches ExpandOrCollapseSidebarSection with true
   * for this index, and does nothing while the store id is null.
   */
  private fun addSeeLessCell(section: BookstoreSidebarSection, index: Int) {
    val text = context.getString(R.string.see_less)

    LinkCell.LinkCellItem(LinkCell.LinkCellConfig(text)).apply {
      id(text + section.title)
      setOnClick { props.storeId?.let { store.dispatch(ExploreAction.ExpandOrCollapseSidebarSection(it, index, true)) } }
    }.addTo(this)
  }

  /**
   * Counterpart of addSeeLessCell that dispatches with false. The text carries the hidden-item
   * count from the caller, and the id joins text and section title.
   */
  private fun addSeeMoreCell(section: BookstoreSidebarSection, text: String, index: Int) {
    LinkCell.LinkCellItem(LinkCell.LinkCellConfig(text)).apply {
      id(text + section.title)
      setOnClick { props.storeId?.let { store.dispatch(ExploreAction.ExpandOrCollapseSidebarSection(it, index, false)) } }
    }.addTo(this)
  }

  override fun buildModels() {

    if (props.schoolStores.isNotEmpty()) {
      SectionView.SectionCell(SectionView.SectionData(titleResId = R.string.schools)).addTo(this)
      // Iterates in the map's sorted name order; value is the school's store id, navigated to on
      // click.
      for ((key, value) in props.schoolStores) {
        val data = CellView.CellData(title = key.name)
        data.onClickAction = {
          store.dispatch(
            ExploreAction.NavigateToTarget(
              BookstoreTarget.Store(value),
              it,
            ),
          )
        }
        // Throws IllegalArgumentException for a school without an id, because that id becomes the
        // cell's model id.
        require(key.id != null)
        CellView.DefaultCell(data)
          .id(key.id)
          .addTo(this)
      }
    }

    props.sidebarSections?.forEachIndexed { i, section ->

      SectionView.SectionCell(SectionView.SectionData(title = section.title)).addTo(this)

      when (section) {
        is BookstoreSidebarSection.Simple -> {

          val collapseIndex = section.collapseIndex
          // Example: collapseIndex 3, five items, not expanded gives max 3; once expanded, or with
          // no collapseIndex, all five are shown.
          val max = if (!props.expandedSidebarSectionIndices.contains(i) && collapseIndex != null) {
            collapseIndex
          } else {
            section.items.size
          }

          for (item in section.items.take(max)) {
            val data = CellView.CellData(title = item.title)
            data.onClickAction = { c ->
              eventReporter.trackNamedEvent("Store - Click Sidebar Item", FormAnalytics.targetProperties(item.target))
              store.dispatch(ExploreAction.NavigateToTarget(item.target, c))
            }
            CellView.DefaultCell(data)
              .id(item.title + section.title)
              .addTo(this)
          }

          // Continuing the example, 3 < 5 adds "see more" with 2. An expanded section gets "see
          // less" instead, and a section that was never capped gets neither.
          if (max < section.items.size && !props.expandedSidebarSectionIndices.contains(i)) {
            val text = context.getString(R.string.sidebar_see_more_x, section.items.size - max)
            addSeeMoreCell(section, text, i)
          } else if (props.expandedSidebarSectionIndices.contains(i)) {
            addSeeLessCell(section, i)
          }
        }

        is BookstoreSidebarSection.Authors -> {
          // Dispatched on every build; authors not yet present in props.authors are skipped by
          // mapNotNull below.
          store.dispatch(AuthorActions.BatchFetch(authorIds = section.authorIds))

          val collapseIndex = section.collapseIndex
          val max = if (!props.expandedSidebarSectionIndices.contains(i) && collapseIndex != null) {
            collapseIndex
          } else {
            section.authorIds.size
          }

          // The cap applies after missing authors are dropped, while the see-more count uses
          // authorIds.size, so the shown rows and that count can differ when some authors are
          // absent.
          for (
          author in section.authorIds
            .mapNotNull { props.authors[it] }
            .take(max)
          ) {
            val data = CellView.CellData(title = author.name)
            data.onClickAction = AuthorClickAction(author, this@NavigationEpoxyController)
            CellView.DefaultCell(data)
              .id(author.name + section.title)
              .addTo(this)
          }

          if (max < section.authorIds.size && !props.expandedSidebarSectionIndices.contains(i)) {
            val text = context.getString(R.string.sidebar_see_more_x, section.authorIds.size - max)
            addSeeMoreCell(section, text, i)
          } else if (props.expandedSidebarSectionIndices.contains(i)) {
            addSeeLessCell(section, i)
          }
        }

        is BookstoreSidebarSection.Unknown -> { /* do nothing */ }
      }
    }
  }

  override fun mapStateToProps(state: AppState): Props = Props.fromState(state, storeRef)

  data class Props(
    val storeId: String?,
    val authors: Map<String, Author>,
    val sidebarSections: List<BookstoreSidebarSection>?,
    val expandedSidebarSectionIndices: List<Int>,
    val schoolStores: SortedMap<School, String>,
  ) {
    companion object {
      fun fromState(state: AppState, storeRef: StoreRef?): Props {
        // An explicit id is used directly, and a slug is looked up in storeIdsBySlug and may give
        // null. Any other ref, including null, falls back to the home store id.
        val storeId = when (storeRef) {
          is StoreRef.Id -> storeRef.storeId

          is StoreRef.Slug -> {
            state.explore.storeIdsBySlug[storeRef.storeSlug]
          }

          else -> state.explore.homeStoreId
        }
        val store = state.explore.stores[storeId]

        val sidebarSections = store?.sidebarSections
        // Ids from every Authors section, used to keep only the referenced authors from state.
        val authorIds = (sidebarSections
          ?: emptyList())
          .flatMap { (it as? BookstoreSidebarSection.Authors)?.authorIds ?: emptyList() }

        val authors = state.authors.authors.filterKeys { authorIds.contains(it) }

        // Expanded indices are stored per store id; when none are recorded, every section with a
        // collapseIndex stays collapsed.
        val expandedSidebarSectionIndices = state.explore.expandedSidebarSections[storeId] ?: emptyList()

        val schoolIds = state.users.schools[state.auth.id] ?: emptyList()
        val schools = schoolIds.mapNotNull { state.schools.schools[it] }
        // Schools without a store id are dropped; the rest sort by name lowercased in the default
        // locale with diacritics stripped.
        val schoolStores = schools.associateWith { state.explore.schoolStoreIds[it.id] }.filterNonNullValues()
          .toSortedMap(compareBy {
            it.name.lowercase(Locale.getDefault()).stripDiacritics()
          })

        return Props(
          storeId = storeId,
          authors = authors,
          sidebarSections = sidebarSections,
          expandedSidebarSectionIndices = expandedSidebarSectionIndices,
          schoolStores = schoolStores,
        )
      }
    }
  }
}
