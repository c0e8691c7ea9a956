package skinpicker

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import app.auth.AppDependencies
import com.garvira.android.extensions.dpToPx
import com.garvira.android.features.reactions.EmojiLibrary
import kotlin.math.roundToInt

/**
 * Shows [emoji] and each of its skins in a row above [anchor]. A tap closes the row and reports
 * the choice: null for the emoji itself, else the index of the skin in [EmojiLibrary.Emoji.skins].
 */
fun showSkinPicker(emoji: EmojiLibrary.Emoji, anchor: View, onSkinSelected: (Int?) -> Unit) {
    val context = anchor.context
    val size = context.dpToPx(40f).roundToInt()
    val padding = context.dpToPx(6f).roundToInt()
    val row = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        setBackgroundColor(0xFFFFFFFF.toInt())
        elevation = context.dpToPx(4f)
    }
    val popup = PopupWindow(row, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true)
    val choices = listOf<Pair<Int?, EmojiLibrary.Emoji>>(null to emoji) +
        (emoji.skins ?: emptyList()).mapIndexed { index, skin -> index to skin }
    for ((skinIndex, choice) in choices) {
        val imageView = ImageView(context).apply {
            layoutParams = LinearLayout.LayoutParams(size, size)
            setPadding(padding, padding, padding, padding)
            contentDescription = choice.char
            setOnClickListener {
                popup.dismiss()
                onSkinSelected(skinIndex)
            }
        }
        AppDependencies.requireUserSession().load(choice.getDrawableResId(context)).into(imageView)
        row.addView(imageView)
    }
    popup.showAsDropDown(anchor, 0, 0, Gravity.END)
}
