package com.garvira.android.extensions

import androidx.appcompat.widget.SearchView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * Reports the search view's query changes and submits until [lifecycleScope] ends, then drops the
 * listener. A submit counts as handled when [onQuerySubmit] returns true.
 */
fun SearchView.watch(
    lifecycleScope: CoroutineScope,
    onQuerySubmit: (String) -> Boolean = { false },
    onQueryChange: (String) -> Unit = {}
) {
    setOnQueryTextListener(object : SearchView.OnQueryTextListener {
        override fun onQueryTextSubmit(query: String): Boolean = onQuerySubmit(query)

        override fun onQueryTextChange(newText: String): Boolean {
            onQueryChange(newText)
            return true
        }
    })
    lifecycleScope.coroutineContext[Job]?.invokeOnCompletion { setOnQueryTextListener(null) }
}
