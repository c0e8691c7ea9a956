package com.garvira.android.ui.base

import androidx.lifecycle.LifecycleOwner
import androidx.paging.DataSource

/**
 * The data source factory of a paged list: every invalidation of the list asks for a new source,
 * which [createDataSource] builds for [owner], the lifecycle the sources are bound to.
 */
class PagedDataSourceFactory<Value>(
    val owner: LifecycleOwner,
    private val createDataSource: () -> DataSource<Int, Value>
) : DataSource.Factory<Int, Value>() {
    override fun create(): DataSource<Int, Value> = createDataSource()
}
