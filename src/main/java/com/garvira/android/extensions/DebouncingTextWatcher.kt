/*
 * Delays a text-change callback until typing pauses. Each afterTextChanged cancels any pending
 * coroutine and launches a new one on the given scope, which waits delayMillis and then calls
 * onChanged. As a result, only the last change in a burst is delivered.
 */
package com.garvira.android.extensions

import android.text.Editable
import android.text.TextWatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class DebouncingTextWatcher(
    private val scope: CoroutineScope,
    private val delayMillis: Long,
    private val onChanged: (CharSequence) -> Unit
) : TextWatcher {
    private var debounceJob: Job? = null

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(s: Editable?) {
        if (s == null) return
        if (!scope.isActive) return

        debounceJob?.cancel()
        debounceJob = null

        // With a delay of zero or less, no coroutine is used and each change is reported at once.
        if (delayMillis > 0) {
            debounceJob = scope.launch {
                delay(delayMillis)
                debounceJob = null
                onChanged(s)
            }
        } else {
            onChanged(s)
        }
    }
}
