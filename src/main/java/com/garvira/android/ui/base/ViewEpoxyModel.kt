/*
 * Epoxy model base for plain View layouts. It inflates the given layout, lets subclasses hook each
 * new inflation, tags the bound view with the model's tag, and holds the view while it is bound.
 */
package com.garvira.android.ui.base

import android.view.View
import android.view.ViewGroup
import androidx.annotation.CallSuper
import androidx.annotation.LayoutRes
import app.resources.ViewIds
import com.airbnb.epoxy.EpoxyModel

abstract class ViewEpoxyModel(@LayoutRes private val layoutRes: Int) : EpoxyModel<View>() {

    open val tag: Any? = null

    private var view: View? = null

    @CallSuper
    override fun bind(view: View) {
        super.bind(view)
        // The tag is set on bind and cleared on unbind, so a view recycled for another model never
        // keeps this one's tag.
        view.setTag(ViewIds.epoxyModelTag, tag)
        this.view = view
    }

    @CallSuper
    override fun unbind(view: View) {
        this.view = null
        view.setTag(ViewIds.epoxyModelTag, null)
        super.unbind(view)
    }

    protected open fun onViewInflated(view: View) { }

    /**
     * Final so that onViewInflated runs once per inflated view, not on every bind.
     */
    final override fun buildView(parent: ViewGroup): View {
        return super.buildView(parent).apply {
            onViewInflated(this)
        }
    }

    override fun getDefaultLayout(): Int = layoutRes

    // The tag takes part in the diff, so a model whose tag changed is bound again.
    override fun equals(other: Any?): Boolean = super.equals(other) && other is ViewEpoxyModel && other.tag == tag

    /**
     * Kotlin's hashCode on a null tag returns 0, so a model with no tag hashes to 31 times the
     * base hash.
     */
    override fun hashCode(): Int = 31 * super.hashCode() + tag.hashCode()
}
