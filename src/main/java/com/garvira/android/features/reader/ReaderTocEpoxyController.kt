package com.garvira.android.features.reader

import androidx.lifecycle.LifecycleOwner
import com.airbnb.epoxy.EpoxyModel
import com.garvira.android.components.CellView
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.ReaderPosition
import com.garvira.android.models.Segmentation
import com.garvira.android.ui.base.BaseConnectedEpoxyController

/**
 * The chapters of the form's segmentation, indented by level; the chapter that holds
 * [currentPosition] is [currentModel]. A pick asks for the chapter's first sentence.
 */
class ReaderTocEpoxyController(
    owner: LifecycleOwner,
    private val formId: String,
    private val currentPosition: ReaderPosition?,
    private val requestUpdatePosition: (ReaderPosition) -> Unit,
) : BaseConnectedEpoxyController<ReaderTocEpoxyController.Props>(owner) {

    data class Props(val segmentation: Segmentation?)

    /** The model of the chapter that holds the current position, after the last build. */
    var currentModel: EpoxyModel<*>? = null
        private set

    override fun mapStateToProps(state: AppState): Props = Props(
        state.reader.segmentationId?.takeIf { state.reader.formId == formId }
            ?.let { state.segmentations.objects[it] }
    )

    override fun buildModels() {
        currentModel = null
        val segmentation = props.segmentation ?: return
        val currentAsset = currentPosition?.let { segmentation.assetForSentence(it.sentenceId) }
        val currentIndex = currentAsset?.let { segmentation.spine.indexOf(it) } ?: -1
        // The current chapter is the last one that starts at or before the current asset.
        val currentChapter = segmentation.chapters.orEmpty().lastOrNull { chapter ->
            val index = chapter.assetId?.let { segmentation.spine.indexOf(it) } ?: -1
            index in 0..currentIndex
        }
        segmentation.chapters.orEmpty().forEachIndexed { i, chapter ->
            val firstSentenceId = chapter.assetId?.let { segmentation.resources[it]?.firstSentenceId }
            val data = CellView.CellData(
                title = chapter.title,
                paddingStartDp = 16f * chapter.level,
                showSeparator = true,
            )
            if (firstSentenceId != null) {
                data.onClickAction = {
                    requestUpdatePosition(ReaderPosition.Sentence(firstSentenceId, ReaderPosition.Source.Navigation))
                }
            }
            val model = CellView.DefaultCell(data).id("chapter", i.toLong())
            model.addTo(this)
            if (chapter == currentChapter) currentModel = model
        }
    }
}
