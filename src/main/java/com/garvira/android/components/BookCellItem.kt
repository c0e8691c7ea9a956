/*
 * Builds a list cell for one book form, looked up by id in the app state, showing a miniature,
 * title, an author or publisher line, a read affordance and an optional overflow menu with a
 * remove action. mapStateToProps resolves the form on each state change, and render either fills
 * the views or clears them when the form is absent. unbind clears the same views, so a recycled
 * view keeps no old text, form or click listener. The menu button is shown and wired only when the
 * data source supplies a remove callback.
 */
package com.garvira.android.components

import android.text.method.LinkMovementMethod
import android.view.MenuItem
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.widget.PopupMenu
import androidx.lifecycle.LifecycleOwner
import app.resources.ResourceIds
import app.resources.ResourceMenus
import app.resources.ViewIds
import com.garvira.android.extensions.formatAuthors
import com.garvira.android.extensions.setTextOrHide
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.Form
import com.garvira.android.models.UploadedKind
import com.garvira.android.ui.base.StoreEpoxyModel

class BookCellItem(owner: LifecycleOwner, source: RemoveFormData) :
  StoreEpoxyModel<BookCellProps>(owner, ResourceIds.bookCell) {
  /**
   * Supplies the form id used for both the state lookup and the model id, plus the optional remove
   * callback that decides whether the menu appears.
   */
  val dataSource: RemoveFormData = source
  private fun showPopupMenu(
    anchorView: View,
    cell: BookCellItem,
    form: Form,
    clickedView: View
  ) {
    // The popup is anchored to the menu button found inside the cell's root view.
    val popup = PopupMenu(
      anchorView.context,
      anchorView.findViewById(ViewIds.menuButton)
    )
    popup.inflate(ResourceMenus.bookCell)
    popup.setOnMenuItemClickListener { onMenuItemClick(cell, form, it) }
    popup.show()
  }

  private fun onMenuItemClick(cell: BookCellItem, form: Form, item: MenuItem): Boolean {
    if (item.itemId == ViewIds.menuRemove) {
      // The button listener that leads here is set only when onRemoveFormClick was non-null at
      // render, so the assertion depends on that check.
      cell.dataSource.onRemoveFormClick!!.invoke(form)
      return true
    }
    // Returning false for any other item leaves it unhandled by this listener.
    return false
  }

  /**
   * Resets every view that render fills and hides the menu button, dropping its listener so a
   * reused view cannot remove the previous form.
   */
  private fun clearViews(view: View) {
    BookMiniatureCells.clearForm(view.findViewById<View>(ViewIds.miniature))
    view.findViewById<TextView>(ViewIds.title).text = ""
    view.findViewById<TextView>(ViewIds.author).text = ""
    (view.findViewById<View>(ViewIds.readBook) as ReadBookAffordance).setForm(null)
    val menuButton = view.findViewById<ImageButton>(ViewIds.menuButton)
    menuButton.visibility = View.GONE
    menuButton.setOnClickListener(null)
  }

  override fun onViewInflated(view: View) {
    super.onViewInflated(view)
    // Makes links inside the author text clickable; it is set once per inflated view rather than
    // on each render.
    view.findViewById<TextView>(ViewIds.author).movementMethod =
      LinkMovementMethod.getInstance()
  }

  override fun unbind(view: View) {
    clearViews(view)
    super.unbind(view)
  }

  override fun mapStateToProps(state: AppState): BookCellProps {
    return BookCellProps.create(state, dataSource.formId)
  }

  override fun render(props: BookCellProps, oldProps: BookCellProps?, view: View) {
    val f = props.form
    // A form id missing from state.forms.objects yields null here, and the cell is shown empty
    // instead of keeping stale content.
    if (f == null) {
      clearViews(view)
      return
    }
    BookMiniatureCells.renderForm(
      view.findViewById<View>(ViewIds.miniature),
      BookMiniatureCells.BookMiniatureData(f.id),
      BookMiniatureCells.BookMiniatureProps(f),
      BookMiniatureCells.BookMiniatureProps(oldProps?.form)
    )
    view.findViewById<TextView>(ViewIds.title).text = f.title
    // Uploaded articles show their publisher in the author slot; everything else shows the
    // formatted author list.
    view.findViewById<TextView>(ViewIds.author).setTextOrHide(
      if (f.uploaded?.kind == UploadedKind.ARTICLE) f.publisher else formatAuthors(view.context, f.authors)
    )
    (view.findViewById<View>(ViewIds.readBook) as ReadBookAffordance).setForm(props.form)
    // The menu button only needs rebinding when the displayed form changes.
    if (f.id != oldProps?.form?.id) {
      // On the first render oldProps is null, so the ids differ and the button is always
      // configured once.
      if (dataSource.onRemoveFormClick != null) {
        val menuButton = view.findViewById<ImageButton>(ViewIds.menuButton)
        menuButton.visibility = View.VISIBLE
        // The listener captures this model and the form f of the current render, so the menu
        // removes the form that was displayed.
        val cell = this
        menuButton.setOnClickListener { v -> showPopupMenu(view, cell, f, v) }
      } else {
        view.findViewById<View>(ViewIds.menuButton).visibility = View.GONE
      }
    }
  }

  init {
    // Keys the model by form id so the list tells cells for different forms apart.
    id("BookCellList", source.formId)
  }
}
