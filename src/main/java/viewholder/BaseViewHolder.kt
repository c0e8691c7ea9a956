package viewholder

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import androidx.recyclerview.widget.RecyclerView

/**
 * A RecyclerView holder that inflates its layout into the parent and binds one item of type T.
 */
abstract class BaseViewHolder<T>(
    parent: ViewGroup,
    @LayoutRes layoutRes: Int
) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(layoutRes, parent, false)) {

    abstract fun bind(data: T)

    open fun unbind() { }
}
