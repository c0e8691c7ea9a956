/*
 * Re-dispatches the subclass's initial store action when the fragment resumes after a pause. A
 * one-shot skip flag, or the hosting login activity clearing its back stack, suppresses that
 * dispatch once.
 */
package com.garvira.android.features.login.fragments

import androidx.annotation.LayoutRes
import com.garvira.android.ui.base.CoroutineFragment
import tw.geothings.rekotlin.Action

abstract class BaseLoginFragment(@LayoutRes contentLayoutId: Int = 0) : CoroutineFragment(contentLayoutId) {

    abstract fun getInitialAction(): Action?

    private var paused: Boolean = false
    private var skipResume: Boolean = false

    fun setSkipResume(value: Boolean) {
        skipResume = value
    }

    override fun onPause() {
        this.paused = true
        super.onPause()
    }

    override fun onResume() {
        super.onResume()

        if (paused) {
            when {
                // The skip flag is reset here, so it suppresses only one resume. The first resume
                // never dispatches, because paused starts false and is set only in onPause.
                skipResume || (activity as? com.garvira.android.features.login.BaseLoginActivity)?.clearingBackStack == true -> {
                    skipResume = false
                }
                else -> {
                    getInitialAction()?.also { initialAction -> store.dispatch(initialAction) }
                }
            }
        }
    }
}
