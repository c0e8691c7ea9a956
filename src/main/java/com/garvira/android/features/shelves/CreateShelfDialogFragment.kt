/*
 * Lets the user enter a shelf title and pick a privacy value, then dispatches a create-shelf
 * request to the store and closes itself. onViewCreated builds the form once. Props from
 * mapStateToProps supply the privacy values the picker offers, and render rewires the privacy
 * button to them. The keyboard Done action and the submit button both lead to the same submit
 * step, which reads the title from the view and the silent flag from the fragment arguments.
 */
package com.garvira.android.features.shelves

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import androidx.appcompat.widget.TooltipCompat
import androidx.lifecycle.lifecycleScope
import app.auth.AppConfig
import app.resources.R
import com.garvira.android.components.FormField
import com.garvira.android.components.SectionMedium
import com.garvira.android.extensions.requestFocusAndShowKeyboard
import com.garvira.android.flux.requests.ShelvesRequests
import com.garvira.android.flux.states.AppState
import com.garvira.android.flux.states.forCurrentUser
import com.garvira.android.models.PrivacyValue
import com.garvira.android.ui.BaseStateFragment
import com.garvira.android.ui.showPrivacyPopup
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.button.MaterialButton

class CreateShelfDialogFragment : BaseStateFragment<CreateShelfDialogFragment.Props>() {
    data class Props(
        val userPrivacyValues: List<PrivacyValue>
    ) {
        companion object PropsFactory {
            fun create(state: AppState): Props =
                Props(
                    AppConfig.publisherType.privacyValues.forCurrentUser(state)
                )
        }
    }

    /**
     * Selected privacy, starting at ME until selectPrivacy replaces it. submitShelf sends whatever
     * value it holds at that moment.
     */
    private var privacy: PrivacyValue = PrivacyValue.ME

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return super.onCreateDialog(savedInstanceState).apply {
            setOnShowListener { di -> expandBottomSheet(this, di) }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.dialog_create_shelf, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<SectionMedium>(R.id.header).bind(
            SectionMedium.SectionMediumData(titleResId = R.string.create_shelf_dialog_title)
        )
        // The Done action submits the same way as the submit button.
        view.findViewById<FormField>(R.id.titleField)
            .populate(type = FormField.InputType.TEXT, inputHintResId = R.string.space_shelf_title_hint, action = FormField.FormAction.Done { onTitleSubmitted() })
        // The click listener is set in render rather than here, because it needs the privacy
        // values carried by Props.
        view.findViewById<MaterialButton>(R.id.button_privacy).apply {
            setIconResource(privacy.icon)
            TooltipCompat.setTooltipText(this, getString(R.string.global_cd_privacy))
        }
        view.findViewById<Button>(R.id.button_submit).setOnClickListener(::onSubmitClicked)

        // Focus and keyboard are requested only once the view lifecycle reaches STARTED. The block
        // is suspended while the lifecycle is below that state.
        viewLifecycleOwner.lifecycleScope.launchWhenStarted {
            view.findViewById<FormField>(R.id.titleField).input.requestFocusAndShowKeyboard()
        }
    }

    override fun mapStateToProps(state: AppState): Props = Props.create(state)

    override fun render(props: Props, previousProps: Props?) {
        view?.apply {
            val privacyButton =
                this.findViewById<MaterialButton>(R.id.button_privacy) ?: return
            // The listener is replaced on every render, so a tap opens the picker with the latest
            // Props. If the button is missing, the method returns with nothing changed.
            privacyButton.setOnClickListener { onPrivacyButtonClicked(props, it) }
        }
    }

    private fun onTitleSubmitted() {
        submitShelf()
    }

    private fun onPrivacyButtonClicked(props: Props, view: View) {
        showPrivacyPicker(props.userPrivacyValues, view)
    }

    /**
     * Called by the privacy popup; it stores the value and shows its icon on the button.
     */
    private fun selectPrivacy(value: PrivacyValue) {
        privacy = value
        view?.findViewById<MaterialButton>(R.id.button_privacy)?.apply {
            setIconResource(value.icon)
        }
    }

    private fun onSubmitClicked(view: View) {
        submitShelf()
    }

    private fun submitShelf() {
        val title = view?.findViewById<FormField>(R.id.titleField)?.input?.text?.toString()

        // A null or blank title stops here without dispatching, so the dialog stays open.
        if (title.isNullOrBlank()) {
            return
        }

        store.dispatch(ShelvesRequests.CreateShelf(
            title = title,
            privacyValue = privacy,
            isSilent = isSilent
        ))

        // Uses the state-loss-tolerant dismiss, so a submit that arrives after state is saved does
        // not throw.
        dismissAllowingStateLoss()
    }

    /**
     * Requires the arguments Bundle that createInstance sets; checkNotNull throws
     * IllegalStateException when the fragment has no arguments.
     */
    private val isSilent: Boolean
        get() = checkNotNull(arguments).getBoolean(EXTRA_SILENT)

    /**
     * Only turns off hiding, so the sheet cannot be dragged away. It returns with nothing changed
     * when the dialog has no design_bottom_sheet view.
     */
    private fun expandBottomSheet(dialog: Dialog, di: DialogInterface) {
        val bottomSheet = dialog.findViewById<FrameLayout>(com.google.android.material.R.id.design_bottom_sheet) ?: return
        BottomSheetBehavior.from(bottomSheet).apply {
            isHideable = false
        }
    }

    private fun showPrivacyPicker(
        privacyValues: List<PrivacyValue>,
        anchor: View
    ) {
        privacyValues.showPrivacyPopup(
            anchor = anchor,
            onPrivacyValueSelected = ::selectPrivacy
        )
    }

    companion object Factory {
        private const val EXTRA_SILENT = "silent"

        /**
         * Stores the silent flag under EXTRA_SILENT, where isSilent later expects to find it.
         */
        fun createInstance(silent: Boolean = false): CreateShelfDialogFragment =
            CreateShelfDialogFragment().apply {
                arguments = Bundle().apply {
                    putBoolean(EXTRA_SILENT, silent)
                }
            }
    }
}
