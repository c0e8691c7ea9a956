/*
 * Inflates a reader settings panel and turns taps, switches and steppers into calls on Listener,
 * while setSettings pushes a ReaderSettings snapshot back into the controls. Click handlers and
 * stepper bounds are wired in onAttachedToWindow, and views are found through a per-panel cache.
 * Two ConstraintLayouts, the common and advanced pages, slide sideways by the panel width.
 * showAdvancedSettings and showCommonSettings cancel any running animation before switching.
 * setSettings clears listener while it updates the controls, so programmatic updates are not
 * reported as user changes.
 */
package com.garvira.android.features.reader.views

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.animation.AccelerateInterpolator
import android.widget.FrameLayout
import android.widget.RadioButton

import androidx.appcompat.widget.TooltipCompat
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat

import app.resources.IntegerIds
import app.resources.ResourceIds
import app.resources.StringIds
import app.resources.ViewIds

import com.garvira.android.features.reader.ChapterLinks
import com.garvira.android.features.reader.FontFamily
import com.garvira.android.features.reader.ReaderSettings
import com.garvira.android.features.reader.ReaderTheme
import com.garvira.android.features.reader.TextAlignment as ReaderTextAlignment
import com.garvira.android.ui.ThemableButton
import com.garvira.android.ui.ThemableImageView
import com.garvira.android.ui.ThemableSwitch
import com.garvira.android.ui.ThemableTextView
import com.google.android.material.button.MaterialButton

import util.DimenUtils

