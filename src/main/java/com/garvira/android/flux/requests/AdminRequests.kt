package com.garvira.android.flux.requests

import api.ApiService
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
         * The service takes limit before offset, the reverse of this constructor's parameter
         * order.
         */
        override fun buildRequestCall(client: ApiService) =
            client.searchAdminUsers(query, limit, offset)
    }
}
