// Stand-in for the Facebook login SDK's LoginManager and LoginResult (see com/facebook/FacebookLogin.kt).
package com.facebook.login

import android.app.Activity
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException

class LoginResult(val accessToken: AccessToken)

class LoginManager private constructor() {
    private var callback: FacebookCallback<LoginResult>? = null

    fun registerCallback(callbackManager: CallbackManager?, callback: FacebookCallback<LoginResult>) {
        this.callback = callback
    }

    fun logOut() = Unit

    /** No Facebook is reachable here: the registered callback hears so at once. */
    fun logInWithReadPermissions(activity: Activity, permissions: Collection<String>?) {
        callback?.onError(FacebookException("Facebook sign-in is not available on this device"))
    }

    companion object {
        private val instance = LoginManager()

        @JvmStatic
        fun getInstance(): LoginManager = instance
    }
}
