/*
 * A labelled input widget that holds a label, a description, a plain or password text field, a
 * message line and a status area. The layout is inflated once in init and filled by populate.
 * populate chooses which of the two edit texts is shown from the InputType. The input property
 * resolves to that same field through the cached inputType, so for a password form populate must
 * run before input is read. status drives the status icon, spinner and text together. Child views
 * are found through a small id-keyed cache, and FormAction ties the keyboard's action key to an
 * optional callback.
 */
package com.garvira.android.components

import android.content.Context
import android.graphics.Typeface
import android.text.InputFilter
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.annotation.IdRes
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.widget.ImageViewCompat
import app.resources.ColorIds
import app.resources.DrawableIds
import app.resources.FontIds
import app.resources.ResourceIds
import app.resources.ViewIds
import com.garvira.android.extensions.getAppContext
import com.garvira.android.ui.GarviraEditText
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

/**
 * The constructor takes a non-null AttributeSet. The children are inflated into this frame by the
 * init block further down.
 */
class FormField @JvmOverloads constructor(context: Context, attrs: AttributeSet) : FrameLayout(context, attrs) {

    /**
     * Success and Error show a tinted icon and coloured text. Loading shows only the spinner, and
     * null hides the icon, the spinner and the text.
     */
    var status: FormStatus? = null
        set(value) {
            // Equal values are ignored, so setting Error(text = "x") again with the same text
            // redraws nothing. Data class equality applies, and Loading is a single object.
            if (field != value) {
                field = value

                when (value) {
                    is FormStatus.Success -> findCachedView<ImageView>(ViewIds.statusIcon).apply {
                        ImageViewCompat.setImageTintList(this, ContextCompat.getColorStateList(context, ColorIds.success))
                        setImageResource(DrawableIds.statusSuccess)
                        visibility = View.VISIBLE
                    }
                    is FormStatus.Error -> findCachedView<ImageView>(ViewIds.statusIcon).apply {
                        ImageViewCompat.setImageTintList(this, ContextCompat.getColorStateList(context, ColorIds.error))
                        setImageResource(DrawableIds.statusError)
                        visibility = View.VISIBLE
                    }
                    else -> findCachedView<ImageView>(ViewIds.statusIcon).apply {
                        // Resource id 0 removes the drawable before the icon is hidden.
                        setImageResource(0)
                        visibility = View.GONE
                    }
                }

                findCachedView<ProgressBar>(ViewIds.statusProgress).visibility = if (value === FormStatus.Loading) {
                    View.VISIBLE
                } else {
                    View.GONE
                }

                findCachedView<TextView>(ViewIds.statusText).apply {
                    when (value) {
                        is FormStatus.Success -> {
                            setTextColor(ContextCompat.getColor(context, ColorIds.success))
                            text = value.text
                        }
                        is FormStatus.Error -> {
                            setTextColor(ContextCompat.getColor(context, ColorIds.error))
                            // An explicit text wins over textResId. With neither (text null,
                            // textResId 0) the text becomes null, and the visibility step below
                            // hides the view.
                            text = value.text ?: if (value.textResId != 0) context.getString(value.textResId) else null
                        }
                        else -> {
                            // Loading and null reset the text to empty, which the visibility step
                            // then hides.
                            text = ""
                        }
                    }
                }

                findCachedView<TextView>(ViewIds.statusText).run {
                    // The line is visible only when the text has a non-space character, so
                    // Success(text = "  ") still hides it.
                    visibility = when {
                        text != null && !text.isNullOrBlank() -> View.VISIBLE
                        else -> View.GONE
                    }
                }
            }

        }

