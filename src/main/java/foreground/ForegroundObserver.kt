package foreground

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import app.auth.AppComponent
import com.garvira.android.flux.requests.UserRequests

/**
 * Watches the app come back to the foreground, and then fetches the signed-in user again, as
 * MainApplication does at start-up, so changes made elsewhere in the meantime show.
 */
class ForegroundObserver : AppComponent {
    private var wasInBackground = false

    fun bind(owner: LifecycleOwner) {
        owner.lifecycle.addObserver(LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_STOP -> wasInBackground = true
                Lifecycle.Event.ON_START -> if (wasInBackground) {
                    wasInBackground = false
                    store.state.auth.id?.let { store.dispatch(UserRequests.Fetch(it)) }
                }
                else -> {}
            }
        })
    }
}
