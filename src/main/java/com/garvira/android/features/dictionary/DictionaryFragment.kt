/*
 * Shows one translation for a DictionaryKey.Translation and lets the user bookmark it, hear its
 * text and change its input or output language. mapStateToProps builds Props from the current
 * AppState and from the key, source and course id stored in the arguments by newInstance. render
 * then sets the whole view from those props each time. Clicks never change the view directly: they
 * dispatch requests or actions to the store, and the next props passed to render show the result.
 * Source decides which header widgets appear, whether removing a bookmark asks first, and which
 * posting context goes with each request.
 */
package com.garvira.android.features.dictionary

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.TooltipCompat
import androidx.constraintlayout.widget.Group
import app.auth.AppDependencies
import com.garvira.android.extensions.LocaleExtensions
import com.garvira.android.extensions.getSerializableValue
import com.garvira.android.extensions.putCourseId
import com.garvira.android.extensions.putValue
import com.garvira.android.extensions.readCourseId
import com.garvira.android.extensions.setTextOrHide
import com.garvira.android.flux.actions.ReaderActions
import com.garvira.android.flux.requests.DictionaryRequests
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.DictionaryKey
import com.garvira.android.models.PostingContext
import com.garvira.android.models.ReadingContext
import com.garvira.android.models.TranslationEntry
import com.garvira.android.ui.LocaleListAdapter
import com.garvira.android.ui.base.StoreFragment
import com.google.android.material.button.MaterialButton
import resources.R
import speech.SpeechUtterance
import java.util.Comparator
import java.util.Locale
import kotlin.random.Random

class DictionaryFragment : StoreFragment<DictionaryFragment.Props>(R.layout.fragment_translation) {
    /**
     * entry stays null until the dictionary state holds a translation for the key, and render
     * shows its loading layout in that case.
     */
    data class Props(
        val key: DictionaryKey.Translation,
        val entry: TranslationEntry?,
        val formLanguageTag: String?,
        val postingContext: PostingContext?
    ) {
        companion object PropsFactory {
            fun create(
                appState: AppState,
                key: DictionaryKey.Translation,
                source: Source,
                courseId: String?
            ): Props {
                val entry = appState.dictionary.translations[key]
                // The form is looked up by the reader's formId, so formLanguageTag is null when no
                // such form is in state.
                val form = appState.forms.objects[appState.reader.formId]
                val formLanguage = form?.language
                // Posting context is chosen in order. READER takes the reader's reading context,
                // which may be null. Any other source uses Course(courseId) when a course id is
                // given and Me otherwise. For example, OTHER with course id "c1" gives
                // Course("c1") as a highlight posting context.
                val postingContext = if (source == Source.READER) {
                    appState.reader.readingContext?.asHighlightPostingContext
                } else if (courseId != null) {
                    ReadingContext.Course(courseId).asHighlightPostingContext
                } else {
                    ReadingContext.Me.asHighlightPostingContext
                }

                return Props(
                    key,
                    entry,
                    formLanguage,
                    postingContext
                )
            }
        }
    }

    companion object Factory {
        /**
         * The getters below throw IllegalStateException when the key or source is missing from the
         * arguments, so the fragment has to be created through this method.
         */
        fun newInstance(
            key: DictionaryKey.Translation,
            source: Source,
            courseId: String?
        ): DictionaryFragment {
            val fragment = DictionaryFragment()

            val args = Bundle()
            args.putValue("key", key)
            args.putSerializable("source", source)
            args.putCourseId(courseId)
            fragment.arguments = args

            return fragment
        }

        enum class Source {
            READER,
            OTHER,
        }
    }

    /**
     * Sorts by display name, which is localized in the default locale at the time of comparing.
     */
    private class LocaleNameComparator : Comparator<Locale> {
        override fun compare(lhs: Locale, rhs: Locale): Int =
            compareValues(lhs.displayName, rhs.displayName)
    }

    /**
     * Starts from "en", "es" and "fr", keeping those that LocaleExtensions.toLocale resolves. It
     * then adds the form locale and the device's supported locale when they are not already
     * present, so the list has no duplicates. With formLanguage "de" and an English device, an
     * English default locale gives English, French, German, Spanish.
     */
    private fun buildLanguageOptions(formLanguage: String?): List<Locale> {
        return listOf("en", "es", "fr").mapNotNull { LocaleExtensions.toLocale(it) }.toMutableList().apply {
            val formLocale = formLanguage?.let { LocaleExtensions.toLocale(it) }
            if (formLocale != null && !contains(formLocale)) {
                add(formLocale)
            }
            val deviceLocale = LocaleExtensions.supportedLocale(Locale.getDefault())
            if (deviceLocale != null && !contains(deviceLocale)) {
                add(deviceLocale)
            }
        }.sortedWith(LocaleNameComparator())
    }

