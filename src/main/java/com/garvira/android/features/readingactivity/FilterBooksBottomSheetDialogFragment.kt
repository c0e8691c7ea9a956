/*
 * Shows a bottom sheet where the user picks one form (a book, keyed by a string id) to filter
 * reading activity by, or picks "all" to clear that filter. The inner controller pages form ids
 * from the course or user named in the inherited readingActivityParams, and puts a radio row or an
 * empty-state placeholder above them. Picking a row writes a copy of the params with the new
 * formId and dismisses the sheet, so the base class's onDismiss hands the updated params to its
 * listener. Props carry only the current account type, which selects the empty-state subtitle.
 */
package com.garvira.android.features.readingactivity

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.LifecycleOwner
import androidx.paging.DataSource
import androidx.recyclerview.widget.RecyclerView
import app.resources.DrawableIds
import app.resources.LayoutIds
import app.resources.StringIds
import app.resources.ViewIds
import com.airbnb.epoxy.EpoxyModel
import com.garvira.android.components.BookCell
import com.garvira.android.components.EmptyDataSourcePlaceholder
import com.garvira.android.components.OsCellCheckbox
import com.garvira.android.components.SpacerCell
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.AccountType
import com.garvira.android.models.ReadingActivityParams
import com.garvira.android.models.ReadingActivitySource
import com.garvira.android.models.Shelf
import com.garvira.android.ui.base.BaseConnectedPagedEpoxyController
import com.garvira.android.ui.base.PagedListings

class FilterBooksBottomSheetDialogFragment() : ReadingActivityBottomSheetDialogFragment() {

  /**
   * Goes through the inherited setter, which also stores the params in the arguments, so a sheet
   * re-created with the no-arg constructor can still read them.
   */
  constructor(readingActivityParams: ReadingActivityParams) : this() {
    this.readingActivityParams = readingActivityParams
  }

  companion object {
    fun create(readingActivityParams: ReadingActivityParams) =
      FilterBooksBottomSheetDialogFragment(readingActivityParams)
  }

  /**
   * accountType is null when the state has no current user, and then the course empty subtitle
   * falls to 0.
   */
  data class Props(
    val accountType: AccountType?
  )

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View {
    return inflater.inflate(LayoutIds.fragment_filter_books_bottom_sheet, container, false)
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)

    // The fragment is the controller's lifecycle owner, and the same owner is passed on to
    // PagedListings and to each BookCell.
    val epoxyController = EpoxyController(this)
    view.findViewById<RecyclerView>(ViewIds.recycler_view).adapter = epoxyController.adapter
  }

  private inner class EpoxyController(owner: LifecycleOwner) :
    BaseConnectedPagedEpoxyController<Props, String>(owner) {
    override fun addHeaderModels(totalCount: Int) {
      super.addHeaderModels(totalCount)
      SpacerCell("Top Spacer", heightDp = 16F).addTo(this)
      when {
        totalCount > 0 -> {
          // The "all" radio row is checked only while no formId filter is set; tapping it clears
          // formId and dismisses.
          OsCellCheckbox.OsCellCheckboxModel(
            OsCellCheckbox.CellCheckboxConfig(
              OsCellCheckbox.CheckboxStyle.RADIO,
              getString(StringIds.filter_books_all),
              checked = readingActivityParams.formId == null,
              enabled = true
            ).apply {
              onClick = {
                readingActivityParams = readingActivityParams.copy(formId = null)
                this@FilterBooksBottomSheetDialogFragment.dismiss()
              }
            }
          )
            .addTo(this)
        }
        else -> {
          // Shown when the paged count is 0. The subtitle depends on the source: a Course picks
          // teacher or student text by account type, a User has its own text, and a Form source or
          // any other account type passes 0.
          EmptyDataSourcePlaceholder.PlaceholderModel(
            EmptyDataSourcePlaceholder.PlaceholderData(
              titleResId = StringIds.filter_books_empty_title,
              subtitleResId = when (readingActivityParams.readingActivitySource) {
                is ReadingActivitySource.Course -> when (props.accountType) {
                  AccountType.TEACHER -> StringIds.filter_books_empty_teacher
                  AccountType.STUDENT -> StringIds.filter_books_empty_student
                  else -> 0
                }
                is ReadingActivitySource.Form -> 0
                is ReadingActivitySource.User -> StringIds.filter_books_empty_user
              },
              imageResId = DrawableIds.filter_books_empty
            )
          ).addTo(this)
        }
      }
    }

    override fun addFooterModels(totalCount: Int) {
      super.addFooterModels(totalCount)
      SpacerCell("Footer Spacer", heightDp = 16F).addTo(this)
    }

    /**
     * A Form source throws, so this sheet must only be opened for Course or User sources. A User
     * source lists the forms on that user's Slug.ALL shelf.
     */
    override fun buildDataSourceFactory(): DataSource.Factory<Int, String> = when (val readingActivitySource =
      readingActivityParams.readingActivitySource) {
      is ReadingActivitySource.Course -> PagedListings.courseForms(
        this@EpoxyController.owner,
        readingActivitySource.courseId
      )
      is ReadingActivitySource.Form -> throw IllegalStateException("Book filtering shouldn't be enabled in this case.")
      is ReadingActivitySource.User -> PagedListings.userSlugShelfForms(
        this@EpoxyController.owner,
        readingActivitySource.userId,
        Shelf.Slug.ALL
      )
    }

    /**
     * checkNotNull throws IllegalStateException if the paged list hands over a null item. The row
     * is marked selected when its id equals the current formId.
     */
    override fun buildItemModel(currentPosition: Int, item: String?): EpoxyModel<*> {
      return BookCell.SelectableBookCellListItem(
        this@EpoxyController.owner,
        BookCell.CellData.FormCellData(checkNotNull(item)).apply {
          // Sets the params before dismissing, because onDismiss reads them.
          onClick = { _, _ ->
            readingActivityParams = readingActivityParams.copy(formId = item)
            this@FilterBooksBottomSheetDialogFragment.dismiss()
          }
        },
        readingActivityParams.formId == item
      )
    }

    override fun mapStateToProps(state: AppState) = Props(
      accountType = state.currentUser?.accountType
    )
  }
}
