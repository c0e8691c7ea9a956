/*
 * Base activity whose onCreate asks subclasses for a TabRenderer.Provider through
 * getDelegateConfig and builds a TabRenderer only when one is returned.
 */
package com.garvira.android.ui.base

import android.os.Bundle

abstract class ViewCacheActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs after super.onCreate, so the activity is already set up when it is handed to
        // TabRenderer.
        val config = getDelegateConfig()
        if (config != null) {
            tabRenderer = TabRenderer(this, config)
        }
    }

    /**
     * Returning null leaves tabRenderer unset.
     */
    protected open fun getDelegateConfig(): TabRenderer.Provider? = delegateConfig

    private var delegateConfig: TabRenderer.Provider? = null
    private var tabRenderer: TabRenderer? = null
}
