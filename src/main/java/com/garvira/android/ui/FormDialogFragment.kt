/*
 * Bottom sheet form with one text field, an optional title and an optional submit button,
 * configured through arguments written by FormDialogBuilder. onViewCreated reads those arguments
 * to fill in the title, field and button. The field's Done action (single-line types only) and the
 * button both call submitInput, which runs the validator, then either shows the error or clears
 * the status, passes the text to onSubmit and dismisses. The sheet is expanded when shown, and
 * onStart focuses the input and shows the keyboard.
 */
package com.garvira.android.ui

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import androidx.annotation.StringRes
import app.resources.LayoutIds
import app.resources.ViewIds
import com.garvira.android.components.FormField
import com.garvira.android.extensions.requestFocusAndShowKeyboard
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog

class FormDialogFragment : BaseBottomSheetFragment(LayoutIds.sheet_form) {

  /**
   * Returns an error status for invalid text or null when the text passes; with no validator,
   * every input passes.
   */
  private var validator: ((String) -> FormField.FormStatus.Error?)? = null

  private var onSubmit: ((value: String) -> Unit)? = null

  /**
   * Returns silently if the view, field, input widget or its text is missing. Example: a validator
   * that rejects "" sets that error on the field, and the sheet stays open.
   */
  private fun submitInput() {
    val inputView = (view ?: return).findViewById<FormField>(ViewIds.field) ?: return
    val input = inputView.input ?: return
    val text = input.text?.toString() ?: return
    val error = validator?.invoke(text)
    if (error != null) {
      view?.findViewById<FormField>(ViewIds.field)?.status = error
      return
    }

    view?.findViewById<FormField>(ViewIds.field)?.status = null
    onSubmit?.invoke(text)
    dismiss()
  }

