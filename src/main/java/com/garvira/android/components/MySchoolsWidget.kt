/*
 * Shows up to three of the signed-in user's schools as a section inside a store-connected model.
 * mapStateToProps takes the first three school ids and compares the user's school count against
 * three, render hands the props to an inner controller whose setter triggers a rebuild, and that
 * controller lays out a header, one school cell per id and a footer spacer. The nested list is
 * wired once at inflation, and bind and unbind toggle its visibility.
 */
package com.garvira.android.components

import android.view.View
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.RecyclerView
import app.resources.ResourceIds
import app.resources.StringIds
import app.resources.ViewIds
import com.garvira.android.features.more.activities.SchoolsListActivity
import com.garvira.android.flux.states.AppState
import com.garvira.android.ui.UnpredictiveLinearLayoutManager
import com.garvira.android.ui.base.BaseEpoxyController
import com.garvira.android.ui.base.StoreEpoxyModel

class MySchoolsWidget {
    class EpoxyModel(owner: LifecycleOwner) : StoreEpoxyModel<EpoxyModel.Props>(owner, ResourceIds.mySchoolsWidget) {
        init {
            id("MySchoolsWidget")
        }

        data class Props(val schoolIds: List<String>, val hasMore: Boolean)

        private class InnerEpoxyController(private val owner: LifecycleOwner) : BaseEpoxyController() {
            var props: Props? = null
                set(value) {
                    field = value
                    // Every assignment rebuilds, including the first one from render.
                    requestModelBuild()
                }

            override fun buildModels() {
                // No models until props have been set.
                val props = props ?: return

                SectionMedium.SectionMediumModel(SectionMedium.SectionMediumData(
                        titleResId = StringIds.mySchoolsTitle,
                        moreButtonTitleResId = if (props.hasMore) StringIds.seeAllLabel else 0
                ).apply {
                    // The click starts the schools list whether or not the see-all label is shown.
                    onClick = {
                        SchoolsListActivity.start(this)
                    }
                }).addTo(this)

                // The last school cell has no separator: with two schools, only index 0 gets one.
                props.schoolIds.forEachIndexed { index, schoolId ->
                    SchoolCell.SchoolCellView(owner, SchoolCell.Data(
                            schoolId,
                            showSeparator = index + 1 < props.schoolIds.size
                    )).addTo(this)
                }

                SpacerCell("FooterSpacer", heightDp = 8f).addTo(this)
            }
        }

        /**
         * Created with the model and reused, since its adapter is attached only once in
         * onViewInflated.
         */
        private var controller = InnerEpoxyController(owner)

        override fun bind(view: View) {
            super.bind(view)
            view.findViewById<RecyclerView>(ViewIds.recyclerView).visibility = View.VISIBLE
        }

        override fun onViewInflated(view: View) {
            super.onViewInflated(view)
            // Layout manager and adapter are set on inflation, not on each bind, so rebinding
            // keeps the same adapter.
            view.findViewById<RecyclerView>(ViewIds.recyclerView).layoutManager = UnpredictiveLinearLayoutManager(view.context)
            view.findViewById<RecyclerView>(ViewIds.recyclerView).adapter = controller.adapter
        }

        override fun unbind(view: View) {
            // Hidden on unbind and made visible again in bind.
            view.findViewById<RecyclerView>(ViewIds.recyclerView).visibility = View.GONE
            super.unbind(view)
        }

        /**
         * A missing school list gives an empty list, and a missing count counts as 0; a count of 4
         * sets hasMore, a count of 3 does not.
         */
        override fun mapStateToProps(state: AppState) =
                Props(
                        state.users.schools[state.auth.id]?.take(3) ?: emptyList(),
                        (state.users.schoolCounts[state.auth.id] ?: 0) > 3)

        override fun render(props: Props, previousProps: Props?, view: View) {
            controller.props = props
        }
    }
}
