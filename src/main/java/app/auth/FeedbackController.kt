/*
 * Store middleware that turns feedback actions into toasts, snackbars, queued dialog fragments and
 * a Play in-app review prompt, then passes every action on through next. Dialog actions go into
 * dialogQueue and are shown one at a time. showNextDialog adds a fragment and records it in
 * currentDialog. BaseDialogFragment.onDismiss clears currentDialog and schedules the next dialog.
 * Toast, snackbar and dialog work is launched on the main dispatcher, while the review request
 * starts on the dispatching thread.
 */
package app.auth

import android.content.DialogInterface
import android.os.Handler
import android.view.View
import android.preference.PreferenceManager
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import app.resources.StringIds
import com.garvira.android.app.MainApplication
import com.garvira.android.extensions.getAppContext
import com.garvira.android.flux.actions.FeedbackAction
import com.garvira.android.flux.states.AppState
import com.google.android.material.snackbar.Snackbar
import com.google.android.play.core.review.ReviewManagerFactory
import tw.geothings.rekotlin.Action
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

object FeedbackController : AppComponent {

    /**
     * The dispatch and getState arguments are ignored, and state is read from store.state instead.
     * The launched blocks are scheduled rather than run inline, so next(action) can run before the
     * toast, snackbar or dialog appears.
     */
    val middleware: ((Action) -> Unit, () -> AppState) -> ((Action) -> Unit) -> (Action) -> Unit = { _, _ ->
        { next ->
            { action ->
                when (action) {
                    is FeedbackAction.ShowDialog -> GlobalScope.launch(Dispatchers.Main) {
                        // The queue is changed and drained on the main thread, the same thread as
                        // onDismiss, so both paths touch dialogQueue and currentDialog from one
                        // thread.
                        dialogQueue.add(action)
                        showNextDialog()
                    }
                    is FeedbackAction.ShowToast -> GlobalScope.launch(Dispatchers.Main) {
                        // Literal text takes priority over textResId. When text is null and
                        // textResId is 0, the coroutine throws IllegalStateException.
                        val message = action.text ?: if (action.textResId != 0) {
                            getAppContext().getString(action.textResId)
                        } else throw IllegalStateException()
                        Toast.makeText(getAppContext(), message, action.duration).show()
                    }
                    is FeedbackAction.ShowSnackbar -> GlobalScope.launch(Dispatchers.Main) {
                        // Without a current activity the snackbar is dropped silently.
                        store.state.ui.currentActivity?.findViewById<View>(android.R.id.content)?.let {
                            Snackbar.make(it, action.message, action.duration.length).apply {
                                // An action button is added only when both its label resource and
                                // its callback are present.
                                if (action.actionResId != null && action.action != null) setAction(action.actionResId) { action.action.invoke() }
                                action.callback?.let(::addCallback)
                            }.show()
                        }
                    }
                    is FeedbackAction.ShowTokenRevokedToast -> GlobalScope.launch(Dispatchers.Main) {
                        Toast.makeText(getAppContext(), StringIds.tokenRevokedMessage, Toast.LENGTH_LONG).show()
                    }
                    is FeedbackAction.ShowRateUsDialog -> {
                        val preferences = PreferenceManager.getDefaultSharedPreferences(MainApplication.app)
                        val lastDisplayTime = preferences.getLong("latest_rate_app_display", 0)
                        // Ask for a review at most once a week.
                        if (System.currentTimeMillis() - lastDisplayTime >= 604800000L) {
                            val manager = ReviewManagerFactory.create(getAppContext())
                            manager.requestReviewFlow().addOnCompleteListener { request ->
                                if (request.isSuccessful) {
                                    // If no activity is available when the review info arrives, no
                                    // timestamp is stored, so the next request tries again.
                                    val currentActivity = store.state.ui.currentActivity ?: return@addOnCompleteListener
                                    val reviewInfo = request.result
                                    // The display time is recorded when the flow is launched, not
                                    // when it completes.
                                    manager.launchReviewFlow(currentActivity, reviewInfo).also {
                                        val preferences = PreferenceManager.getDefaultSharedPreferences(MainApplication.app)
                                        preferences.edit().putLong("latest_rate_app_display", System.currentTimeMillis()).apply()
                                    }
                                }
                            }
                        }
                    }
                }
                next(action)
            }
        }
    }

    /**
     * Pending dialog actions in FIFO order; removeAt(0) takes the oldest.
     */
    private val dialogQueue = mutableListOf<FeedbackAction.ShowDialog>()
    /**
     * While this is non-null, a dialog is on screen and no further dialog is added until onDismiss
     * clears it.
     */
    private var currentDialog: FeedbackAction.ShowDialog? = null

    private fun showNextDialog() {
        // Without an AppCompatActivity the queue is left untouched until the next ShowDialog or
        // dismissal calls this again.
        val activity = store.state.ui.currentActivity as? AppCompatActivity ?: return

        if (activity.isFinishing) {
            // Finishing. Try again later.
            Handler().post {
                showNextDialog()
            }
            return
        }

        // Actions that build no fragment are discarded. The loop stops once one dialog is added,
        // because currentDialog is then set.
        while (currentDialog == null && !dialogQueue.isEmpty()) {
            val action = dialogQueue.removeAt(0)
            val dialogFragment = action.buildDialogFragment()

            if (dialogFragment == null) {
                // No dialog. Skip over.
                continue
            }

            // FragmentManager re-creates fragments reflectively through a no-argument constructor,
            // so debug builds fail fast when one is missing.
            if (AppConfig.buildFlavor == BuildType.Debug)
                check(dialogFragment::class.java.constructors.any { it.parameterTypes.isEmpty() }) {
                    "Dialog fragment class ${dialogFragment::class} must have a parameterless constructor to enable fragment re-creation. (This likely means that there's an implicit closure in the class.)"
                }

            // commitAllowingStateLoss lets the add go through even after the activity's state has
            // been saved, instead of throwing.
            activity.supportFragmentManager.beginTransaction()
                .add(dialogFragment, null)
                .commitAllowingStateLoss()
            currentDialog = action
        }
    }

    /**
     * Only dialogs extending this class advance the queue when dismissed; any other fragment would
     * leave currentDialog set.
     */
    abstract class BaseDialogFragment : DialogFragment() {
        override fun onDestroyView() {
            super.onDestroyView()
        }

        override fun onDismiss(dialog: DialogInterface) {
            super.onDismiss(dialog)

            // Let the next queued dialog show.
            currentDialog = null
            // Posting defers the next dialog until this dismissal has finished.
            Handler().post {
                showNextDialog()
            }
        }
    }
}
