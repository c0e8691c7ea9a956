/*
 * Takes a view link carrying an ISBN, looks up the matching form and sends the user to the
 * audiobook player, the reader or the book page. onCreate extracts and stores the ISBN, then
 * starts lookupForm once the activity is started. When the user is signed out, or signed in
 * without access and no matching price, lookupForm launches the sign-in contract. Its result goes
 * through launchAuthRequest to onAuthRequestResponse, which signs in or silently signs up, waits a
 * second and calls lookupForm(false). That second pass never launches sign-in again; it shows a
 * toast or the cannot-access state instead.
 */
package com.garvira.android.features.login

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.garvira.android.extensions.createDeepLinkPendingIntent
import com.garvira.android.extensions.isTransientNetworkError
import com.garvira.android.features.audiobook.AudioBookActivity
import com.garvira.android.features.book.BookFragment
import com.garvira.android.features.reader.activities.ReaderActivity
import com.garvira.android.flux.requests.AuthRequests
import com.garvira.android.flux.requests.FormsRequests
import com.garvira.android.flux.requests.dispatchAndAwait
import com.garvira.android.models.Form
import com.garvira.android.models.FormType
import com.garvira.android.ui.base.BaseActivity
import app.auth.AppConfig
import databinding.RedirectBinding
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import app.oauth.AuthIntentFactory
import app.oauth.AuthResultParser
import app.resources.StringIds
import app.resources.ViewIds

class SimonSchusterIsbnRedirectActivity : BaseActivity() {
    /**
     * Registered as a property initializer so the contract exists before the activity starts. The
     * result may be null, and it goes straight to launchAuthRequest.
     */
    private val signInLauncher = registerForActivityResult(AuthIntentFactory.AuthResultContract()) {
        launchAuthRequest(it)
    }

    /**
     * Assigned in onCreate only after a non-blank ISBN is found, which is before lookupForm, its
     * only reader, is started.
     */
    private lateinit var isbn: String

    override val viewBinding: RedirectBinding by lazy { RedirectBinding.inflate(layoutInflater) }

    /**
     * Returns the second path segment for a VIEW intent whose path starts with the prefix
     * resource. For example, segments ["p", "9780000000000"] give "9780000000000". A path with
     * only one segment, or a blank second segment, gives null.
     */
    private fun extractIsbn(intent: Intent): String? {
        if (intent.action != Intent.ACTION_VIEW) {
            return null
        }

        val uri = intent.data ?: return null

        val path = uri.path ?: return null

        return when {
            path.startsWith(getString(StringIds.simon_schuster_isbn_redirect_path_prefix)) && uri.pathSegments.size >= 2 -> {
                val isbn = uri.pathSegments[1]
                if (isbn.isBlank()) null else isbn
            }
            else -> null
        }
    }

    /**
     * Used both for forms priced with the matching method and by the retry button. The activity
     * finishes right after the pending intent is sent.
     */
    private fun openBook(form: Form) {
        val args = BookFragment.argsFor(form.id)
        createDeepLinkPendingIntent(ViewIds.bookDestination, args).send()
        finish()
    }

