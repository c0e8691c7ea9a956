package com.garvira.android.flux.actions

import com.garvira.android.flux.requests.ShelvesRequests.SortingShelvesKey
import tw.geothings.rekotlin.Action

object ShelvesAction {
    /** The order the forms of shelf [shelfKey] (its id, or user id + slug) are listed in. */
    data class SetShelfFilter(val shelfKey: String, val sort: SortingShelvesKey) : Action
}
