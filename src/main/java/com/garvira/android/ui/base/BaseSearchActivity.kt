/*
 * Builds a search screen on a shared layout. onCreate installs the toolbar as the action bar and
 * gives the SearchView the system searchable info, a hint and a watcher that forwards each query
 * to onQueryTextChange. Only then does it inflate the subclass's own layout into the container
 * frame.
 */
package com.garvira.android.ui.base

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.FrameLayout
import androidx.annotation.LayoutRes
import androidx.appcompat.widget.SearchView
import com.garvira.android.R
import com.garvira.android.extensions.getSearchManager
import com.garvira.android.extensions.watch

@SuppressLint("Registered")
abstract class BaseSearchActivity(
  @LayoutRes private val innerContentLayoutId: Int,
  private val requestFocusOnCreate: Boolean = true
) : StoreConnectedActivity(R.layout.activity_search_lower) {
  protected open fun getQueryHint(): CharSequence = getString(R.string.search_hint)

  /**
   * The view is looked up on every access, not cached.
   */
  val searchView: SearchView get() = findViewById(R.id.searchView)

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setSupportActionBar(findViewById(R.id.toolbar))
    supportActionBar?.setDisplayHomeAsUpEnabled(true)
    supportActionBar?.title = ""
    searchView.run {
      val searchManager = getSearchManager()
      setSearchableInfo(searchManager.getSearchableInfo(componentName))
      watch(
        this@BaseSearchActivity,
        onQueryChange = this@BaseSearchActivity::onQueryTextChange
      )
      queryHint = this@BaseSearchActivity.getQueryHint()
      // Stops the soft keyboard from switching to a full-screen extract editor, for example in
      // landscape.
      findViewById<EditText>(androidx.appcompat.R.id.search_src_text)
        .imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI
      if (requestFocusOnCreate) requestFocus()
    }
    layoutInflater.inflate(innerContentLayoutId, findViewById<FrameLayout>(R.id.container))
  }

  protected open fun onQueryTextChange(query: String) {}
}
