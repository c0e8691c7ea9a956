/*
 * Builds a debug screen that shows every style whose resource name starts with
 * "Widget.Garvira.TextView." or "TextAppearance.Garvira.". Each style is rendered as a fixed
 * sample string in the selected reader theme and font family, and each sample is followed by a
 * caption showing its measured metrics. The radio buttons update the two fields through
 * onOptionClicked, and every change rebuilds the whole list in updatePreview. A view's metrics
 * only exist after layout, so each sample either posts a metrics runnable at once or attaches a
 * one-shot layout listener that removes itself and then posts that runnable.
 */
package com.garvira.android.features.debug

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Rect
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.widget.TextViewCompat
import androidx.fragment.app.Fragment
import com.garvira.android.R
import com.garvira.android.extensions.dpToPx
import com.garvira.android.extensions.intPxToSp
import com.garvira.android.extensions.pxToSp
import com.garvira.android.features.reader.ReaderTheme
import kotlin.math.roundToInt

class TextStylePreviewFragment : Fragment() {
    /**
     * Selected theme. It is reset to WHITE whenever a new fragment instance is created, because
     * savedInstanceState is never read. updatePreview reads it to check the matching button and to
     * style the root.
     */
    private var theme = ReaderTheme.WHITE
    /**
     * Selects the font family in previewTypeface. The style of the current typeface, such as bold
     * or italic, is kept.
     */
    private var useSerifFont = true

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? = inflater.inflate(R.layout.fragment_debug_text_styles, container, false)

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?,
    ) {
        super.onViewCreated(view, savedInstanceState)
        // All six buttons share one handler, which tells them apart by view id.
        requireView().findViewById<RadioButton>(R.id.themeWhiteButton).setOnClickListener { onOptionClicked(it) }
        requireView().findViewById<RadioButton>(R.id.themeSepiaButton).setOnClickListener { onOptionClicked(it) }
        requireView().findViewById<RadioButton>(R.id.themeGrayButton).setOnClickListener { onOptionClicked(it) }
        requireView().findViewById<RadioButton>(R.id.themeBlackButton).setOnClickListener { onOptionClicked(it) }
        requireView().findViewById<RadioButton>(R.id.serifFontButton).setOnClickListener { onOptionClicked(it) }
        requireView().findViewById<RadioButton>(R.id.sansSerifFontButton).setOnClickListener { onOptionClicked(it) }
        // Performs the first render, so the checked button and samples match the field defaults
        // before any click.
        updatePreview()
    }

    /**
     * Updates whichever field the clicked id maps to, then rebuilds the preview. An unmatched id
     * leaves the state unchanged but still triggers a rebuild.
     */
    private fun onOptionClicked(view: View) {
        when (view.id) {
            R.id.themeWhiteButton -> {
                theme = ReaderTheme.WHITE
            }
            R.id.themeSepiaButton -> {
                theme = ReaderTheme.SEPIA
            }
            R.id.themeGrayButton -> {
                theme = ReaderTheme.GRAY
            }
            R.id.themeBlackButton -> {
                theme = ReaderTheme.BLACK
            }
            R.id.serifFontButton -> {
                useSerifFont = true
            }
            R.id.sansSerifFontButton -> {
                useSerifFont = false
            }
        }

        updatePreview()
    }

    @SuppressLint("SetTextI18n")
    private fun updatePreview() {
        val context = requireContext()

        // Checks the button that matches the current theme, so the UI stays in sync. A theme
        // outside these four checks no button.
        when (theme) {
            ReaderTheme.WHITE -> requireView().findViewById<RadioButton>(R.id.themeWhiteButton).setChecked(true)
            ReaderTheme.SEPIA -> requireView().findViewById<RadioButton>(R.id.themeSepiaButton).setChecked(true)
            ReaderTheme.GRAY -> requireView().findViewById<RadioButton>(R.id.themeGrayButton).setChecked(true)
            ReaderTheme.BLACK -> requireView().findViewById<RadioButton>(R.id.themeBlackButton).setChecked(true)
            else -> {
            }
        }
        // Clears all earlier rows so that repeated calls do not stack duplicate samples and
        // captions.
        requireView().findViewById<LinearLayout>(R.id.stylesContainer).removeAllViews()

        // Style resource names found by reflection, with '_' turned back into '.', sorted by name
        val reflectionStyles =
            R.style::class.java
                .fields
                .map { it.name.replace('_', '.') }
                .filter { it.startsWith("Widget.Garvira.TextView.") }
                .sorted()
        // Adds two rows for each style: the styled sample, then a caption that is filled in later
        // with its measurements.
        reflectionStyles
            .forEach { styleName ->
                val idOfStyle = resources.getIdentifier(styleName, "style", context.packageName)

                // The style is passed as defStyleRes with defStyleAttr 0, so its attributes,
                // including any singleLine setting, are applied at construction.
                val customTextView = TextView(context, null, 0, idOfStyle)
                // Replaces only the family. For example, a bold style previewed with sans-serif
                // selected becomes bold sans-serif.
                customTextView.typeface = previewTypeface(customTextView.typeface)

                // -1 is MATCH_PARENT and -2 is WRAP_CONTENT. The 32dp top margin separates
                // samples, while captions below use only 4dp so they stay attached to their
                // sample.
                val textViewLayoutParams = LinearLayout.LayoutParams(-1, -2)
                textViewLayoutParams.setMargins(
                    context.dpToPx(16f).roundToInt(),
                    context.dpToPx(32f).roundToInt(),
                    context.dpToPx(16f).roundToInt(),
                    0,
                )

                customTextView.layoutParams = textViewLayoutParams

                customTextView.text = "\u00c7'est \u00c9g\u00e9t \u012en pl\u00c0t\u0118\u00c1 qu\u00cam \u00e7'\u00c8st-\u00c5-d\u012er\u0118 d\u00d4n\u00c9c sc\u00cbl\u0118r\u012esqu\u0112 \u00c9g\u0118t s\u00c9d \u012eps\u00dcm, m\u00c3gn\u00c8s \u00c6\u00d9ct\u00d3r l\u012e\u00e7l\u00c5 h\u0100b\u00cft\u00c0ss\u0118"

                // Only styles that already made the view single-line get end ellipsizing. All
                // other samples wrap onto several lines.
                if (customTextView.isSingleLine) {
                    customTextView.isSingleLine = true
                    customTextView.ellipsize = TextUtils.TruncateAt.END
                }

                requireView()
                    .findViewById<LinearLayout>(R.id.stylesContainer)
                    .addView(customTextView)

                val metricsTextView = AppCompatTextView(context)

                val metricsLayoutParams = LinearLayout.LayoutParams(-1, -2)
                metricsLayoutParams.setMargins(
                    context.dpToPx(16f).roundToInt(),
                    context.dpToPx(4f).roundToInt(),
                    context.dpToPx(16f).roundToInt(),
                    0,
                )

                metricsTextView.layoutParams = metricsLayoutParams

                TextViewCompat.setTextAppearance(metricsTextView, R.style.debugMetricsText)

                requireView()
                    .findViewById<LinearLayout>(R.id.stylesContainer)
                    .addView(metricsTextView)

                // A view created a moment ago normally reports width 0 and a pending layout, so
                // the listener branch is the usual path. The post branch covers a view that is
                // already laid out.
                if (customTextView.width > 0 && customTextView.height > 0 && !customTextView.isLayoutRequested) {
                    Handler().post(
                        TextViewMetricsRunnable(
                            context,
                            customTextView,
                            metricsTextView,
                            styleName,
                        ),
                    )
                } else {
                    // The listener fires after the next layout and reads real sizes from there.
                    customTextView.addOnLayoutChangeListener(
                        TextViewLayoutListener(
                            context,
                            customTextView,
                            metricsTextView,
                            styleName,
                        ),
                    )
                }
            }

        // Runs a second pass for text appearances. These rows are appended after all widget rows,
        // because the container is not cleared between the two loops.
        val reflectionAppearanceStyles =
            R.style::class.java
                .fields
                .map { it.name.replace('_', '.') }
                .filter { it.startsWith("TextAppearance.Garvira.") }
                .sorted()
        reflectionAppearanceStyles
            .forEach { styleName ->
                val idOfStyle = resources.getIdentifier(styleName, "style", context.packageName)

                val customTextView = AppCompatTextView(context)

                val textViewLayoutParams = LinearLayout.LayoutParams(-1, -2)
                textViewLayoutParams.setMargins(
                    context.dpToPx(16f).roundToInt(),
                    context.dpToPx(32f).roundToInt(),
                    context.dpToPx(16f).roundToInt(),
                    0,
                )

                customTextView.layoutParams = textViewLayoutParams

                customTextView.text = "\u00c7'est \u00c9g\u00e9t \u012en pl\u00c0t\u0118\u00c1 qu\u00cam \u00e7'\u00c8st-\u00c5-d\u012er\u0118 d\u00d4n\u00c9c sc\u00cbl\u0118r\u012esqu\u0112 \u00c9g\u0118t s\u00c9d \u012eps\u00dcm, m\u00c3gn\u00c8s \u00c6\u00d9ct\u00d3r l\u012e\u00e7l\u00c5 h\u0100b\u00cft\u00c0ss\u0118"

                // The appearance is applied before the typeface is replaced, so the chosen family
                // overrides any family the appearance sets. The appearance's bold or italic style
                // is still carried over by previewTypeface.
                TextViewCompat.setTextAppearance(customTextView, idOfStyle)
                customTextView.typeface = previewTypeface(customTextView.typeface)

                if (customTextView.isSingleLine) {
                    customTextView.isSingleLine = true
                    customTextView.ellipsize = TextUtils.TruncateAt.END
                }

                requireView()
                    .findViewById<LinearLayout>(R.id.stylesContainer)
                    .addView(customTextView)

                val metricsTextView = AppCompatTextView(context)

                val metricsLayoutParams = LinearLayout.LayoutParams(-1, -2)
                metricsLayoutParams.setMargins(
                    context.dpToPx(16f).roundToInt(),
                    context.dpToPx(4f).roundToInt(),
                    context.dpToPx(16f).roundToInt(),
                    0,
                )

                metricsTextView.layoutParams = metricsLayoutParams

                TextViewCompat.setTextAppearance(metricsTextView, R.style.debugMetricsText)

                requireView()
                    .findViewById<LinearLayout>(R.id.stylesContainer)
                    .addView(metricsTextView)

                // Uses the same deferral as the widget loop, but with runnables that report no
                // leading.
                if (customTextView.width > 0 && customTextView.height > 0 && !customTextView.isLayoutRequested) {
                    Handler().post(
                        AppCompatTextViewMetricsRunnable(
                            context,
                            customTextView,
                            metricsTextView,
                            styleName,
                        ),
                    )
                } else {
                    customTextView.addOnLayoutChangeListener(
                        AppCompatTextViewLayoutListener(
                            context,
                            customTextView,
                            metricsTextView,
                            styleName,
                        ),
                    )
                }
            }

        // Sets the background first and then applies the theme to the same root, so anything
        // applyTo sets on this view wins.
        val scrollView = requireView().findViewById<ScrollView>(R.id.rootLayout)
        scrollView.setBackgroundResource(theme.dividerColorRes)

        theme.applyTo(requireView().findViewById<ScrollView>(R.id.rootLayout))
    }

    /**
     * A null current typeface falls back to Typeface.NORMAL.
     */
    private fun previewTypeface(current: Typeface?): Typeface =
        Typeface.create(
            if (useSerifFont) Typeface.SERIF else Typeface.SANS_SERIF,
            current?.style ?: Typeface.NORMAL,
        )

    /**
     * Fills a caption for an appearance sample with its text size and view height. textSize is
     * read in pixels and converted through the sp extensions. "%.1f" uses the default locale, so
     * some locales show a comma as the decimal separator.
     */
    class AppCompatTextViewMetricsRunnable(
        private val context: Context,
        private val textView: AppCompatTextView,
        private val subtitle: AppCompatTextView,
        private val label: String,
    ) : Runnable {
        override fun run() {
            val textSizeText = "%.1f".format(context.pxToSp(textView.textSize))
            val viewHeightText = "%.1f".format(context.intPxToSp(textView.height))

            subtitle.text = "$label\nText size: $textSizeText sp\nHeight: $viewHeightText sp"
        }
    }

    /**
     * Defers metrics for appearance samples until their first layout change.
     */
    class AppCompatTextViewLayoutListener(
        private val context: Context,
        private val textView: AppCompatTextView,
        private val subtitle: AppCompatTextView,
        private val label: String,
    ) : View.OnLayoutChangeListener {
        override fun onLayoutChange(
            v: View,
            left: Int,
            top: Int,
            right: Int,
            bottom: Int,
            oldLeft: Int,
            oldTop: Int,
            oldRight: Int,
            oldBottom: Int,
        ) {
            // Removes itself first, so later relayouts, such as those caused by the caption text
            // changing, do not post the runnable again.
            v.removeOnLayoutChangeListener(this)

            // Posting lets the current layout pass finish before the sizes are read.
            Handler().post(
                AppCompatTextViewMetricsRunnable(
                    context,
                    textView,
                    subtitle,
                    label,
                ),
            )
        }
    }

    /**
     * Fills a caption for a widget-style sample. It adds leading, which depends on the style's
     * line spacing.
     */
    class TextViewMetricsRunnable(
        private val context: Context,
        private val textView: TextView,
        private val subtitle: AppCompatTextView,
        private val label: String,
    ) : Runnable {
        override fun run() {
            val textSizeText = "%.1f".format(context.pxToSp(textView.textSize))

            // Leading is the distance between the bottoms of the first two lines. For example,
            // bottoms at 60px and 117px give 57px, which is then converted with intPxToSp. A
            // sample with fewer than two lines shows "-".
            val leadingText =
                if (textView.lineCount >= 2) {
                    val bounds1 = Rect()
                    textView.getLineBounds(0, bounds1)
                    val bounds2 = Rect()
                    textView.getLineBounds(1, bounds2)
                    val leadingPx = bounds2.bottom - bounds1.bottom

                    "%.1f".format(context.intPxToSp(leadingPx))
                } else {
                    "-"
                }

            // Reports height as the laid-out view height, including padding, converted to sp.
            val viewHeightText = "%.1f".format(context.intPxToSp(textView.height))

            subtitle.text =
                "$label\nText size: $textSizeText sp\nLeading: $leadingText sp\nHeight: $viewHeightText sp"
        }
    }

    /**
     * Defers metrics for widget-style samples. It mirrors AppCompatTextViewLayoutListener but
     * posts TextViewMetricsRunnable, which also reports leading.
     */
    class TextViewLayoutListener(
        private val context: Context,
        private val textView: TextView,
        private val subtitle: AppCompatTextView,
        private val label: String,
    ) : View.OnLayoutChangeListener {
        override fun onLayoutChange(
            v: View,
            left: Int,
            top: Int,
            right: Int,
            bottom: Int,
            oldLeft: Int,
            oldTop: Int,
            oldRight: Int,
            oldBottom: Int,
        ) {
            // Detaches after the first layout, so the runnable is posted once per sample.
            v.removeOnLayoutChangeListener(this)

            Handler().post(
                TextViewMetricsRunnable(
                    context,
                    textView,
                    subtitle,
                    label,
                ),
            )
        }
    }
}
