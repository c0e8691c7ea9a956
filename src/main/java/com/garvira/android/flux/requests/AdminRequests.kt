/*
 * Wraps the admin user search as a request: SearchUsers holds query and paging values and turns
 * them into one API service call.
 */
package com.garvira.android.flux.requests

import app.api.GarviraApiService
import com.garvira.android.models.SearchResultItem
import com.garvira.android.models.UserSearchResult

object AdminRequests {
    class SearchUsers(
        private val query: String,
        private val offset: Int,
        private val limit: Int,
    ) :
        DragonstoneRequest<List<SearchResultItem<UserSearchResult>>>() {
        /**
         * The API takes limit before offset, the reverse of the constructor's order.
         */
        override fun buildRequestCall(client: GarviraApiService) =
            client.adminSearchUsers(query, limit, offset)
    }
}