internal class ReaderSettingsPanel(context: Context, attrs: AttributeSet?) :
    FrameLayout(context, attrs) {
    /**
     * Receives each user change. The panel never updates its own settings field on these events,
     * so the displayed state changes only through setSettings.
     */
    interface Listener {
        fun onThemeChanged(theme: ReaderTheme)
        fun onFontFamilyChanged(fontFamily: FontFamily)
        fun onChapterLinkSelected(chapterLink: ChapterLinks)
        fun onTextAlignmentChanged(textAlignment: ReaderTextAlignment)
        fun onUseEditorStyleChanged(useEditorStyle: Boolean)
        fun onShowPageNumbersChanged(showPageNumbers: Boolean)
        fun onEnableChangePageWithVolumeChanged(enableChangePageWithVolume: Boolean)
        fun onLineSpacingChanged(value: Int)
        fun onWordSpacingChanged(value: Int)
        fun onLetterSpacingChanged(value: Int)
        fun onMoreRequested()
    }

    /**
     * Shared by both page transitions. A factor of 1.5 makes each slide start slower and speed up
     * more sharply than the default accelerate curve.
     */
    private val interpolator = AccelerateInterpolator(1.5f)

    /**
     * Holds the last snapshot passed to setSettings. It is null until then, and while it is null
     * the font and link buttons do nothing.
     */
    private var settings: ReaderSettings? = null
    /**
     * Every report goes through ?., so a null listener simply drops the event. setSettings relies
     * on this by nulling the field temporarily.
     */
    var listener: Listener? = null

    init {
        inflate(context, ResourceIds.readerSettingsPanel, this)
    }

    /**
     * Routes the click listeners wired in onAttachedToWindow by view id. An unlisted id or a null
     * view falls through with no effect.
     */
    private fun onPanelClick(view: View?) {
        when (view?.id) {
            ViewIds.whiteThemeButton -> listener?.onThemeChanged(ReaderTheme.WHITE)
            ViewIds.sepiaThemeButton -> listener?.onThemeChanged(ReaderTheme.SEPIA)
            ViewIds.grayThemeButton -> listener?.onThemeChanged(ReaderTheme.GRAY)
            ViewIds.blackThemeButton -> listener?.onThemeChanged(ReaderTheme.BLACK)
            ViewIds.previousFontFamilyButton -> cycleFontFamily(-1)
            ViewIds.nextFontFamilyButton -> cycleFontFamily(1)
            // Reports only when the current font size has a link in that direction. With no
            // settings, no font size or no link, the click does nothing.
            ViewIds.previousLinkButton -> {
                settings?.fontSize?.previousLink()?.let {
                    listener?.onChapterLinkSelected(it)
                }
            }
            ViewIds.nextLinkButton -> {
                settings?.fontSize?.nextLink()?.let {
                    listener?.onChapterLinkSelected(it)
                }
            }
            ViewIds.advancedSettingsButton -> showAdvancedSettings()
            ViewIds.commonSettingsButton -> showCommonSettings(animate = true)
            ViewIds.moreButton -> listener?.onMoreRequested()
        }
    }

    /**
     * Id-to-view map filled by findCachedView. It is never cleared, so views stay cached for the
     * panel's lifetime.
     */
    private var viewCache = mutableMapOf<Int, View>()

    private fun cycleFontFamily(delta: Int) {
        // Does nothing until setSettings has supplied a font family.
        val familyOrdinal = settings?.fontFamily?.ordinal ?: return

        // Wraps around at both ends of the font family list
        val fontFamilies = FontFamily.values()
        // Adding the list size before the modulo keeps the index non-negative when stepping back
        // from the first entry. For example, with four families, ordinal 0 and delta -1 give (0 -
        // 1 + 4) % 4 = 3, the last family.
        val newFontFamilyIndex =
            (familyOrdinal + delta + fontFamilies.size) % fontFamilies.size
        // Only reports the new family. The label changes when setSettings is called again.
        listener?.onFontFamilyChanged(fontFamilies[newFontFamilyIndex])
    }

    /**
     * Slides the common page off to the left by the panel width and slides the advanced page in to
     * translation 0.
     */
    private fun showAdvancedSettings() {
        // A cancelled ViewPropertyAnimator does not run its withEndAction, so cancelling first
        // drops a pending GONE from an earlier transition. Without this, a late GONE could hide
        // the page being shown.
        findCachedView<ConstraintLayout>(ViewIds.commonSettingsLayout)!!.animate().cancel()
        findCachedView<ConstraintLayout>(ViewIds.advancedSettingsLayout)!!.animate().cancel()

        val animationDuration =
            context.resources.getInteger(
                IntegerIds.animationDuration
            ).toLong()

        findCachedView<ConstraintLayout>(ViewIds.commonSettingsLayout)!!.also {
            it.animate()
                .setDuration(animationDuration)
                .setInterpolator(interpolator)
                .translationX(-this@ReaderSettingsPanel.width.toFloat())
                .withEndAction {
                    // Hidden only after the slide ends, so the page stays visible while it moves
                    // out.
                    findCachedView<ConstraintLayout>(ViewIds.commonSettingsLayout)!!.visibility = GONE
                }
                .start()
        }

        findCachedView<ConstraintLayout>(ViewIds.advancedSettingsLayout)!!.also {
            // Made visible before animating so the slide-in can be seen. It starts from wherever
            // the last transition or showCommonSettings(false) left it, normally one panel width
            // to the right.
            it.visibility = VISIBLE
            it.animate()
                .setDuration(animationDuration)
                .setInterpolator(interpolator)
                .translationX(0f)
                .start()
        }
    }

    /**
     * Brings back the common page. With animate false the pages are placed at once, and this needs
     * a measured width because the advanced page is parked at translationX equal to width.
     */
    fun showCommonSettings(animate: Boolean) {
        findCachedView<ConstraintLayout>(ViewIds.commonSettingsLayout)!!.animate().cancel()
        findCachedView<ConstraintLayout>(ViewIds.advancedSettingsLayout)!!.animate().cancel()

        if (animate) {
            val animationDuration =
                context.resources.getInteger(
                    IntegerIds.animationDuration
                ).toLong()

            findCachedView<ConstraintLayout>(ViewIds.commonSettingsLayout)!!.also {
                it.visibility = VISIBLE
                it.animate()
                    .setDuration(animationDuration)
                    .setInterpolator(interpolator)
                    .translationX(0f)
                    .start()
            }

            // Mirrors showAdvancedSettings: the advanced page slides right by the panel width and
            // is hidden when the slide ends.
            findCachedView<ConstraintLayout>(ViewIds.advancedSettingsLayout)!!.also {
                it.animate()
                    .setDuration(animationDuration)
                    .setInterpolator(interpolator)
                    .translationX(this@ReaderSettingsPanel.width.toFloat())
                    .withEndAction {
                        findCachedView<ConstraintLayout>(ViewIds.advancedSettingsLayout)!!.visibility = GONE
                    }
                    .start()
            }
        } else {
            findCachedView<ConstraintLayout>(ViewIds.commonSettingsLayout)!!.also {
                it.translationX = 0f
                it.visibility = VISIBLE
            }

            findCachedView<ConstraintLayout>(ViewIds.advancedSettingsLayout)!!.also {
                // Parks the hidden page one panel width to the right, which is the start point for
                // the slide-in in showAdvancedSettings.
                it.translationX = this@ReaderSettingsPanel.width.toFloat()
                it.visibility = GONE
            }
        }
    }

    /**
     * One listener is shared by the three spacing steppers. It tells them apart by comparing the
     * calling stepper with each cached view, then reports the Int that DimenUtils.round makes from
     * the value.
     */
    private val stepperListener = object : Stepper.ValueChangeListener {
        override fun onValueChanged(stepper: Stepper, value: Double) {
            when (stepper) {
                findCachedView<Stepper>(ViewIds.lineSpacingStepper) -> listener?.onLineSpacingChanged(
                    DimenUtils.round(value))
                findCachedView<Stepper>(ViewIds.wordSpacingStepper) -> listener?.onWordSpacingChanged(
                    DimenUtils.round(value))
                findCachedView<Stepper>(ViewIds.letterSpacingStepper) -> listener?.onLetterSpacingChanged(
                    DimenUtils.round(value))
            }
        }
    }

    /**
     * Looks up a view once and caches it. Misses are not cached, so an absent id is searched on
     * every call.
     */
    fun <T : View> findCachedView(id: Int): T? {
        var view = viewCache[id]

        if (view == null) {
            view = this.findViewById<T>(id)
            if (view != null) {
                viewCache[id] = view
            }
        }

        return view as T?
    }

    /**
     * Wires every control each time the panel is attached. Re-attaching sets the same listeners
     * again, replacing the earlier ones.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        // Theme buttons use click listeners, not check-change listeners, so setting isChecked in
        // setSettings does not report a theme change.
        findCachedView<RadioButton>(ViewIds.whiteThemeButton)!!.also {
            it.setOnClickListener { v -> onPanelClick(v) }
            TooltipCompat.setTooltipText(
                it,
                this@ReaderSettingsPanel.resources.getString(StringIds.whiteThemeTooltip)
            )
        }

        findCachedView<RadioButton>(ViewIds.sepiaThemeButton)!!.also {
            it.setOnClickListener { v -> onPanelClick(v) }
            TooltipCompat.setTooltipText(
                it,
                this@ReaderSettingsPanel.resources.getString(StringIds.sepiaThemeTooltip)
            )
        }

        findCachedView<RadioButton>(ViewIds.grayThemeButton)!!.also {
            it.setOnClickListener { v -> onPanelClick(v) }
            TooltipCompat.setTooltipText(
                it,
                this@ReaderSettingsPanel.resources.getString(StringIds.grayThemeTooltip)
            )
        }

        findCachedView<RadioButton>(ViewIds.blackThemeButton)!!.also {
            it.setOnClickListener { v -> onPanelClick(v) }
            TooltipCompat.setTooltipText(
                it,
                this@ReaderSettingsPanel.resources.getString(StringIds.blackThemeTooltip)
            )
        }

        findCachedView<ThemableButton>(ViewIds.previousFontFamilyButton)!!.also {
            it.setOnClickListener { v -> onPanelClick(v) }
        }

        findCachedView<ThemableButton>(ViewIds.nextFontFamilyButton)!!.setOnClickListener { v -> onPanelClick(v) }

        findCachedView<ThemableButton>(ViewIds.previousLinkButton)!!.setOnClickListener { v -> onPanelClick(v) }

        findCachedView<ThemableButton>(ViewIds.nextLinkButton)!!.setOnClickListener { v -> onPanelClick(v) }

        // The switch reaches only two alignments: checked means JUSTIFY and unchecked means LEFT.
        findCachedView<ThemableSwitch>(ViewIds.justifySwitch)!!.setOnCheckedChangeListener { _, isChecked ->
            listener?.onTextAlignmentChanged(
                if (isChecked) {
                    ReaderTextAlignment.JUSTIFY
                } else {
                    ReaderTextAlignment.LEFT
                }
            )
        }

        // The editor-style row's title, description and switch are looked up inside
        // editorStyleLayout rather than through the panel cache, so each lookup is limited to that
        // row.
        findCachedView<View>(ViewIds.editorStyleLayout)!!.findViewById<ThemableTextView>(ViewIds.titleTextView).text =
            context.getString(StringIds.editorStyleTitle)

        findCachedView<View>(ViewIds.editorStyleLayout)!!.findViewById<ThemableTextView>(ViewIds.descriptionTextView).text =
            context.getString(StringIds.editorStyleDescription)

        findCachedView<View>(ViewIds.editorStyleLayout)!!.findViewById<ThemableSwitch>(ViewIds.toggleSwitch)
            .setOnCheckedChangeListener { _, isChecked ->
                listener?.onUseEditorStyleChanged(isChecked)
            }

        findCachedView<ThemableSwitch>(ViewIds.pageNumbersSwitch)!!.setOnCheckedChangeListener { _, isChecked ->
            listener?.onShowPageNumbersChanged(isChecked)
        }

        findCachedView<ThemableSwitch>(ViewIds.volumeKeysSwitch)!!.setOnCheckedChangeListener { _, isChecked ->
            listener?.onEnableChangePageWithVolumeChanged(isChecked)
        }

        // Each spacing stepper allows whole steps from -5 to +5, shown with a sign. The listener
        // is attached last, so any re-clamping done by the bound setters is not reported.
        findCachedView<Stepper>(ViewIds.lineSpacingStepper)!!.also {
            it.minimumValue = -5.0
            it.maximumValue = 5.0
            it.stepValue = 1.0
            it.formatter = Stepper.Formatter.SignedFormatter
            it.listener = stepperListener
        }

        findCachedView<Stepper>(ViewIds.wordSpacingStepper)!!.also {
            it.minimumValue = -5.0
            it.maximumValue = 5.0
            it.stepValue = 1.0
            it.formatter = Stepper.Formatter.SignedFormatter
            it.listener = stepperListener
        }

        findCachedView<Stepper>(ViewIds.letterSpacingStepper)!!.also {
            it.minimumValue = -5.0
            it.maximumValue = 5.0
            it.stepValue = 1.0
            it.formatter = Stepper.Formatter.SignedFormatter
            it.listener = stepperListener
        }

        findCachedView<MaterialButton>(ViewIds.advancedSettingsButton)!!.setOnClickListener { v -> onPanelClick(v) }

        findCachedView<MaterialButton>(ViewIds.moreButton)!!.setOnClickListener { v -> onPanelClick(v) }

        findCachedView<MaterialButton>(ViewIds.commonSettingsButton)!!.setOnClickListener { v -> onPanelClick(v) }

        // The layouts are positioned from the panel width, so wait for a layout pass if needed
        if (this@ReaderSettingsPanel.width <= 0 ||
            this@ReaderSettingsPanel.height <= 0 ||
            this@ReaderSettingsPanel.isLayoutRequested
        ) {
            addOnLayoutChangeListener(object : OnLayoutChangeListener {
                override fun onLayoutChange(
                    v: View,
                    left: Int,
                    top: Int,
                    right: Int,
                    bottom: Int,
                    oldLeft: Int,
                    oldTop: Int,
                    oldRight: Int,
                    oldBottom: Int
                ) {
                    // Runs once: the listener removes itself on the first layout change, then
                    // places the pages using the now-known width.
                    v.removeOnLayoutChangeListener(this)
                    showCommonSettings(false)
                }
            })
        } else {
            // The width is already valid here, so the pages are placed immediately.
            showCommonSettings(false)
        }
    }

    /**
     * Returning true consumes every touch that no child handled, so touches on empty parts of the
     * panel do not fall through to views beneath it.
     */
    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        return true
    }

    /**
     * Pushes a snapshot into every control and keeps it for later clicks. Theme colors go to the
     * panel background and to containerLayout.
     */
    fun setSettings(settings: ReaderSettings) {
        // Detach the listener so that updating the controls does not report changes back
        val currentListener = listener

        // Every switch and stepper callback in this panel reads listener at call time, so clearing
        // this one field is enough to silence them all.
        listener = null

        this.settings = settings

        this.setBackgroundColor(ContextCompat.getColor(context, settings.theme.dividerColorRes))

        when (settings.theme) {
            ReaderTheme.WHITE -> findCachedView<RadioButton>(ViewIds.whiteThemeButton)!!.also {
                it.isChecked = true
            }
            ReaderTheme.SEPIA -> findCachedView<RadioButton>(ViewIds.sepiaThemeButton)!!.also {
                it.isChecked = true
            }
            ReaderTheme.GRAY -> findCachedView<RadioButton>(ViewIds.grayThemeButton)!!.also {
                it.isChecked = true
            }
            ReaderTheme.BLACK -> findCachedView<RadioButton>(ViewIds.blackThemeButton)!!.also {
                it.isChecked = true
            }
        }

        findCachedView<ThemableTextView>(ViewIds.fontFamilyTextView)!!.also {
            it.text = settings.fontFamily.displayName(context)
        }

        // Each link button is enabled only when the current font size has a link in that
        // direction. A null fontSize disables both.
        findCachedView<ThemableButton>(ViewIds.previousLinkButton)!!.also {
            it.isEnabled = settings.fontSize?.previousLink() != null
        }

        findCachedView<ThemableButton>(ViewIds.nextLinkButton)!!.also {
            it.isEnabled = settings.fontSize?.nextLink() != null
        }

        // The alignment images mirror the switch below. An alignment other than LEFT or JUSTIFY
        // leaves both unselected.
        findCachedView<ThemableImageView>(ViewIds.leftAlignmentImageView)!!.also {
            it.isSelected = settings.textAlignment == ReaderTextAlignment.LEFT
        }

        findCachedView<ThemableImageView>(ViewIds.justifyAlignmentImageView)!!.also {
            it.isSelected = settings.textAlignment == ReaderTextAlignment.JUSTIFY
        }

        findCachedView<ThemableSwitch>(ViewIds.justifySwitch)!!.also {
            it.isChecked = (settings.textAlignment == ReaderTextAlignment.JUSTIFY)
        }

        findCachedView<View>(ViewIds.editorStyleLayout)!!.findViewById<ThemableSwitch>(ViewIds.toggleSwitch).apply {
            isChecked = settings.useEditorStyle
        }

        findCachedView<ThemableSwitch>(ViewIds.pageNumbersSwitch)!!.also {
            it.isChecked = settings.showPageNumbers
        }

        findCachedView<ThemableSwitch>(ViewIds.volumeKeysSwitch)!!.also {
            it.isChecked = settings.enableChangePageWithVolume
        }

        // The stepper clamps stored spacing to -5..5, so an out-of-range value is shown at the
        // nearest bound. Its listener may fire, but the panel listener is null at this point.
        findCachedView<Stepper>(ViewIds.lineSpacingStepper)!!.also {
            it.value = settings.lineSpacing.toDouble()
        }

        findCachedView<Stepper>(ViewIds.wordSpacingStepper)!!.also {
            it.value = settings.wordSpacing.toDouble()
        }

        findCachedView<Stepper>(ViewIds.letterSpacingStepper)!!.also {
            it.value = settings.letterSpacing.toDouble()
        }

        findCachedView<ConstraintLayout>(ViewIds.containerLayout)!!.also {
            settings.theme.applyTo(it)
        }

        // The family label shows its name in that family's own typeface.
        findCachedView<ThemableTextView>(ViewIds.fontFamilyTextView)!!.also {
            it.typeface = settings.fontFamily.typeface(context)
        }

        // Restores the caller's listener only after all control updates have been made.
        listener = currentListener
    }
}
