package com.garvira.android.ui.base

import android.os.Build
import android.os.Bundle
import android.view.View
import androidx.annotation.LayoutRes
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.viewbinding.ViewBinding
import app.auth.AppComponent
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import app.resources.ColorIds
import kotlin.coroutines.CoroutineContext

abstract class BaseActivity(
    @LayoutRes private val contentLayoutId: Int = 0
) : AppCompatActivity(), CoroutineScope, AppComponent {

    /**
     * Job used to build the coroutine scope.
     */
    private lateinit var job: Job
    /**
     * Reading this before onCreate throws, because job is a lateinit assigned there.
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + job

    /**
     * For layouts without a known layout id, the view binding can be used to assign the view.
     */
    private val binding: ViewBinding? = null
    protected open val viewBinding: ViewBinding?
        get() = binding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // 0 means no layout id. If a view binding is also given, its root replaces this layout.
        if (contentLayoutId != 0) {
            setContentView(contentLayoutId)
        }

        viewBinding?.let {
            setContentView(it.root)
        }

        // Create scope and report any job failure that is not a cancellation
        job = SupervisorJob().also {
            it.invokeOnCompletion { thrown ->
                if (thrown != null && thrown !is CancellationException) {
                    eventReporter.logError(
                        "coroutinescope job failure",
                        thrown,
                        metadata = mapOf("context" to this::class.simpleName)
                    )
                }
            }
        }
    }

    override fun onStart() {
        super.onStart()
        applyStatusBarStyle()
    }

    override fun onDestroy() {
        // Cancel coroutines before ending lifecycle
        job.cancel()

        super.onDestroy()
    }

    /**
     * Applies the status bar color and clears the light status bar flag.  Subclasses may override this
     * to style the status bar differently.
     */
    protected open fun applyStatusBarStyle() {
        // The whole block applies from API 23 on, where the light status bar flag exists. Older
        // versions keep their default status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window.statusBarColor =
                ContextCompat.getColor(this, ColorIds.statusBar)

            // Clear the light status bar flag so that the status bar icons are drawn light
            window.decorView.apply {
                // AND with the inverted flag clears only the light status bar bit and keeps every
                // other visibility flag.
                systemUiVisibility = systemUiVisibility and
                        View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
            }
        }
    }

    /**
     * Up navigation finishes this activity rather than navigating to a declared parent, and true
     * marks it handled.
     */
    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }
}