    private val courseId: String?
        get() = arguments?.readCourseId()

    /**
     * Reads the bundle again on each access and throws when there are no arguments or no key.
     */
    private val translationKey: DictionaryKey.Translation
        get() = arguments?.let {
            it.getSerializableValue<DictionaryKey.Translation>("key")
        } ?: throw IllegalStateException()

    private val source: Source
        get() = arguments?.readSource() ?: throw IllegalStateException()

    /**
     * A missing or wrongly typed value becomes null through the safe cast, and the source getter
     * turns that null into an exception.
     */
    private fun Bundle.readSource(): Source? = getSerializable("source") as? Source

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A resource id of 0 removes the view's background.
        view.setBackgroundResource(0)
    }

    /**
     * Runs for each new app state. The key, source and course id always come from the arguments.
     */
    override fun mapStateToProps(appState: AppState): Props = Props.create(
        appState,
        translationKey,
        source,
        courseId
    )

    @SuppressLint("DefaultLocale")
    override fun render(props: Props, previousProps: Props?) {
        // render can be called while no view exists, and in that case it does nothing.
        val view = view ?: return

        // The reader layout shows the input text and the reader group. Other sources hide both and
        // show a line naming the input and output languages instead.
        if (source == Source.READER) {
            val inputTextLabel = view.findViewById<TextView>(R.id.inputTextLabel)
            inputTextLabel.setTextOrHide(props.key.text)
            view.findViewById<Group>(R.id.readerGroup).visibility = View.VISIBLE
            view.findViewById<TextView>(R.id.languages).visibility = View.GONE
        } else {
            view.findViewById<Group>(R.id.readerGroup).visibility = View.GONE
            view.findViewById<TextView>(R.id.inputTextLabel).visibility = View.GONE
            val languagesView = view.findViewById<TextView>(R.id.languages)
            languagesView.setTextOrHide(
                getString(
                    R.string.translation_languages,
                    LocaleExtensions.toLocale(props.key.inputLanguageTag)?.displayName?.capitalize(),
                    LocaleExtensions.toLocale(props.key.outputLanguageTag)?.displayName?.capitalize()
                )
            )
        }

        view.findViewById<MaterialButton>(R.id.listenButton).setOnClickListener {
            eventReporter.trackNamedEvent("Listen to Translated Text")
            // Speaks the key's own text in its input language, using a random id for the
            // utterance.
            AppDependencies.requireSpeechEngine().speak(
                listOf(
                    SpeechUtterance(
                        Random.nextInt(),
                        props.key.text
                    )
                ),
                Locale.forLanguageTag(props.key.inputLanguageTag)
            )
        }

        val entry = props.entry

        val bookmarkButton = view.findViewById<ImageButton>(R.id.bookmarkButton)
        val bookmarkListener: View.OnClickListener
        // A missing entry counts as not bookmarked, so the button offers to add a bookmark.
        if (entry == null || !entry.bookmarked) {
            bookmarkButton.setImageResource(R.drawable.ic_bookmark_outline)
            bookmarkButton.contentDescription = getString(R.string.add_bookmark)
            TooltipCompat.setTooltipText(bookmarkButton, getString(R.string.add_bookmark))
            bookmarkListener = View.OnClickListener {
                store.dispatch(
                    DictionaryRequests.AddTranslationBookmark(
                        props.key,
                        props.postingContext
                    )
                )
            }
        } else {
            bookmarkButton.setImageResource(R.drawable.ic_bookmark_filled)
            bookmarkButton.contentDescription = getString(R.string.remove_bookmark)
            TooltipCompat.setTooltipText(bookmarkButton, getString(R.string.remove_bookmark))
            bookmarkListener = View.OnClickListener {
                // Only the OTHER source asks for confirmation before removing. The reader removes
                // at once.
                if (source == Source.OTHER) {
                    val builder = AlertDialog.Builder(it.context)
                    builder.setMessage(R.string.remove_bookmark_confirmation)
                    builder.setPositiveButton(R.string.remove) { _, _ ->
                        store.dispatch(
                            DictionaryRequests.RemoveTranslationBookmark(
                                props.key,
                                props.postingContext
                            )
                        )
                    }
                    // A null listener means Cancel only closes the dialog.
                    builder.setNegativeButton(R.string.cancel, null)
                    builder.show()
                } else {
                    store.dispatch(
                        DictionaryRequests.RemoveTranslationBookmark(
                            props.key,
                            props.postingContext
                        )
                    )
                }
            }
        }
        // The listener is replaced on every render so that it uses the current props and bookmark
        // state.
        bookmarkButton.setOnClickListener(bookmarkListener)

        val inputLocale = LocaleExtensions.toLocale(props.key.inputLanguageTag)
        val formLocale = props.formLanguageTag?.let { LocaleExtensions.toLocale(it) }
        // The input list pins the form's locale at the top with a form-language marker. Its
        // preferred list also includes that locale.
        val inputAdapter = LocaleListAdapter(
            selectedLocale = inputLocale,
            topLocale = formLocale,
            topIndicatorResId = R.string.form_language,
            preferredLocales = buildLanguageOptions(props.formLanguageTag),
            otherLocales = LocaleExtensions.availableLocales()
        )
        val inputSpinner = view.findViewById<AutoCompleteTextView>(R.id.inputLanguageDropdown)
        inputSpinner.setAdapter(inputAdapter)
        // Items that are not a Locale are ignored. Any other pick dispatches a copy of the key
        // with only the input tag changed, so the text and output tag stay the same.
        inputSpinner.setOnItemClickListener { _, _, position, _ ->
            val locale = inputAdapter.getItem(position) as? Locale ?: return@setOnItemClickListener
            eventReporter.trackNamedEvent(
                "Change Translation Source Language",
                mapOf("source_language" to locale.toLanguageTag())
            )
            val key = props.key.copy(inputLanguageTag = locale.toLanguageTag())
            store.dispatch(
                ReaderActions.SetTranslationKey(
                    key,
                    props.postingContext
                )
            )
        }
        // Shows the capitalized display name of the argument key's input language, or an empty
        // field when the tag does not resolve.
        inputSpinner.setText(LocaleExtensions.toLocale(translationKey.inputLanguageTag)?.displayName?.capitalize() ?: "")

        // The output list has no pinned locale, and its preferred list leaves out the form
        // language.
        val outputAdapter = LocaleListAdapter(
            selectedLocale = LocaleExtensions.toLocale(props.key.outputLanguageTag),
            preferredLocales = buildLanguageOptions(null),
            otherLocales = LocaleExtensions.availableLocales()
        )
        val outputSpinner = view.findViewById<AutoCompleteTextView>(R.id.outputLanguageDropdown)
        outputSpinner.setAdapter(outputAdapter)
        // Works like the input picker but changes only the output tag.
        outputSpinner.setOnItemClickListener { _, _, position, _ ->
            val locale = outputAdapter.getItem(position) as? Locale ?: return@setOnItemClickListener
            eventReporter.trackNamedEvent(
                "Change Translation Target Language",
                mapOf("target_language" to locale.toLanguageTag())
            )
            val key = props.key.copy(outputLanguageTag = locale.toLanguageTag())
            store.dispatch(
                ReaderActions.SetTranslationKey(
                    key,
                    props.postingContext
                )
            )
        }
        outputSpinner.setText(LocaleExtensions.toLocale(translationKey.outputLanguageTag)?.displayName?.capitalize() ?: "")

        // Without an entry, the spinner shows only when the two tags differ. For example, "en" to
        // "en" hides it. The old result stays hidden, and the early return skips the result block.
        if (entry == null) {
            val progressBar = view.findViewById<ProgressBar>(R.id.loadingSpinner)
            progressBar.visibility = if (props.key.inputLanguageTag == props.key.outputLanguageTag) View.GONE else View.VISIBLE

            val resultTextView = view.findViewById<TextView>(R.id.resultLabel)
            resultTextView.visibility = View.GONE

            return
        }

        // Once an entry exists, the spinner is hidden and its result text is shown.
        val progressBar = view.findViewById<ProgressBar>(R.id.loadingSpinner)
        progressBar.visibility = View.GONE

        val resultTextView = view.findViewById<TextView>(R.id.resultLabel)
        resultTextView.text = entry.result
        resultTextView.visibility = View.VISIBLE
    }
}
