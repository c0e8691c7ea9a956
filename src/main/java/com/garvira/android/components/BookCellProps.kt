/*
 * Wraps the form a book cell shows, read from the state's forms map by id and null when no form
 * has that id.
 */
package com.garvira.android.components

import com.garvira.android.flux.states.AppState
import com.garvira.android.models.Form

data class BookCellProps(val form: Form?) {
  override fun toString(): String = "Props(form=$form)"

  companion object {
    fun create(state: AppState, formId: String): BookCellProps {
      return BookCellProps(state.forms.objects[formId])
    }
  }
}
