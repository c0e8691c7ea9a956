package com.garvira.android.components

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import android.widget.CompoundButton
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory
import androidx.core.widget.ImageViewCompat
import app.auth.AppDependencies
import app.resources.ColorIds
import app.resources.DimenIds
import app.resources.ResourceIds
import app.resources.ViewIds
import com.garvira.android.ui.base.ViewEpoxyModel
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target
import images.ImageUrls

/**
 * A selectable row: an icon or image, a name, and a radio button or a check box on the end.
 * The row takes the click; the button only shows the state.
 */
class OsCellCheckbox(
    context: Context,
    attrs: AttributeSet?
) : FrameLayout(context, attrs) {

    enum class CheckboxStyle { CHECKBOX, RADIO }

    init {
        inflate(context, ResourceIds.osCellCheckbox, this)
    }

    private val iconView: ImageView = findViewById(ViewIds.iconView)
    private val nameView: TextView = findViewById(ViewIds.nameView)
    private val radioButton: CompoundButton = findViewById(ViewIds.radioButton)
    private val checkBox: CompoundButton = findViewById(ViewIds.checkBox)
    private val separatorView: View = findViewById(ViewIds.separatorView)

    private var style = CheckboxStyle.CHECKBOX
    private var roundedImage = true

    /** Loads an image into the icon, cut round unless the row says otherwise. */
    val iconTarget: Target = object : Target {
        override fun onBitmapLoaded(bitmap: Bitmap, from: Picasso.LoadedFrom?) {
            ImageViewCompat.setImageTintList(iconView, null)
            iconView.setImageDrawable(
                if (roundedImage) {
                    RoundedBitmapDrawableFactory.create(resources, bitmap).apply { isCircular = true }
                } else {
                    BitmapDrawable(resources, bitmap)
                }
            )
            iconView.visibility = View.VISIBLE
        }

        override fun onBitmapFailed(errorDrawable: Drawable?) { }

        override fun onPrepareLoad(placeHolderDrawable: Drawable?) { }
    }

    fun setStyle(style: CheckboxStyle) {
        this.style = style
        radioButton.visibility = if (style == CheckboxStyle.RADIO) View.VISIBLE else View.GONE
        checkBox.visibility = if (style == CheckboxStyle.CHECKBOX) View.VISIBLE else View.GONE
    }

    /** A resource of 0 hides the icon; tint gives it the cell's icon colour. */
    fun setIcon(@DrawableRes iconRes: Int, tint: Boolean) {
        ImageViewCompat.setImageTintList(
            iconView,
            if (tint) ContextCompat.getColorStateList(context, ColorIds.defaultIconTint) else null
        )
        iconView.setImageResource(iconRes)
        iconView.visibility = if (iconRes != 0) View.VISIBLE else View.GONE
    }

    fun setText(text: CharSequence?) {
        nameView.text = text
    }

    fun setChecked(checked: Boolean) {
        radioButton.isChecked = checked
        checkBox.isChecked = checked
    }

    fun isChecked(): Boolean =
        if (style == CheckboxStyle.RADIO) radioButton.isChecked else checkBox.isChecked

    fun setShowSeparator(show: Boolean) {
        separatorView.visibility = if (show) View.VISIBLE else View.GONE
    }

    fun setOnClick(action: ((OsCellCheckbox) -> Unit)?) {
        if (action == null) {
            setOnClickListener(null)
        } else {
            setOnClickListener { action(this) }
        }
    }

    /**
     * Fills the row from config. A click runs onClick as it is; with onCheckedChange a radio is
     * checked and a check box toggled first.
     */
    fun bind(config: CellCheckboxConfig) {
        setStyle(config.style)
        roundedImage = config.roundedImage
        setText(config.name ?: if (config.textRes != 0) context.getString(config.textRes) else "")
        setIcon(config.iconRes, true)
        AppDependencies.requireUserSession().cancelRequest(iconTarget)
        config.imageUrl?.let { url ->
            val size = resources.getDimensionPixelSize(DimenIds.avatarSize)
            AppDependencies.requireUserSession().load(ImageUrls.resize(url, size)).into(iconTarget)
        }
        setChecked(config.checked)
        isEnabled = config.enabled
        setShowSeparator(false)
        setOnClick { cell ->
            config.onClick?.invoke(cell)
            config.onCheckedChange?.let { onCheckedChange ->
                cell.setChecked(if (config.style == CheckboxStyle.RADIO) true else !cell.isChecked())
                onCheckedChange(cell)
            }
        }
    }

    /**
     * What a row shows. The callbacks are outside the constructor, so they take no part in
     * equality: a rebuilt list with the same rows binds nothing again.
     */
    data class CellCheckboxConfig(
        val style: CheckboxStyle = CheckboxStyle.CHECKBOX,
        val name: CharSequence? = null,
        @StringRes val textRes: Int = 0,
        @DrawableRes val iconRes: Int = 0,
        val imageUrl: String? = null,
        val roundedImage: Boolean = true,
        val checked: Boolean = false,
        val enabled: Boolean = true
    ) {
        var onClick: ((OsCellCheckbox) -> Unit)? = null
        var onCheckedChange: ((OsCellCheckbox) -> Unit)? = null
    }

    class OsCellCheckboxModel(
        private val config: CellCheckboxConfig
    ) : ViewEpoxyModel(ResourceIds.osCellCheckboxModel) {

        init {
            // The checked state is left out, so a row keeps its id when it is selected.
            id("OsCellCheckbox", config.style.name, config.name, config.textRes.toString(),
                config.iconRes.toString(), config.imageUrl)
        }

        override val tag: CellCheckboxConfig get() = config

        override fun bind(view: View) {
            super.bind(view)
            (view as OsCellCheckbox).bind(config)
        }

        override fun unbind(view: View) {
            (view as OsCellCheckbox).setOnClick(null)
            AppDependencies.requireUserSession().cancelRequest(view.iconTarget)
            super.unbind(view)
        }

        // Same id with another config (checked, say) binds again.
        override fun equals(other: Any?): Boolean =
            super.equals(other) && other is OsCellCheckboxModel && other.config == config

        override fun hashCode(): Int = 31 * super.hashCode() + config.hashCode()
    }
}
