package tooltips

import android.view.View
import android.widget.Toast
import com.garvira.android.features.reactions.EmojiLibrary
import com.garvira.android.features.reactions.ReadmojiLibrary
import java.util.Locale

/**
 * The name of a reaction, shown when its picker cell is long pressed: in the device's language,
 * else in English, else the readmoji's own name (an emoji without a name shows nothing).
 */
object Tooltips {
    fun showReadmojiTooltip(readmoji: ReadmojiLibrary.Readmoji, anchor: View) {
        show(anchor, readmoji.titles[Locale.getDefault().language] ?: readmoji.titles["en"] ?: readmoji.name)
    }

    fun showEmojiTooltip(emoji: EmojiLibrary.Emoji, anchor: View) {
        val meta = emoji.meta ?: return
        (meta[Locale.getDefault().language] ?: meta["en"])?.let { show(anchor, it.name) }
    }

    private fun show(anchor: View, text: String) {
        Toast.makeText(anchor.context, text, Toast.LENGTH_SHORT).show()
    }
}
