/*
 * Resolves a list of ids from AppState. Each variant reads its own slice of state and returns null
 * while that slice has nothing for the key. FormIds always returns its fixed list.
 */
package com.garvira.android.components

import com.garvira.android.flux.states.AppState
import com.garvira.android.flux.states.PagedData
import com.garvira.android.models.Shelf

sealed class IdListSource {
    abstract fun resolveIds(state: AppState): List<String>?

    data class ShelfSlug(val userId: String, val shelfSlug: Shelf.Slug) : IdListSource() {
        override fun resolveIds(state: AppState): List<String>? {
            return state.shelves.slugUserShelves[userId]?.get(shelfSlug)?.items
        }
    }

    data class BooksByAuthor(
        val authorId: String,
        val excludedFormIds: List<String> = emptyList(),
        val limit: Int = 10,
    ) : IdListSource() {
        override fun resolveIds(state: AppState): List<String>? {
            val items = state.authors.authorForms[authorId]?.items ?: return null
            // Filtering happens before take, so excluded ids do not count toward the limit. With
            // items [a, b, c], excluded [b] and limit 2, the result is [a, c].
            val filtered = items.filter { it !in excludedFormIds }
            return filtered.take(limit)
        }
    }

    data class FormRecommendations(
        val formId: String,
        val limit: Int = 10,
    ) : IdListSource() {
        override fun resolveIds(state: AppState): List<String>? {
            val ids = state.forms.recommendations[formId] ?: return null
            // Returns at most limit ids; a shorter list is returned whole.
            return ids.take(limit)
        }
    }

    data class FormIds(val formIds: List<String>) : IdListSource() {
        override fun resolveIds(state: AppState): List<String> = formIds
    }
}