  override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
    val dialog = super.onCreateDialog(savedInstanceState) as BottomSheetDialog
    // This replaces the listener set in the base class, so configurePeekHeight does not run here;
    // the sheet is expanded instead.
    dialog.setOnShowListener { expandSheet(dialog, it) }
    return dialog
  }

  override fun onStart() {
    super.onStart()
    // Runs on every start, so the keyboard is shown again each time the fragment starts.
    view?.findViewById<FormField>(ViewIds.field)?.input?.apply { requestFocusAndShowKeyboard() }
  }

  @SuppressLint("ClickableViewAccessibility")
  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)

    // Literal text takes precedence over a resource id; with neither, the title is hidden.
    val titleText = arguments?.getCharSequence(ARG_TITLE)
    // getInt returns 0 for a missing key, and 0 is treated below as no resource.
    val titleTextResId = arguments?.getInt(ARG_TITLE_RES_ID)

    val titleTextView = view.findViewById<TextView>(ViewIds.title)
    when {
      titleText != null -> {
        titleTextView.text = titleText
        titleTextView.visibility = View.VISIBLE
      }
      titleTextResId != null && titleTextResId != 0 -> {
        titleTextView.text = view.context.getString(titleTextResId)
        titleTextView.visibility = View.VISIBLE
      }
      else -> titleTextView.visibility = View.GONE
    }

    // valueOf throws for a name that is not an InputType constant; a missing argument falls back
    // to TEXT.
    val type = arguments?.getString(ARG_TYPE)?.let {
      FormField.InputType.valueOf(it)
    } ?: FormField.InputType.TEXT


    val formField = view.findViewById<FormField>(ViewIds.field)
    formField.apply {
      val labelText = arguments?.getCharSequence(ARG_LABEL)
      val labelTextResId = arguments?.getInt(ARG_LABEL_RES_ID)
      val hintText = arguments?.getCharSequence(ARG_HINT)
      val hintTextResId = arguments?.getInt(ARG_HINT_RES_ID)
      val inputText = arguments?.getCharSequence(ARG_INPUT)
      // A missing key reads as false.
      val allowMentions = arguments?.getBoolean(ARG_ALLOW_MENTIONS) ?: false


      populate(
        labelText = labelText,
        labelTextResId = labelTextResId,
        inputHint = hintText,
        inputHintResId = hintTextResId,
        inputText = inputText,
        type = type,
        allowMentions = allowMentions,
        action = when (type) {
          // Multiline types get no Done action, so only the button submits for them.
          FormField.InputType.TEXT_MULTILINE, FormField.InputType.TEXT_MULTILINE_INFINITE -> null
          else -> FormField.FormAction.Done { submitInput() }
        },
      )
    }

    // Configures button
    val buttonText = arguments?.getCharSequence(ARG_BUTTON)
    // Same precedence as the title: literal text first, then a non-zero resource id, otherwise
    // hidden.
    val buttonTextResId = arguments?.getInt(ARG_BUTTON_RES_ID)
    view.findViewById<Button>(ViewIds.button).apply {
      when {
        buttonText != null -> {
          text = buttonText
          visibility = View.VISIBLE
        }
        buttonTextResId != null && buttonTextResId != 0 -> {
          text = view.context.getString(buttonTextResId)
          visibility = View.VISIBLE
        }
        else -> visibility = View.GONE
      }
      // A hidden button has its click listener cleared.
      if (visibility == View.VISIBLE) setOnClickListener { submitInput() }
      else setOnClickListener(null)
    }

    // Prevents parent scrolling for multiline scrolling
    formField.input.setOnTouchListener(::handleTouchIntercept)
  }


  /**
   * Held only in this instance's field, not in the arguments.
   */
  fun setOnSubmit(onSubmit: ((value: String) -> Unit)?) {
    this.onSubmit = onSubmit
  }

  fun setValidator(validator: ((value: String) -> FormField.FormStatus.Error?)?) {
    this.validator = validator
  }


  /**
   * Collects values and writes only the non-null ones into the argument Bundle; absent keys make
   * onViewCreated hide or default the matching parts.
   */
  class FormDialogBuilder {

    private var titleTextResId: Int? = null
    private var titleText: CharSequence? = null

    fun setTitleTextResId(titleTextResId: Int?) {
      this.titleTextResId = titleTextResId
    }

    private var labelText: CharSequence? = null

    @StringRes
    private var labelTextResId: Int? = null
    fun setLabelTextResId(labelTextResId: Int?) {
      this.labelTextResId = labelTextResId
    }

    private var hintText: CharSequence? = null

    private var hintTextResId: Int? = null
    fun setHintTextResId(hintTextResId: Int?) {
      this.hintTextResId = hintTextResId
    }

    private var inputText: CharSequence? = null
    fun setInputText(inputText: CharSequence?) {
      this.inputText = inputText
    }

    private var type = FormField.InputType.TEXT
    fun setType(type: FormField.InputType) {
      this.type = type
    }

    private var buttonText: CharSequence? = null

    private var buttonTextResId: Int? = null
    fun setButtonTextResId(buttonTextResId: Int?) {
      this.buttonTextResId = buttonTextResId
    }

    /**
     * Null omits the key, which onViewCreated then reads as false.
     */
    private var allowMentions: Boolean? = false
    fun setAllowMentions(allowMentions: Boolean?) {
      this.allowMentions = allowMentions
    }

    /**
     * The type is always written by name, so valueOf in onViewCreated receives a constant name.
     */
    fun build() = FormDialogFragment().apply {
      arguments = Bundle().apply {
        titleText?.let { putCharSequence(ARG_TITLE, it) }
        titleTextResId?.let { putInt(ARG_TITLE_RES_ID, it) }
        labelText?.let { putCharSequence(ARG_LABEL, it) }
        labelTextResId?.let { putInt(ARG_LABEL_RES_ID, it) }
        hintText?.let { putCharSequence(ARG_HINT, it) }
        hintTextResId?.let { putInt(ARG_HINT_RES_ID, it) }
        inputText?.let { putCharSequence(ARG_INPUT, it) }
        putString(ARG_TYPE, type.name)
        buttonText?.let { putCharSequence(ARG_BUTTON, it) }
        buttonTextResId?.let { putInt(ARG_BUTTON_RES_ID, it) }
        allowMentions?.let { putBoolean(ARG_ALLOW_MENTIONS, it) }
      }
    }
  }

  private companion object {

    /**
     * Keys shared by build and onViewCreated; both sides must use the same strings for values to
     * round-trip.
     */
    private const val ARG_TITLE = "title_text"
    private const val ARG_TITLE_RES_ID = "title_text_res_id"
    private const val ARG_BUTTON = "button_text"
    private const val ARG_BUTTON_RES_ID = "button_text_res_id"
    private const val ARG_LABEL = "label_text"
    private const val ARG_LABEL_RES_ID = "label_text_res_id"
    private const val ARG_HINT = "hint_text"
    private const val ARG_HINT_RES_ID = "hint_text_res_id"
    private const val ARG_INPUT = "input_text"
    private const val ARG_TYPE = "type"
    private const val ARG_ALLOW_MENTIONS = "allow_mentions"

    /**
     * Expanded with no collapsed stop and hideable, so dragging down hides the sheet instead of
     * collapsing it.
     */
    private fun expandSheet(dialog: BottomSheetDialog, di: DialogInterface) {
      val bottomSheet =
        dialog.findViewById<FrameLayout>(com.google.android.material.R.id.design_bottom_sheet)
          ?: return
      BottomSheetBehavior.from(bottomSheet).apply {
        state = BottomSheetBehavior.STATE_EXPANDED
        skipCollapsed = true
        isHideable = true
        isFitToContents = true
      }
    }

    /**
     * While a touch is in progress the parent is told not to intercept, so the input can scroll
     * itself; on ACTION_UP interception is allowed again.
     */
    private fun handleTouchIntercept(v: View, event: MotionEvent): Boolean {
      val action = event.actionMasked
      val parent = v.parent
      if (action == MotionEvent.ACTION_UP) {
        parent?.requestDisallowInterceptTouchEvent(false)
      } else {
        parent?.requestDisallowInterceptTouchEvent(true)
      }
      // Does not consume the event, so the input still handles the touch
      return false
    }
  }
}
