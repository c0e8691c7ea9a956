/*
 * Dialog fragment base that inflates the layout given to its constructor, or falls back to the
 * superclass's view creation when no layout is given.
 */
package com.garvira.android.ui.base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import androidx.appcompat.app.AppCompatDialogFragment
import app.auth.AppComponent

abstract class BaseDialogFragment(@LayoutRes contentLayoutId: Int = 0) :
    AppCompatDialogFragment(), AppComponent {

    private val layoutId: Int = contentLayoutId

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // A layout id of 0 means no layout: takeIf turns it into null and the elvis falls through
        // to super. attachToRoot is false because the host attaches the view itself.
        return layoutId.takeIf { it != 0 }?.let {
            inflater.inflate(it, container, false)
        } ?: super.onCreateView(inflater, container, savedInstanceState)
    }
}