    /**
     * A null result from the sign-in contract closes the activity without any lookup.
     */
    private suspend fun onAuthRequestResponse(oauthResponse: AuthResultParser?) {
        if (oauthResponse == null) {
            finish()
            return
        }

        val authCode = oauthResponse.authorizationCode
        if (authCode == null) {
            eventReporter.logError("missing simonschuster auth code")
            Toast.makeText(this, StringIds.auth_failure_message, Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        // A signed-out user gets a sign-in, while a signed-in user gets a silent sign-up with the
        // same code and redirect URI. Cancellation is rethrown so lifecycle teardown stops the
        // coroutine. Other failures are swallowed, and transient network errors go unlogged, so
        // the retry lookup below runs either way.
        try {
            val auth = store.state.auth

            // Signed out users sign in, signed in users get a silent sign up
            val signInRequest = if (auth.id == null) {
                val redirectUri = AppConfig.createSimonSchusterProvider().redirectUri.toString()
                AuthRequests.SignInSimonSchuster(authCode, redirectUri)
            } else {
                val redirectUri = AppConfig.createSimonSchusterProvider().redirectUri.toString()
                AuthRequests.SignUpSimonSchusterSilent(authCode, redirectUri)
            }
            store.dispatchAndAwait(signInRequest)
        } catch (cause: CancellationException) {
            throw cause
        } catch (e: Exception) {
            if (!e.isTransientNetworkError) {
                eventReporter.logError("simonschuster isbn redirect auth failure", e)
            }
        }

        // Try looking up the isbn again after a second, this time without signing up again
        delay(1000)
        // With canSignUp false, a user who is still signed out gets a failure toast instead of
        // another sign-in.
        lookupForm(false)
    }

    /**
     * Each state shows exactly one region. The retry listener is cleared outside CannotAccess so
     * the button never keeps a stale form.
     */
    private fun showVisualState(visualState: VisualState) {
        viewBinding.spinner.visibility = if (visualState is VisualState.Loading) View.VISIBLE else View.GONE

        if (visualState is VisualState.CannotAccess) {
            viewBinding.retryButton.setOnClickListener { openBook(visualState.form) }
            viewBinding.cannotAccessContainer.visibility = View.VISIBLE
        } else {
            viewBinding.retryButton.setOnClickListener(null)
            viewBinding.cannotAccessContainer.visibility = View.GONE
        }

        viewBinding.bookNotFoundContainer.visibility = when (visualState) {
            is VisualState.NotFound -> View.VISIBLE
            else -> View.GONE
        }
    }

    private sealed class VisualState() {
        object NotFound : VisualState()
        data class CannotAccess(val form: Form) : VisualState()
        object Loading : VisualState()
    }

    /**
     * Moves the non-suspending result callback into lifecycleScope, so the work is cancelled with
     * the activity.
     */
    private fun launchAuthRequest(oauthResponse: AuthResultParser?) {
        lifecycleScope.launch {
            onAuthRequestResponse(oauthResponse)
        }
    }

    private suspend fun lookupForm(canSignUp: Boolean = true) {
        showVisualState(VisualState.Loading)

        val auth = store.state.auth
        val user = auth.id
        if (user == null) {
            if (canSignUp) {
                signInLauncher.launch(AppConfig.createSimonSchusterProvider())
            } else {
                Toast.makeText(this, StringIds.auth_failure_message, Toast.LENGTH_SHORT).show()
                finish()
            }
            return
        }

        // Any lookup failure other than cancellation is treated the same as no form and shows
        // NotFound.
        val form = try {
            store.dispatchAndAwait<Form>(FormsRequests.Lookup(isbn))
        } catch (cause: CancellationException) {
            throw cause
        } catch (e: Exception) {
            null
        }

        when {
            form == null -> {
                showVisualState(VisualState.NotFound)
            }
            // Access is checked before price, so an accessible form opens directly even if it also
            // carries a matching price.
            form.access -> {
                if (form.formType == FormType.AUDIO) {
                    AudioBookActivity.open(this, form, mode = AudioBookActivity.Mode.BOOK_PAGE)
                } else {
                    ReaderActivity.start(this, form.id)
                }
                finish()
            }
            // A price whose method is "simonschuster" sends the user to the book page instead of
            // the auth flow.
            form.prices?.any { it.method == "simonschuster" } == true -> {
                openBook(form)
            }
            else -> {
                if (canSignUp) {
                    // Signed in without access, so go through the auth flow again to sign them up
                    signInLauncher.launch(AppConfig.createSimonSchusterProvider())
                } else {
                    // After auth, a form that is still inaccessible shows a retry button that
                    // opens the book page.
                    showVisualState(VisualState.CannotAccess(form))
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The blank check also covers null. A link without a usable ISBN closes the activity
        // before any layout is set.
        val isbn = extractIsbn(intent)
        if (isbn.isNullOrBlank()) {
            finish()
            return
        }
        this.isbn = isbn

        setContentView(viewBinding.root)

        viewBinding.closeButton.setOnClickListener { finish() }

        // The lookup runs only once the activity reaches STARTED, which is after the launcher and
        // the ISBN are ready.
        lifecycleScope.launchWhenStarted {
            lookupForm()
        }
    }
}
