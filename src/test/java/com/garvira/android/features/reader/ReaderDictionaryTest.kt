package com.garvira.android.features.reader

import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.TextView
import com.garvira.android.R
import com.garvira.android.AppRun
import java.util.Locale
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The reader's dictionary, on a short sentence in the middle of a page: pressing it needs the text
 * laid out for real (native graphics), which a later reader in the same class would not frame, so
 * it has a class of its own; it runs through ReaderTest's reader.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ReaderDictionaryTest {
    private val reading = ReaderTest()
    @get:Rule val app = reading.app

    @Test fun aShortSelectionIsDefinedAndTranslated() {
        val reader = reading.openReader().get()
        fun panel(id: Int) = reader.findViewById<View>(R.id.dictionary_container).findViewById<TextView>(id)
        reading.longPress(reader, "\"Bingley.\"")
        reader.findViewById<View>(R.id.defineButton).performClick()
        reading.waitReading(reader) { panel(R.id.dictionaryEntryText)?.takeIf { it.isShown }?.text?.contains("A market town in West Yorkshire") == true }

        reader.onBackPressedDispatcher.onBackPressed()
        if (!reader.findViewById<View>(R.id.selection_actions).isShown) reading.longPress(reader, "\"Bingley.\"")
        reader.findViewById<View>(R.id.translateButton).performClick()
        reading.waitReading(reader) { AppRun.store.state.dictionary.translations.keys.any { it.text == "\"Bingley.\"" } }
        reading.waitReading(reader) { panel(R.id.resultLabel)?.takeIf { it.isShown }?.text?.toString() == "\"Bingley.\"" }

        // Another output language shows the panel again for it.
        val output = panel(R.id.outputLanguageDropdown) as AutoCompleteTextView
        val french = (0 until output.adapter.count).first { output.adapter.getItem(it) == Locale.FRENCH }
        output.onItemClickListener.onItemClick(null, output, french, 0)
        reading.waitReading(reader) { panel(R.id.outputLanguageDropdown)?.text?.toString() == "French" }
        reading.waitReading(reader) { AppRun.store.state.dictionary.translations.keys.any { it.outputLanguageTag == "fr" } }
    }
}
