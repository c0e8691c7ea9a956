/*
 * Fragment base that is a coroutine scope tied to its view. A Job is made in onViewCreated, runs
 * on the main dispatcher, and is cancelled in onDestroyView, and failures other than cancellation
 * are reported. It also applies an optional background color and builds a TabRenderer in onCreate
 * when callbacks are given. It matches its exit animation to a parent being removed, and in test
 * builds it attaches a NavController taken from Koin.
 */
package com.garvira.android.ui.base

import android.os.Bundle
import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import androidx.annotation.CallSuper
import androidx.annotation.ColorRes
import androidx.annotation.LayoutRes
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.navigation.NavController
import androidx.navigation.Navigation
import androidx.navigation.fragment.findNavController
import app.auth.AppComponent
import app.auth.AppConfig
import app.resources.ColorIds
import com.garvira.android.ui.HostActivity
import java.util.concurrent.CancellationException
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import org.koin.core.component.KoinComponent
import org.koin.core.error.NoBeanDefFoundException
import org.koin.core.qualifier.Qualifier

abstract class CoroutineFragment(@LayoutRes contentLayoutId: Int = 0) :
    Fragment(contentLayoutId),
    CoroutineScope,
    AppComponent {

    /**
     * The job is assigned only in onViewCreated, so reading coroutineContext, and so launching,
     * before the view exists throws UninitializedPropertyAccessException.
     */
    private lateinit var job: Job

    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + job

    /**
     * Set only in onCreate, and only when a subclass overrides lifecycleCallbacks; otherwise it
     * stays null.
     */
    protected var lifecycleHelper: TabRenderer? = null
        private set

    protected open val lifecycleCallbacks: TabRenderer.Provider? = null

    @get:ColorRes
    protected open val backgroundColor: Int = ColorIds.defaultBackground

    fun navigateUp() {
        // Inside a HostActivity, going up finishes the whole activity. Elsewhere it pops the nav
        // back stack, which needs a NavController reachable from this fragment.
        if (activity is HostActivity) {
            activity?.finish()
        } else {
            findNavController().popBackStack()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        lifecycleCallbacks?.let {
            lifecycleHelper = TabRenderer(this, it)
        }
    }

    /**
     * Use a fix time animation for removing fragment so that it can be synced with animation
     * from parent fragment.
     */
    override fun onCreateAnimation(transit: Int, enter: Boolean, nextAnim: Int): Animation? {
        if (!enter) {
            // Only exit animations are replaced, and only when removingParent() on the parent
            // yields a value. An alpha from 1 to 1 keeps the view fully visible for that value's
            // duration, with 250 as the fallback.
            parentFragment?.removingParent()?.let {
                val duration = it.getAnimationDuration(fallback = 250)
                return AlphaAnimation(1f, 1f).apply {
                    setDuration(duration)
                }
            }
        }
        return super.onCreateAnimation(transit, enter, nextAnim)
    }

    @CallSuper
    override fun onDestroyView() {
        // Cancelling before super ends running coroutines while the view still exists. The
        // completion handler then sees a CancellationException, so this is not reported.
        job.cancel()
        super.onDestroyView()
    }

    @CallSuper
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        job = Job().apply {
            invokeOnCompletion {
                if (it != null && it !is CancellationException) {
                    // Report failures that are not cancellations.
                    eventReporter.logError(
                        "coroutinescope job failure",
                        it,
                        metadata = mapOf("context" to this@CoroutineFragment::class.simpleName)
                    )
                }
            }
        }
        // 0 means no color, so the view keeps its own background.
        val bgColor = backgroundColor.takeIf { it != 0 }
        bgColor?.let {
            view.setBackgroundColor(ContextCompat.getColor(view.context, it))
        }
        // In test builds, a NavController registered in Koin without a qualifier is set on the
        // view so findNavController works. If none is registered, Koin throws
        // NoBeanDefFoundException and the view is left as it was.
        if (AppConfig.isTestBuild) {
            try {
                val navController = NavControllerProvider(null).navController
                Navigation.setViewNavController(view, navController)
            } catch (ex: NoBeanDefFoundException) {
                /* nothing to do */
            }
        }
    }

    /**
     * Resolves the NavController from Koin as soon as it is constructed.
     */
    class NavControllerProvider(qualifier: Qualifier?) : KoinComponent {
        val navController: NavController = getKoin().get(qualifier)
    }
}
