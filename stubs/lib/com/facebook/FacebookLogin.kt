// A plain stand-in for the Facebook login SDK (com.facebook.android:facebook-login), which no
// registry reachable here serves: the classes and members the app calls, under their real names.
// There is no Facebook here to sign in with, so every login attempt ends in onError.
package com.facebook

import android.content.Intent

open class FacebookException(message: String? = null) : RuntimeException(message)

class AccessToken(val token: String)

interface FacebookCallback<RESULT> {
    fun onSuccess(result: RESULT)
    fun onCancel()
    fun onError(error: FacebookException)
}

/** Routes activity results to the login callbacks; the stand-in has no results to route. */
interface CallbackManager {
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean

    object Factory {
        @JvmStatic
        fun create(): CallbackManager = object : CallbackManager {
            override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) = false
        }
    }
}
