/*
 * Shows a bottom sheet where the user picks an audiobook standby option from a radio list, then
 * passes the choice to the audiobook media service. An inner Epoxy controller reads the standby
 * option from app state into Props and builds the rows from them. A click calls setStandby on a
 * lazily built media controller and closes the sheet. The Epoxy controller lives from
 * onViewCreated to onDestroyView, where the media controller is also disconnected. A browser
 * subscription is held from onStart to onStop, and its errors are only logged.
 */
package com.garvira.android.ui

import android.app.Dialog
import android.content.ComponentName
import android.os.Bundle
import android.support.v4.media.MediaBrowserCompat
import android.view.View
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.RecyclerView
import app.auth.AppComponent
import com.garvira.android.components.CellData
import com.garvira.android.components.KeyedCellModelQ
import com.garvira.android.components.OsCellCheckbox
import com.garvira.android.components.SpacerCell
import com.garvira.android.extensions.configurePeekHeight
import com.garvira.android.features.audiobook.AudioBookMediaController
import com.garvira.android.flux.states.AudioBookPlayerState.StandbyState
import com.garvira.android.features.audiobook.AudioBookService
import com.garvira.android.flux.states.AppState
import com.garvira.android.ui.base.BaseConnectedEpoxyController
import app.resources.ResourceIds
import app.resources.StringIds
import app.resources.ViewIds

/** The label of a standby option's row. */
private fun StandbyState.StandbyOption.labelResId(): Int = when (this) {
    // This when has no else branch, so adding an option to the enum will not compile until that
    // option gets a label here.
    StandbyState.StandbyOption.DISABLED -> StringIds.standbyDisabled
    StandbyState.StandbyOption.CHAPTERS_END -> StringIds.standbyChaptersEnd
}

class StandbyBottomSheet : BaseBottomSheetFragment(ResourceIds.standbyBottomSheet), AppComponent {
    /**
     * This is nullable so the view-bound controller can be released in onDestroyView. It is
     * non-null only while the view exists.
     */
    private var controller: EpoxyController? = null

    /**
     * A null standby leaves every radio row unchecked, because no option equals null.
     */
    data class Props(
        val standby: StandbyState.StandbyOption?,
        val standbyRemainingTime: Long?
    )

    private inner class EpoxyController(
        lifecycleOwner: LifecycleOwner
    ) : BaseConnectedEpoxyController<Props>(lifecycleOwner) {

        /**
         * Only the two standby fields are taken from the audiobook player state.
         */
        override fun mapStateToProps(state: AppState): Props {
            return Props(
                standby = state.audioBookPlayer.standby,
                standbyRemainingTime = state.audioBookPlayer.standbyTimeMillis
            )
        }
        override fun buildModels() {
            with(props) {
                SpacerCell("firstSpacer", 16f).addTo(this@EpoxyController)

                KeyedCellModelQ(
                    "Standby title",
                    CellData(textResId = StringIds.standbyTitle)
                ).addTo(this@EpoxyController)

                SpacerCell("secondSpacer", 16f).addTo(this@EpoxyController)

                // One radio row is built per enum value, in declaration order, so DISABLED comes
                // before CHAPTERS_END. A row is checked only when it equals props.standby.
                for (i: StandbyState.StandbyOption in StandbyState.StandbyOption.values()) {
                    OsCellCheckbox.OsCellCheckboxModel(
                        OsCellCheckbox.CellCheckboxConfig(
                            style = OsCellCheckbox.CheckboxStyle.RADIO,
                            textRes = i.labelResId(),
                            checked = standby == i
                        ).also { config ->
                            config.onClick = {
                                onSelected(i)
                            }
                        }
                    ).addTo(this@EpoxyController)
                }
            }

        }

        /**
         * This sends the choice and closes the sheet at once without touching props. Which row is
         * checked still comes only from app state through mapStateToProps.
         */
        fun onSelected(standby: StandbyState.StandbyOption) {
            model.setStandby(standby)
            dismiss()
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        dialog.configurePeekHeight()
        return dialog
    }

    /**
     * The media controller is built on first use, normally the subscribe call in onStart. This
     * first use needs an attached context, because requireContext throws otherwise.
     */
    private val model by lazy {
        AudioBookMediaController(
            requireContext(),
            ComponentName(
                requireContext(),
                AudioBookService::class.java
            ),
            AudioBookMediaController.PlayerSource.FULL_PLAYER
        )
    }

    /**
     * The controller is dropped so the destroyed view's adapter is not kept. If model was never
     * used, reading it here builds the media controller only to disconnect it.
     */
    override fun onDestroyView() {
        controller = null
        model.disconnect()
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The fragment is the lifecycle owner. The adapter is attached to the recycler view before
        // the first model build is requested.
        controller = EpoxyController(this)
        with(view) {
            findViewById<RecyclerView>(ViewIds.recyclerView).apply {
                adapter = controller?.adapter
            }
        }
        controller?.requestModelBuild()
    }

    override fun onStart() {
        super.onStart()
        // onStop unsubscribes with the same id and the same callback object, so these two calls
        // must stay in step.
        model.subscribe("content_id", subscriptionCallback)
    }

    override fun onStop() {
        super.onStop()
        model.unsubscribe("content_id", subscriptionCallback)
    }

    /**
     * This is declared below onStart, but property initializers run at construction, so it is set
     * before any lifecycle callback uses it.
     */
    private val subscriptionCallback = object : MediaBrowserCompat.SubscriptionCallback() {
        override fun onChildrenLoaded(parentId: String, children: List<MediaBrowserCompat.MediaItem>) {
            // Loaded children are not used by this sheet.
        }

        override fun onError(parentId: String, options: Bundle) {
            super.onError(parentId, options)
            // The error is only logged. The sheet stays open and the standby rows still work.
            eventReporter.logError("audio book standby bottom sheet subscription error")
        }
    }
}
