/*
 * Defines how a reader list picks user ids from app state. The book variant reads one form's
 * readers.
 */
package com.garvira.android.components

import com.garvira.android.flux.states.AppState

sealed class ReaderListSource {
  abstract fun filterReaders(state: AppState): List<UserId>?;

  data class BookReadersSource(
    val formId: FormId,
    val excludedUserIds: List<UserId> = emptyList(),
    val limit: Int = 10,
  ) : ReaderListSource() {
    override fun filterReaders(
      state: AppState
    ): List<UserId>? {
      val readerIds: List<UserId>? = state.forms.readers[formId]

      // Null when the form has no readers entry. Otherwise excluded ids are removed before the
      // limit is applied, so 12 readers with 2 excluded and a limit of 10 give 10.
      return readerIds?.filter { excludedUserIds.contains(it).not() }?.take(limit)
    }

    override fun toString() =
      "BookReaders(formId=$formId, excludedUserIds=$excludedUserIds, limit=$limit)"

  }

}
