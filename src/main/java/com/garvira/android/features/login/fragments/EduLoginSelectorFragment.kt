package com.garvira.android.features.login.fragments

import android.os.Bundle
import android.view.View
import android.widget.Button
import app.resources.ResourceIds
import app.resources.ViewIds
import com.garvira.android.flux.actions.AuthActions
import tw.geothings.rekotlin.Action

/**
 * The education build's first login screen: sign in, or start from an invite code (a new account
 * is only made from an invite).
 */
class EduLoginSelectorFragment : BaseLoginFragment(ResourceIds.fragment_edu_login_selector) {

    override fun getInitialAction(): Action = AuthActions.ShowEduLoginSelector

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<Button>(ViewIds.signInButton).setOnClickListener {
            store.dispatch(AuthActions.ShowEmailSignInInput)
        }
        view.findViewById<Button>(ViewIds.inviteCodeButton).setOnClickListener {
            store.dispatch(AuthActions.ShowInviteInput)
        }
    }
}