    /**
     * Every argument is optional. For each text slot a direct CharSequence beats its resource id,
     * and a null or 0 id falls back to an empty or null value. Each call rebinds label,
     * description, field choice, input, end icon, message and action.
     */
    fun populate(
            labelText: CharSequence? = null,
            @StringRes labelTextResId: Int? = null,
            descriptionText: CharSequence? = null,
            @StringRes descriptionTextResId: Int? = null,
            inputHint: CharSequence? = null,
            @StringRes inputHintResId: Int? = null,
            inputText: CharSequence? = null,
            @StringRes messageTextResId: Int? = null,
            messageText: CharSequence? = null,
            type: InputType = InputType.TEXT,
            allowMentions: Boolean? = false,
            minLines: Int = 1,
            action: FormAction? = null) {

        // Cache type
        inputType = type
        // Bind Label
        findCachedView<TextView>(ViewIds.label).run {
            // For example, labelText null with labelTextResId 0 gives "", and the check below
            // hides the label so it takes no space.
            text = labelText ?: if (labelTextResId != null && labelTextResId != 0) resources.getString(labelTextResId) else ""
            visibility = when {
                text != null && text.isNullOrBlank().not() -> View.VISIBLE
                else -> View.GONE
            }
        }
        // bind Description
        findCachedView<TextView>(ViewIds.description).run {
            text = descriptionText ?: if (descriptionTextResId != null && descriptionTextResId != 0) resources.getString(descriptionTextResId) else ""
            // A rich-text description's links answer taps.
            if (text is android.text.Spanned) movementMethod = android.text.method.LinkMovementMethod.getInstance()
            visibility = when {
                text != null && text.isNullOrBlank().not() -> View.VISIBLE
                else -> View.GONE
            }
        }

        // Handle switching out between GarviraEditText and TextInputEditText
        if (type == InputType.PASSWORD) {
            // Only one of the two fields is shown at a time. The password field sits inside its
            // TextInputLayout, which is shown and hidden with it.
            findCachedView<TextInputEditText>(ViewIds.passwordInput).visibility = View.VISIBLE
            findCachedView<TextInputLayout>(ViewIds.passwordInputLayout).visibility = View.VISIBLE
            findCachedView<GarviraEditText>(ViewIds.editText).visibility = View.GONE
        } else {
            findCachedView<TextInputLayout>(ViewIds.passwordInputLayout).visibility = View.GONE
            findCachedView<TextInputEditText>(ViewIds.passwordInput).visibility = View.GONE
            findCachedView<GarviraEditText>(ViewIds.editText).visibility = View.VISIBLE
            // allowMentions is nullable. Only true turns on the mention tokenizer, and only on the
            // plain field.
            if (allowMentions == true) {
                findCachedView<GarviraEditText>(ViewIds.editText).setMentionTokenizer()
            }
        }

        // Bind input
        input.run {
            // input resolves through the inputType set at the top of populate, so these settings
            // land on the field just made visible.
            hint = inputHint ?: if (inputHintResId != null && inputHintResId != 0) resources.getString(inputHintResId) else null
            setText(inputText ?: "", TextView.BufferType.EDITABLE)
            // Selects the whole preset text so typing replaces it. With empty text the selection
            // is 0..0.
            setSelection(0, text.length)
            inputType = type.inputType
            maxLines = type.maxLines
            // maxLines comes from the type and minLines from the argument. For example,
            // TEXT_MULTILINE gives at most 5 lines and TEXT gives 1.
            this.minLines = minLines

            // A null typeface or filter list leaves the field's current one in place. Type filters
            // are appended to the field's existing filters, not swapped in.
            type.typeface?.let { typeface = it }
            type.inputFilters?.let { filters = filters + it }
        }

        if (type == InputType.PASSWORD) {
            // The password toggle shows or hides the typed characters. Every other type gets no
            // end icon.
            findCachedView<TextInputLayout>(ViewIds.passwordInputLayout).endIconMode = TextInputLayout.END_ICON_PASSWORD_TOGGLE
            findCachedView<TextInputLayout>(ViewIds.passwordInputLayout).setEndIconTintList(ContextCompat.getColorStateList(context, ColorIds.passwordToggle))
        } else {
            findCachedView<TextInputLayout>(ViewIds.passwordInputLayout).endIconMode = TextInputLayout.END_ICON_NONE
        }

        // Bind Message
        findCachedView<TextView>(ViewIds.message).run {
            text = messageText ?: if (messageTextResId != null && messageTextResId != 0) resources.getString(messageTextResId) else ""
            visibility = when {
                text != null && text.isNullOrBlank().not() -> View.VISIBLE
                else -> View.GONE
            }
        }

        // Bind action
        input.run {
            // A non-null action sets the keyboard's action key and routes it to onEditorAction.
            // Null clears both, so an earlier action does not remain after populate runs again.
            if (action != null) {
                imeOptions = action.imeActionId
                setOnEditorActionListener { v, actionId, event -> onEditorAction(action, v, actionId, event) }
            } else {
                imeOptions = EditorInfo.IME_ACTION_NONE
                setOnEditorActionListener(null)
            }
        }
    }

