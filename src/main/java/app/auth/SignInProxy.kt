/*
 * Wraps Google Sign-In behind SignInProxy, with getProxy() returning one shared implementation.
 * startSignIn launches the sign-in activity from a fragment. The resulting intent goes to
 * parseSignInResult, which reduces Google's task to a SignInAccountInfo holding only the account
 * id. isSignedIn and getAccountId read the last signed-in account cached by Google Sign-In, and
 * signOut clears it, reporting failures to an analytics tracker resolved through Koin.
 */
package app.auth

import android.content.Context
import android.content.Intent
import androidx.fragment.app.Fragment
import app.analytics.AnalyticsTracker
import app.resources.StringIds
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.Scope
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import org.koin.core.component.KoinComponent

interface SignInProxy {
    fun signOut(context: Context)

    interface SignInAccountInfo {
        fun getId(): String?
    }

    fun parseSignInResult(intent: Intent): Task<SignInAccountInfo>

    fun startSignIn(fragment: Fragment, requestCode: Int)

    fun isSignedIn(context: Context): Boolean

    fun getAccountId(context: Context): String?

    companion object {
        // Created once with the companion, so every getProxy() call returns this same object.
        private val instance = GoogleSignInProxyImpl()

        fun getProxy(): SignInProxy {
            return instance
        }

        class GoogleSignInProxyImpl : SignInProxy, KoinComponent {

            /**
             * The task's state is read immediately. A failed task maps to its exception, or to a
             * new IllegalStateException when it has none.
             */
            override fun parseSignInResult(intent: Intent): Task<SignInAccountInfo> {
                val task = GoogleSignIn.getSignedInAccountFromIntent(intent)

                return when {
                    task.isSuccessful -> Tasks.forResult(SignInAccountInfoImpl(task.result))
                    task.isCanceled -> Tasks.forCanceled()
                    else -> Tasks.forException(task.exception ?: IllegalStateException())
                }
            }

            /**
             * Resolved from Koin on each access rather than cached.
             */
            private val eventReporter: AnalyticsTracker
                get() = getKoin().get(AnalyticsTracker::class, null, null) as AnalyticsTracker

            override fun signOut(context: Context) {
                // Uses the same server client id token request as sign-in, without the email and
                // scopes.
                val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestIdToken(context.getString(StringIds.googleServerClientId))
                    .build()
                val mGoogleSignInClient = GoogleSignIn.getClient(context, gso)
                mGoogleSignInClient.signOut()
                    .addOnCompleteListener { task ->
                        task.exception?.also {
                            // A failure is only reported; success and failure both return nothing
                            // to the caller.
                            eventReporter.logError("google signout failure", it)
                        }
                    }
            }

            override fun startSignIn(fragment: Fragment, requestCode: Int) {
                // A fragment with no context cannot start sign-in, so nothing happens.
                val context = fragment.context ?: return
                // Requests an id token for the server client, the email address, and three
                // read-only Classroom scopes: courses, rosters and profile emails.
                val googleSignInOptions = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestIdToken(context.getString(StringIds.googleServerClientId))
                    .requestEmail()
                    .requestScopes(
                        Scope("https://www.googleapis.com/auth/classroom.courses.readonly"),
                        Scope("https://www.googleapis.com/auth/classroom.rosters.readonly"),
                        Scope("https://www.googleapis.com/auth/classroom.profile.emails")
                    )
                    .build()
                val googleSignInClient = GoogleSignIn.getClient(context, googleSignInOptions)
                // The result arrives in the fragment's onActivityResult under requestCode, and its
                // intent is then passed to parseSignInResult.
                fragment.startActivityForResult(googleSignInClient.signInIntent, requestCode)
            }

            override fun getAccountId(context: Context): String? {
                val gsa = GoogleSignIn.getLastSignedInAccount(context)
                return gsa?.id
            }

            override fun isSignedIn(context: Context): Boolean {
                // Checks only the locally cached account, without contacting the server.
                return GoogleSignIn.getLastSignedInAccount(context) != null
            }
        }

        class SignInAccountInfoImpl(account: GoogleSignInAccount?) :
            SignInAccountInfo {
            /**
             * The id is captured at construction, and a null account yields a null id.
             */
            private val accountId = account?.id
            override fun getId(): String? {
                return accountId
            }
        }
    }
}
