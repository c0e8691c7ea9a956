/*
 * Activity base that shows a shared toolbar layout, hooks the application's spy-view listener into
 * it, enables Up, and places the fragment the subclass supplies in the container.
 */
package com.garvira.android.ui.base

import android.os.Bundle
import androidx.fragment.app.Fragment
import app.resources.ResourceIds
import app.resources.ViewIds
import com.garvira.android.app.MainApplication
import com.garvira.android.ui.SpyView

abstract class ToolbarActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(ResourceIds.activityToolbar)

        findViewById<SpyView?>(ViewIds.spyView)?.setListener(
            MainApplication.app.spyViewsListener
        )
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // This runs only on a fresh start, because after recreation the fragment manager restores
        // the existing fragment, and replacing it would throw away its state. A null fragment
        // leaves the container empty.
        if (savedInstanceState == null) createFragment()?.let {
            supportFragmentManager.beginTransaction()
                .replace(ViewIds.fragmentContainer, it)
                .commit()
        }
    }

    protected abstract fun createFragment(): Fragment?
}
