/*
 * Watches app state and opens TermsOfUseActivity when the user has not accepted the current terms
 * version and has the TERMS_OF_USE feature. Nothing runs until bind connects the store to a
 * lifecycle owner. From then on, each state is mapped to Props and handed to render.
 */
package app.login.flow

import android.content.Intent
import androidx.lifecycle.LifecycleOwner
import app.auth.AppComponent
import com.garvira.android.extensions.getAppContext
import com.garvira.android.features.login.TermsOfUseActivity
import com.garvira.android.flux.connect
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.Features
import com.garvira.android.models.hasFeature

class TermsOfUseController : AppComponent {

    /**
     * Snapshot of the three state values that render needs.
     */
    private data class Props(
        val currentVersion: String?,
        val acceptedVersions: List<String>?,
        val hasTermsOfUseFeature: Boolean,
    ) {
        companion object {
            fun fromState(state: AppState): Props {
                return Props(
                    currentVersion = state.auth.termsOfUseVersion,
                    acceptedVersions = state.currentUser?.acceptedTermsOfUse,
                    hasTermsOfUseFeature = state.currentUser.hasFeature(Features.TERMS_OF_USE),
                )
            }
        }
    }

    // Opens the terms screen when the current version has not been accepted yet.
    private fun render(props: Props, previous: Props?) {
        val current = props.currentVersion
        val accepted = props.acceptedVersions
        // If the current version or the accepted list is unknown, for example when there is no
        // current user, nothing opens.
        if (current != null && accepted != null) {
            // For example, current "2" with accepted ["1"] and the feature on opens the screen,
            // while accepted ["1","2"] does not. The previous props are not read.
            if (!accepted.contains(current) && props.hasTermsOfUseFeature) {
                val context = getAppContext()
                val intent = Intent(
                    getAppContext(),
                    TermsOfUseActivity::class.java
                )
                // The intent is started from the application context rather than an activity, so
                // Android requires FLAG_ACTIVITY_NEW_TASK.
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                context.startActivity(intent)
            }
        }
    }

    fun bind(owner: LifecycleOwner) {
        connect(store, owner, { Props.fromState(it) }, this::render)
    }
}
