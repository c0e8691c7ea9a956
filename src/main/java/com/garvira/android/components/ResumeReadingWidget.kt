/*
 * Shows a home-screen section for resuming recently read books. The EpoxyModel maps app state to
 * Props: when offline, the downloaded forms sorted by read time; otherwise, up to ten ids from the
 * user's last-read shelf. render hands the Props to InnerEpoxyController, whose setter requests a
 * new model build. buildModels then shows a loading cell, a header with a book strip, or a
 * placeholder chosen by publisher type. onViewInflated attaches the controller's adapter to the
 * recycler, and bind and unbind toggle the recycler's visibility.
 */
package com.garvira.android.components

import android.view.View
import androidx.lifecycle.LifecycleOwner
import app.auth.AppComponent
import app.auth.AppConfig
import app.auth.PrivacyScope
import com.garvira.android.R
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.Shelf
import com.garvira.android.ui.UnpredictiveLinearLayoutManager
import com.garvira.android.ui.base.BaseEpoxyController
import com.garvira.android.ui.base.StoreEpoxyModel
import kotlinx.android.synthetic.main.widget_resume_reading.view.recyclerView

/**
 * A section that lets users resume most recently read books.
 */
class ResumeReadingWidget {

    class EpoxyModel(owner: LifecycleOwner): StoreEpoxyModel<EpoxyModel.Props>(owner, R.layout.widget_resume_reading) {
        /**
         * Created once per model and kept across binds, so its adapter can be attached to each
         * inflated view.
         */
        private val controller: InnerEpoxyController = InnerEpoxyController(owner)

        init {
            // The id is fixed, so any second instance in the same list would share this id.
            id("ResumeReadingWidget")
        }

        override fun bind(view: View) {
            super.bind(view)
            // Restores visibility that unbind clears, so a rebound view shows its list again.
            view.recyclerView.visibility = View.VISIBLE
        }

        override fun onViewInflated(view: View) {
            super.onViewInflated(view)
            // The recycler gets its own layout manager here, once per inflation, not on every
            // bind.
            view.recyclerView.layoutManager = UnpredictiveLinearLayoutManager(view.context)
            view.recyclerView.adapter = controller.adapter
        }

        override fun unbind(view: View) {
            view.recyclerView.visibility = View.GONE
            super.unbind(view)
        }

        override fun mapStateToProps(state: AppState): Props {
            // The same flag chooses the id source below and the header in buildModels, so the two
            // stay consistent.
            val isOffline = state.ui.isOffline
            return Props(
                    formIds = when {
                        isOffline -> {
                            // mapNotNull drops downloaded ids that have no entry in objects. When
                            // nothing is downloaded, the result is an empty list, which leads to
                            // the placeholder, not the loading cell.
                            val downloadedForms = state.forms.downloadStates.keys
                                    .mapNotNull { id -> state.forms.objects[id] }
                            // Forms without any read time sort last: with f1 unread and f2 read,
                            // compareValues(readTime(f2), null) is positive, so f1 goes after f2.
                            downloadedForms.sortedWith(ReadTimeComparator()).map { form ->
                                form.id
                            }
                        }
                        else -> {
                            // This is null when the shelves hold no entry for the user id or no
                            // last-read shelf, which shows the loading cell. Only the first ten
                            // ids are kept.
                            state.shelves.slugUserShelves[state.auth.id]?.get(Shelf.Slug.LAST_READ)?.items?.take(10)
                        }
                    },
                    isOffline = isOffline
            )
        }

        override fun render(props: Props, previousProps: Props?, view: View) {
            // Assigning props triggers requestModelBuild through the setter. previousProps is not
            // compared, so every render rebuilds the models.
            controller.props = props
        }

        data class Props(
                val formIds: List<String>?,
                val isOffline: Boolean
        )

        private class InnerEpoxyController(private val owner: LifecycleOwner): BaseEpoxyController(), AppComponent {

            var props: Props? = null
                set(value) {
                    field = value
                    // The setter rebuilds on every assignment, even when the value is equal to the
                    // previous one.
                    requestModelBuild()
                }

            override fun buildModels() {
                val formIds = props?.formIds
                // Defaults to online when props are unset, though unset props already end in the
                // loading branch.
                val isOffline = props?.isOffline ?: false
                when {
                    // Null ids mean the data is not ready yet. The early return keeps the
                    // placeholder from being added as well.
                    formIds == null -> {
                        LoadingCell("LoadingIndicator", 200f).addTo(this)
                        return
                    }
                    // An empty list falls through to the publisher-specific placeholder after this
                    // when.
                    formIds.isNotEmpty() -> {
                        when {
                            isOffline -> {
                                SectionMedium.SectionMediumModel(SectionMedium.SectionMediumData(
                                    titleResId = R.string.offlineSectionTitle,
                                    moreButtonTitleResId = R.string.offlineMoreButtonTitle
                                ).apply { onClick = OpenAppAction }).addTo(this)
                            }
                            else -> {
                                SectionMedium.SectionMediumModel(SectionMedium.SectionMediumData(
                                    titleResId = R.string.onlineSectionTitle,
                                    moreButtonTitleResId = R.string.onlineMoreButtonTitle
                                ).apply { onClick = OpenMyBooksAction }).addTo(this)
                            }
                        }
                        // The strip receives the same ids, in the order built by mapStateToProps.
                        BookStripCell(owner, FormNavigation(IdListSource.FormIds(formIds))).addTo(this)
                        SpacerCell("FooterSpacer", 8f).addTo(this)
                        return
                    }
                }
                // Publisher types other than EDUCATION and PUBLIC add no models, so the section
                // stays empty when there are no ids.
                when (AppConfig.publisherType) {
                    PrivacyScope.EDUCATION -> {
                        SpacerCell("TitleSpacer", 24f).addTo(this)
                        // The title and body cells use distinct keys, so they can be told apart
                        // within this controller.
                        KeyedReviewCell(
                            key = "Title",
                            data = CellData(
                                textResId = R.string.educationTitle,
                                textColorResId = R.color.titleColor,
                                maxLines = 4
                            )
                        ).addTo(this)
                        SpacerCell("BodySpacer", 12f).addTo(this)
                        KeyedDataCell(
                            key = "Body",
                            data = CellData(
                                textResId = R.string.educationBody,
                                textColorResId = R.color.bodyColor,
                                maxLines = 4
                            )
                        ).addTo(this)
                        SpacerCell("ButtonSpacer", 16f).addTo(this)
                        ButtonItemModel(
                            key = "ExploreClassicsButton",
                            data = LabelData(
                                labelTextResId = R.string.exploreClassicsLabel,
                                onClick = ExploreClassicsAction
                            )
                        ).addTo(this)
                        SpacerCell("FooterSpacer", 24f).addTo(this)
                    }
                    // Public users get a single text cell and a button that opens the Explore tab.
                    PrivacyScope.PUBLIC -> {
                        SpacerCell("PlaceholderSpacer", 24f).addTo(this)
                        KeyedCellModelQ(
                            key = "Placeholder",
                            data = CellData(
                                textResId = R.string.publicPlaceholder,
                                textColorResId = R.color.bodyColor,
                                maxLines = 4
                            )
                        ).addTo(this)
                        SpacerCell("ButtonSpacer", 12f).addTo(this)
                        ButtonItemModel(
                            key = "GoToBookstoreButton",
                            data = LabelData(
                                labelTextResId = R.string.goToBookstoreLabel,
                                onClick = GoToBookstoreAction
                            )
                        ).addTo(this)
                        SpacerCell("FooterSpacer", 24f).addTo(this)
                    }
                    else -> {}
                }
            }
        }
    }
}
