package com.garvira.android.features.login.fragments

import android.os.Bundle
import android.view.View
import android.widget.Button
import app.resources.ResourceIds
import app.resources.ViewIds
import com.garvira.android.flux.actions.AuthActions
import tw.geothings.rekotlin.Action

/**
 * Shown when a looked-up invite waits for a signed-out user: make an account with it, or sign in
 * to an existing one; either way the invite is confirmed afterwards.
 */
class InviteLoginSelectorFragment : BaseLoginFragment(ResourceIds.fragment_invite_login_selector) {

    override fun getInitialAction(): Action = AuthActions.ShowInviteLoginSelector

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<Button>(ViewIds.signUpButton).setOnClickListener {
            store.dispatch(AuthActions.ShowEducationSignUpInput)
        }
        view.findViewById<Button>(ViewIds.signInButton).setOnClickListener {
            store.dispatch(AuthActions.ShowEmailSignInInput)
        }
    }
}
