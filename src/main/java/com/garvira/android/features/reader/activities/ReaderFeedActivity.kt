/*
 * Shows the book feed for a form whose id is passed in the intent, inside a fragment container
 * built in code. On each store state it sets the title from the form and fetches the form if it is
 * absent. Once the form's book is known, it replaces the feed fragment, but only when the book id
 * differs from the one already shown.
 */
package com.garvira.android.features.reader.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.FrameLayout
import app.resources.ViewIds
import com.garvira.android.extensions.getFormId
import com.garvira.android.extensions.setFormId
import com.garvira.android.flux.requests.FormsRequests
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.FeedType
import com.garvira.android.ui.base.StoreConnectedActivity
import feed.FeedFragments

class ReaderFeedActivity : StoreConnectedActivity() {

  private var formId : String? = null
  private var container: FrameLayout? = null
  private var feedFragment: FeedFragments? = null

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)


    formId = intent.getFormId()

    supportActionBar?.setDisplayHomeAsUpEnabled(true)

    // Built in code with a fixed id so the fragment transaction, and a fragment restored on
    // recreation, has a container to target.
    container = FrameLayout(this).also {
      it.id = ViewIds.fragmentContainer
      setContentView(it)
    }
  }

  override fun onStateChanged(state: AppState) {
    super.onStateChanged(state)
    val id = formId ?: return
    val form = state.forms.objects[id]
    // An unknown form leaves the title empty until the form arrives.
    supportActionBar?.title = form?.title ?: ""

    if (form == null) {
      // This is dispatched on every state that still lacks the form, so each update before the
      // form arrives sends the request again.
      store.dispatch(FormsRequests.Fetch(id))
    }

    // Without a book id, the feed is left as it is.
    val bookId = form?.book?.id ?: return

    if (bookId != feedFragment?.feedType?.feedId) {
      container?.let { container ->
        feedFragment = FeedFragments.newInstance(FeedType.Book(bookId)).also {
          supportFragmentManager.beginTransaction().replace(container.id,it).commit()
        }
      }
    }
  }

  companion object {

    /**
     * Starts ReaderFeedActivity for the given form
     */
    fun start(parent: Context, formId : String) {
      val intent = Intent(parent, ReaderFeedActivity::class.java)
      intent.setFormId(formId)
      parent.startActivity(intent)
    }
  }
}
