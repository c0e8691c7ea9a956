/*
 * Keeps an immutable, browser-style history of dictionary keys, where each move returns a new
 * stack.
 */
package com.garvira.android.features.dictionary

import com.garvira.android.models.DictionaryKey

data class DictionaryNavigationStack(
    val backwardKeys: List<DictionaryKey.Dictionary> = emptyList(),
    val currentKey: DictionaryKey.Dictionary? = null,
    val forwardKeys: List<DictionaryKey.Dictionary> = emptyList()
) {
    /**
     * Steps back, so ([A,B], C, [D]) becomes ([A], B, [C,D]). With no backward keys, the current
     * key moves to the front of the forward list and the current key becomes null.
     */
    fun back(): DictionaryNavigationStack = DictionaryNavigationStack(
        backwardKeys.dropLast(1),
        backwardKeys.lastOrNull(),
        currentKey?.let { listOf(it) + forwardKeys } ?: forwardKeys
    )

    fun forward(): DictionaryNavigationStack = DictionaryNavigationStack(
        currentKey?.let { backwardKeys + it } ?: backwardKeys,
        forwardKeys.firstOrNull(),
        forwardKeys.drop(1)
    )

    fun hasBackward(): Boolean = backwardKeys.isNotEmpty()

    fun hasForward(): Boolean = forwardKeys.isNotEmpty()

    /**
     * Navigating to the current key returns this unchanged. Any other key pushes the current one,
     * if there is one, onto the back list and clears the forward list.
     */
    fun navigateTo(key: DictionaryKey.Dictionary): DictionaryNavigationStack = when {
        key == currentKey -> this
        else -> currentKey?.let { currentKey ->
            DictionaryNavigationStack(
                backwardKeys + currentKey,
                key,
                emptyList()
            )
        } ?: DictionaryNavigationStack(
            currentKey = key
        )
    }
}
