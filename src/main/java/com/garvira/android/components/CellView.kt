/*
 * Lays out a list cell with optional icons, texts, a separator and a click action, and binds it
 * from a CellData. The standalone view, the view holder and the list model all go through one
 * shared CellBinder, so a change to the binding rules reaches all three. Binding with data sets
 * every subview from that data. Binding with null only drops the click listener, and both unbind
 * paths do this before handing back to their base class.
 */
package com.garvira.android.components

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.annotation.StyleRes
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.widget.ImageViewCompat
import androidx.core.widget.TextViewCompat
import app.resources.ColorIds
import app.resources.ResourceIds
import app.resources.StyleIds
import app.resources.ViewIds
import com.garvira.android.extensions.dpToPx
import com.garvira.android.extensions.setSelectableBackground
import com.garvira.android.ui.base.ViewEpoxyModel
import kotlin.math.roundToInt
import viewholder.BaseViewHolder

class CellView(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    /**
     * Inflates the default cell layout into this frame, so the ViewIds lookups in CellBinder find
     * their children here.
     */
    init {
        inflate(context, ResourceIds.defaultCell, this)
    }

    fun bind(data: CellData?) {
        // The bound data is kept on the view as a tag
        setTag(ViewIds.dataTag, data)
        binder.bindView(this, data)
    }

    /**
     * Each text slot takes either a CharSequence or a string resource id. The CharSequence wins
     * when both are set, and an id of zero means none. An icon id of zero hides that icon.
     */
    data class CellData(
        @DrawableRes val startIconResId: Int = 0,
        @DrawableRes val endIconResId: Int = 0,
        @ColorRes val iconTintResId: Int = ColorIds.defaultIconTint,
        val topDescription: CharSequence? = null,
        val topDescriptionResId: Int = 0,
        val title: CharSequence? = null,
        @StringRes val titleResId: Int = 0,
        @StyleRes val titleTextAppearanceResId: Int = StyleIds.defaultTitleTextAppearance,
        @ColorRes val titleTextColorId: Int = 0,
        val titleMaxLines: Int? = null,
        val titleTruncateAt: TextUtils.TruncateAt? = null,
        val titleTextAlignment: Int = View.TEXT_ALIGNMENT_TEXT_START,
        val label: CharSequence? = null,
        @StringRes val labelResId: Int = 0,
        val bottomDescription: CharSequence? = null,
        val bottomDescriptionResId: Int = 0,
        val paddingStartDp: Float = 0f,
        val showSeparator: Boolean = false
    ) {
        /**
         * Declared in the class body, so Kotlin leaves it out of equals, hashCode and copy. Two
         * CellData that differ only in their action compare equal, and copy drops the action.
         */
        var onClickAction: ((Context) -> Unit)? = null

        /**
         * Lists every constructor property under the name Data. DefaultCell builds its model id
         * from this string.
         */
        override fun toString(): String {
            return "Data(startIconResId=$startIconResId, endIconResId=$endIconResId, " +
                "iconTintResId=$iconTintResId, topDescription=$topDescription, " +
                "topDescriptionResId=$topDescriptionResId, title=$title, titleResId=$titleResId, " +
                "titleTextAppearanceResId=$titleTextAppearanceResId, titleTextColorId=$titleTextColorId, " +
                "titleMaxLines=$titleMaxLines, titleTruncateAt=$titleTruncateAt, " +
                "titleTextAlignment=$titleTextAlignment, label=$label, labelResId=$labelResId, " +
                "bottomDescription=$bottomDescription, bottomDescriptionResId=$bottomDescriptionResId, " +
                "paddingStartDp=$paddingStartDp, showSeparator=$showSeparator)"
        }
    }

    private object CellBinder {
        fun bindView(view: View, data: CellData?) {
            // Null data only clears the click listener. Texts, icons, padding and background stay
            // as last bound until the next non-null bind.
            if (data == null) {
                view.setOnClickListener(null)
                return
            }

            with(view.findViewById<TextView>(ViewIds.topDescriptionView)) {
                // Example: with topDescription null and topDescriptionResId 0, the text becomes an
                // empty string, and the blank check below turns that into GONE.
                text = data.topDescription ?: if (data.topDescriptionResId != 0) {
                    view.resources.getString(data.topDescriptionResId)
                } else {
                    ""
                }
                visibility = if (text.isNotBlank()) View.VISIBLE else View.GONE
            }

            // The default tint id is nonzero, so tinting is on unless the caller passes 0. Passing
            // 0 clears any tint left on a reused view by an earlier bind.
            if (data.iconTintResId != 0) {
                val tintColor =
                    view.context.let { ContextCompat.getColorStateList(it, data.iconTintResId) }
                ImageViewCompat.setImageTintList(view.findViewById(ViewIds.startIconView), tintColor)
                ImageViewCompat.setImageTintList(view.findViewById(ViewIds.endIconView), tintColor)
            } else {
                ImageViewCompat.setImageTintList(view.findViewById(ViewIds.startIconView), null)
                ImageViewCompat.setImageTintList(view.findViewById(ViewIds.endIconView), null)
            }

            // A zero id hides the icon without clearing it, so the previous drawable stays set
            // while the icon is GONE.
            if (data.startIconResId != 0) {
                with(view.findViewById<ImageView>(ViewIds.startIconView)) {
                    visibility = View.VISIBLE
                    setImageResource(data.startIconResId)
                }
            } else {
                view.findViewById<ImageView>(ViewIds.startIconView).visibility = View.GONE
            }
            if (data.endIconResId != 0) {
                with(view.findViewById<ImageView>(ViewIds.endIconView)) {
                    visibility = View.VISIBLE
                    setImageResource(data.endIconResId)
                }
            } else {
                view.findViewById<ImageView>(ViewIds.endIconView).visibility = View.GONE
            }
            with(view.findViewById<TextView>(ViewIds.titleView)) {
                text = data.title ?: if (data.titleResId != 0) {
                    view.resources.getString(data.titleResId)
                } else {
                    ""
                }
                visibility =
                    if (text != null && text.isNotBlank()) View.VISIBLE else View.GONE
                // Null means no line limit, through Integer.MAX_VALUE, so a reused view never
                // keeps a limit from an earlier bind.
                maxLines = if (data.titleMaxLines != null) data.titleMaxLines else Integer.MAX_VALUE
                ellipsize = data.titleTruncateAt
                textAlignment = data.titleTextAlignment
                // The appearance is applied before the color, so any text color it carries is
                // replaced by the chosen color or the default title color.
                TextViewCompat.setTextAppearance(this, data.titleTextAppearanceResId)
                setTextColor(
                    ContextCompat.getColorStateList(
                        view.context,
                        if (data.titleTextColorId != 0) data.titleTextColorId else ColorIds.defaultTitleText
                    )
                )
            }
            with(view.findViewById<TextView>(ViewIds.labelView)) {
                text = data.label ?: if (data.labelResId != 0) {
                    view.resources.getString(data.labelResId)
                } else {
                    ""
                }
                visibility =
                    if (text != null && text.isNotBlank()) View.VISIBLE else View.GONE
            }
            with(view.findViewById<TextView>(ViewIds.bottomDescriptionView)) {
                text = data.bottomDescription ?: if (data.bottomDescriptionResId != 0) {
                    view.resources.getString(data.bottomDescriptionResId)
                } else {
                    ""
                }
                visibility = if (text.isNotBlank()) View.VISIBLE else View.GONE
            }
            with(view.findViewById<ConstraintLayout>(ViewIds.contentLayout)) {
                // Only the start padding is replaced; top, end and bottom keep the layout's
                // values. For example, a converted 24.5 px rounds to 25.
                setPaddingRelative(
                    view.context.dpToPx(data.paddingStartDp).roundToInt(),
                    paddingTop,
                    paddingEnd,
                    paddingBottom
                )
            }
            with(view.findViewById<View>(ViewIds.separatorView)) {
                visibility = if (data.showSeparator) View.VISIBLE else View.GONE
            }

            // With an action, the cell gets a selectable background and a listener that reads
            // onClickAction when clicked. Without one, the background is removed, so the cell
            // shows no press feedback.
            view.run {
                if (data.onClickAction != null) {
                    setSelectableBackground()
                    setOnClickListener { data.onClickAction?.invoke(view.context) }
                } else {
                    setBackgroundResource(0)
                    setOnClickListener(null)
                }
            }
        }
    }

    /**
     * Binds through the shared binder but does not store the data as a tag, unlike CellView.bind.
     */
    class CellViewHolder(
        parent: ViewGroup
    ) : BaseViewHolder<CellData>(
        parent, ResourceIds.defaultCell
    ) {

        override fun bind(data: CellData) {
            binder.bindView(itemView, data)
        }

        override fun unbind() {
            // Clearing the click listener before the base unbind keeps a reused view from firing
            // the previous item's action.
            binder.bindView(itemView, null)
            super.unbind()
        }
    }

    /**
     * List model for one cell. Equal CellData gives an equal model id.
     */
    class DefaultCell(
        private val data: CellData
    ) : ViewEpoxyModel(ResourceIds.defaultCell) {

        init {
            // The constructor property is already assigned when init runs, so tag returns it
            // here. The id comes from toString, which omits onClickAction.
            id("DefaultCell", tag.toString())
        }

        /**
         * Exposes the constructor data as the model tag, which both init and bind read.
         */
        override val tag: CellData get() = data

        override fun bind(view: View) {
            super.bind(view)
            binder.bindView(view, tag)
        }

        override fun unbind(view: View) {
            // Mirrors bind in reverse: the listener is cleared first, then the base class unbinds.
            binder.bindView(view, null)
            super.unbind(view)
        }
    }

    companion object {
        /**
         * CellBinder holds no state, so one object serves the view, the holder and the model
         * alike.
         */
        private val binder: CellBinder = CellBinder
    }
}
