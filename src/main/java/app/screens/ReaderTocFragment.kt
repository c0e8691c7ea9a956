/*
 * Lists the table of contents for one form in an Epoxy recycler and lets the user jump to an
 * entry. newInstance writes the form id and the current reader position into the arguments. The
 * lazily built controller reads them and calls onPositionSelected when an entry is chosen; that
 * dispatches the new position and finishes the activity. After the controller's first model build,
 * the list scrolls so the current entry sits a few rows below the top.
 */
package app.screens

import android.os.Bundle
import androidx.recyclerview.widget.RecyclerView
import app.resources.R
import com.airbnb.epoxy.DiffResult
import com.airbnb.epoxy.OnModelBuildFinishedListener
import com.garvira.android.extensions.readFormId
import com.garvira.android.extensions.readReaderPosition
import com.garvira.android.extensions.writeFormId
import com.garvira.android.extensions.writeReaderPosition
import com.garvira.android.features.reader.ReaderTocEpoxyController
import com.garvira.android.flux.actions.ReaderActions
import com.garvira.android.models.ReaderPosition
import com.garvira.android.ui.base.EpoxyFragment
import kotlin.math.max

class ReaderTocFragment : EpoxyFragment(R.layout.fragment_epoxy_recycler) {
    companion object {
        fun newInstance(formId: String, currentPosition: ReaderPosition?) = ReaderTocFragment().also {
            it.arguments = Bundle().apply {
                writeFormId(formId)
                writeReaderPosition(currentPosition)
            }
        }
    }

    /**
     * Null when no position was written; the controller receives it as it is.
     */
    private val currentPosition get() =
        arguments?.readReaderPosition()

    /**
     * Throws when the arguments lack an id, so instances must come from newInstance.
     */
    private val formId get() =
        arguments?.readFormId() ?: error("Required value was null.")

    // region internal

    private fun onPositionSelected(position: ReaderPosition) {
        // The chosen position goes to the store first, and then the activity holding the list is
        // closed.
        store.dispatch(ReaderActions.SetCurrentPosition(position))

        // Close the toc fragment
        activity?.finish()
    }

    // endregion internal

    // region render

    override val recyclerView: RecyclerView?
        get() {
            // Null until the fragment's view exists.
            return view?.findViewById(R.id.recyclerView)
        }

    // endregion render

    // region controller

    private val controllerLazy = lazy { ReaderTocEpoxyController(
        this,
        formId = formId,
        currentPosition = currentPosition,
        requestUpdatePosition = ::onPositionSelected
    ) }

    /**
     * The controller is created once, on first access, and reads formId and currentPosition from
     * the arguments at that moment. That access happens no later than onCreate.
     */
    val controller get() = controllerLazy.value

    override fun createController() = controller

    // endregion controller

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        controller.addModelBuildListener(object : OnModelBuildFinishedListener {
            override fun onModelBuildFinished(result: DiffResult) {
                // Removing the listener makes the scroll happen only after the first build, not on
                // later rebuilds.
                controller.removeModelBuildListener(this)

                controller.currentModel ?.let {
                    val position = controller.adapter.getModelPosition(it)
                    // Leaves up to three entries above the current one: model position 10 scrolls
                    // to 7, and position 1 scrolls to 0.
                    val index = max(0, position - 3)

                    recyclerView?.scrollToPosition(index)
                }
            }
        })
    }
}
