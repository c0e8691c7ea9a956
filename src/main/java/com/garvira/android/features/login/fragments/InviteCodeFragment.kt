/*
 * Takes an invite code, dispatches its lookup, and mirrors the auth state onto the form. The store
 * subscription opens in onCreate, before any view exists, so render drops those updates until
 * onViewCreated has filled in the field and calls render once with the current state; after that
 * each auth change re-renders. While the lookup is pending, the field and the button are disabled
 * and the spinner shows.
 */
package com.garvira.android.features.login.fragments

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import app.resources.ResourceIds
import app.resources.StringIds
import app.resources.ViewIds
import com.garvira.android.components.FormField
import com.garvira.android.flux.actions.AuthActions
import com.garvira.android.flux.connect
import com.garvira.android.flux.requests.AuthRequests
import com.garvira.android.flux.states.AppState
import com.garvira.android.flux.states.AuthState
import com.garvira.android.flux.states.LoginStatus
import tw.geothings.rekotlin.Action

/** Takes an invite code and looks it up; the lookup's error shows on the field. */
class InviteCodeFragment : BaseLoginFragment(ResourceIds.fragment_invite_code) {

    override fun getInitialAction(): Action = AuthActions.ShowInviteInput

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The selector narrows updates to the auth slice, and render gets that slice on each
        // change.
        connect(store, this, { state: AppState -> state.auth }) { auth, _ -> render(auth) }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The keyboard's Go action calls the same submitCode as the button, so both paths apply
        // the same check.
        view.findViewById<FormField>(ViewIds.codeField).populate(
            labelTextResId = StringIds.invite_code_label,
            inputHintResId = StringIds.invite_code_hint,
            type = FormField.InputType.CODE,
            action = FormField.FormAction.Go(::submitCode)
        )
        view.findViewById<Button>(ViewIds.submitButton).setOnClickListener { submitCode() }
        // Render here once, because any state delivered before the view existed was skipped by
        // render's null check.
        render(store.state.auth)
    }

    private fun submitCode() {
        // Trimming makes a code of spaces only count as empty.
        val code = view?.findViewById<FormField>(ViewIds.codeField)?.input?.text?.toString()?.trim()
        // An empty code sends nothing.
        if (!code.isNullOrEmpty()) {
            store.dispatch(AuthRequests.LookupInvite(code))
        }
    }

    private fun render(auth: AuthState) {
        val view = view ?: return
        val pending = auth.loginStatus == LoginStatus.INVITE_LOOKUP_PENDING
        view.findViewById<FormField>(ViewIds.codeField).apply {
            // A null errorMessage clears the status, so an earlier error goes away with the next
            // state.
            status = auth.errorMessage?.let { FormField.FormStatus.Error(it) }
            input.isEnabled = !pending
        }
        view.findViewById<Button>(ViewIds.submitButton).isEnabled = !pending
        view.findViewById<ProgressBar>(ViewIds.progressBar).visibility = if (pending) View.VISIBLE else View.GONE
    }
}