    /**
     * Consumes the event only when the key matches the action and a handler exists. Next has no
     * handler, so false lets the system handle IME_ACTION_NEXT, which moves focus.
     */
    private fun onEditorAction(action: FormAction, v: TextView, actionId: Int, event: KeyEvent?): Boolean {
        return when {
            actionId == action.imeActionId && action.onClick != null -> {
                action.onClick?.invoke()
                true
            }
            else -> false
        }
    }

    /**
     * Resolves to the field for the last populated type. Before populate runs, it falls back to
     * the plain field.
     */
    val input: EditText
        get() = when (inputType) {
            InputType.PASSWORD -> findCachedView(ViewIds.passwordInput)
            else -> findCachedView(ViewIds.editText)
        }
    /**
     * Written only by populate and read by input.
     */
    private var inputType: InputType = InputType.TEXT

    /**
     * viewCache is declared below this block and initialized after it, so nothing here may call
     * findCachedView.
     */
    init { View.inflate(context, ResourceIds.formField, this) }

    // region Caching Logic
    private val viewCache: MutableMap<Int, View> = mutableMapOf()
    /**
     * Looks an id up once and then answers from viewCache. An id that is not found is not cached
     * and is searched again on every call.
     */
    fun <T : View> findCachedView(@IdRes id: Int): T {
        @Suppress("UNCHECKED_CAST")
        return (viewCache[id] ?: findViewById<View>(id)?.also { viewCache[id] = it }) as T
    }
    //endregion

    enum class InputType {
        /**
         * Each type maps to Android input flags, a line limit, an optional font and optional input
         * filters, all read by populate.
         */
        CODE, EMAIL, PASSWORD, PERSON_NAME, TEXT, TEXT_MULTILINE, TEXT_MULTILINE_INFINITE, USERNAME;

        val inputType: Int
            get() = when (this) {
                // CODE and USERNAME share the visible-password variation, whereas PASSWORD uses
                // the masked password variation.
                CODE -> android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                EMAIL -> android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
                PASSWORD -> android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD
                PERSON_NAME -> android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_VARIATION_PERSON_NAME or android.text.InputType.TYPE_TEXT_FLAG_CAP_WORDS
                TEXT -> android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                TEXT_MULTILINE, TEXT_MULTILINE_INFINITE -> android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE or android.text.InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                USERNAME -> android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
            }

        val maxLines: Int
            get() = when (this) {
                TEXT_MULTILINE -> 5
                // Int.MAX_VALUE lets the field grow without a line cap.
                TEXT_MULTILINE_INFINITE -> Int.MAX_VALUE
                else -> 1
            }

        val typeface: Typeface?
            get() = when (this) {
                // The font is loaded through the app context on every read, so no view Context is
                // needed.
                CODE, PASSWORD, USERNAME -> ResourcesCompat.getFont(getAppContext(), FontIds.inputFont)
                else -> null
            }

        val inputFilters: List<InputFilter>?
            get() = when (this) {
                // AllCaps upper-cases each typed character for CODE.
                CODE -> listOf(InputFilter.AllCaps())
                else -> null
            }
    }

    sealed class FormStatus {
        object Loading : FormStatus()

        /**
         * In the status setter, text takes precedence over textResId, and 0 means no resource.
         */
        data class Error(val text: CharSequence? = null, @StringRes val textResId: Int = 0) : FormStatus()

        data class Success(val text: CharSequence? = null) : FormStatus()
    }

    /**
     * imeActionId is both the key set on the keyboard and the id that onEditorAction matches
     * against.
     */
    sealed class FormAction(val imeActionId: Int) {
        object Next : FormAction(EditorInfo.IME_ACTION_NEXT)

        data class Done(override val onClick: () -> Unit) : FormAction(EditorInfo.IME_ACTION_DONE)

        data class Go(override val onClick: () -> Unit) : FormAction(EditorInfo.IME_ACTION_GO)

        /** Done without a handler: onEditorAction leaves it to the keyboard, which closes. */
        object CloseAction : FormAction(EditorInfo.IME_ACTION_DONE)

        /**
         * Defaults to null. Only Done and Go override it with a callback.
         */
        open val onClick: (() -> Unit)? = null
    }
}
