/*
 * Builds a scrolling debug catalogue of UI components, with each component shown in several
 * variants. The fragment inflates its layout and gives the RecyclerView the adapter of a private
 * Epoxy controller. It then asks that controller to build its models. During the build,
 * buildModels calls addComponent once per component family. Each call wraps that family's sample
 * models in one EpoxyModelGroup, with spacers above and below and thin separators between models.
 * The group's id is the family title.
 */
package com.garvira.android.features.debug

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.epoxy.EpoxyModel
import com.airbnb.epoxy.EpoxyModelGroup
import com.garvira.android.components.CellView
import com.garvira.android.components.LargeSectionView
import com.garvira.android.components.LinkCell
import com.garvira.android.components.NavCellComponent
import com.garvira.android.components.SectionMedium
import com.garvira.android.components.SectionSmallView
import com.garvira.android.components.SpacerCell
import com.garvira.android.ui.base.BaseEpoxyController
import app.resources.ColorIds
import app.resources.DrawableIds
import app.resources.ResourceIds
import app.resources.ViewIds

class DebugComponentsFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(ResourceIds.fragmentDebugComponents, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // A new controller is made on each view creation and is kept in no field, so the adapter
        // is what keeps it reachable.
        val controller = EpoxyController()

        view.findViewById<RecyclerView>(ViewIds.recyclerView).adapter = controller.adapter
        // The controller produces no models until a build is requested, so without this call the
        // list stays empty.
        controller.requestModelBuild()
    }

    /**
     * Every addComponent call adds exactly one group model, so the order of the calls in
     * buildModels is the order on screen.
     */
    private class EpoxyController : BaseEpoxyController() {

        // Wraps the provided models in a titled group, separated by thin spacers
        private fun addComponent(
            title: String,
            provider: () -> List<EpoxyModel<*>>
        ) {
            // Fixed header for every group: a 16f top spacer, the title row, then a 1f separator
            // coloured with the separator colour.
            val items = mutableListOf<EpoxyModel<*>>(
                SpacerCell("TopSpacer", 16f),
                SectionSmallView.SectionSmallModel(SectionSmallView.Data(title)),
                SpacerCell("TopSeparator", 1f, backgroundResId = ColorIds.separator)
            )

            // Numbers the separators so that each one inside a group gets a distinct id, such as
            // ComponentSeparator0 and ComponentSeparator1 for two models.
            var i = 0

            // Each model is followed by its own separator, so N models give 3 + 2N + 1 items; the
            // two "Section Large" models, for example, give 8.
            provider().forEach { model ->
                items.add(model)
                items.add(
                    SpacerCell(
                        "ComponentSeparator${i++}",
                        1f,
                        backgroundResId = ColorIds.separator
                    )
                )
            }

            items.add(
                SpacerCell("BottomSpacer", 16f)
            )

            // The title is the group id, so two addComponent calls with the same title would give
            // two models the same id.
            EpoxyModelGroup(
                ResourceIds.debugComponentGroup,
                items
            ).id(title).addTo(this)
        }

        /**
         * Each block passes a lambda that is only run inside addComponent, so the sample models
         * are created afresh on every build.
         */
        override fun buildModels() {
            addComponent(
                "Section Large"
            ) {
                listOf(
                    LargeSectionView.LargeSectionModel(
                        LargeSectionView.LargeSectionData("Section heading")
                    ),
                    LargeSectionView.LargeSectionModel(
                        LargeSectionView.LargeSectionData(
                            "Section heading",
                            moreButtonTitle = "More"
                        )
                    )
                )
            }

            addComponent(
                "Section Medium"
            ) {
                listOf(
                    SectionMedium.SectionMediumModel(
                        SectionMedium.SectionMediumData("Section heading")
                    ),
                    SectionMedium.SectionMediumModel(
                        SectionMedium.SectionMediumData(
                            "Section heading",
                            moreButtonTitle = "More"
                        )
                    )
                )
            }

            addComponent(
                "Section Small"
            ) {
                listOf(
                    SectionSmallView.SectionSmallModel(
                        SectionSmallView.Data("Section heading")
                    )
                )
            }

            // Reuses the small section view and adds a "Required" label to show the field-heading
            // variant.
            addComponent(
                "Section Field"
            ) {
                listOf(
                    SectionSmallView.SectionSmallModel(
                        SectionSmallView.Data("Section heading")
                    ),
                    SectionSmallView.SectionSmallModel(
                        SectionSmallView.Data(
                            "Section heading",
                            label = "Required"
                        )
                    )
                )
            }

            addComponent(
                "Default Cell"
            ) {
                // Only the two variants with icons get a click action, an empty one; the other
                // three leave onClickAction unset.
                listOf(
                    CellView.DefaultCell(
                        CellView.CellData(
                            title = "Title",
                            label = "Label"
                        )
                    ),
                    CellView.DefaultCell(
                        CellView.CellData(
                            startIconResId = DrawableIds.sampleIcon,
                            iconTintResId = ColorIds.iconTint,
                            title = "Link",
                            label = "Label"
                        ).apply { onClickAction = { } }
                    ),
                    CellView.DefaultCell(
                        CellView.CellData(
                            endIconResId = DrawableIds.sampleAccessoryIcon,
                            iconTintResId = ColorIds.iconTint,
                            title = "Link",
                            label = "Label"
                        ).apply { onClickAction = { } }
                    ),
                    CellView.DefaultCell(
                        CellView.CellData(
                            topDescription = "Description",
                            title = "Title",
                            label = "Label"
                        )
                    ),
                    CellView.DefaultCell(
                        CellView.CellData(
                            title = "Title",
                            bottomDescription = "Description"
                        )
                    )
                )
            }

            addComponent(
                "Default Link Cell"
            ) {
                // The three link variants differ only in their icon flags, and the last sets
                // showForwardIcon to false explicitly. Each gets an empty click handler.
                listOf(
                    LinkCell.LinkCellItem(
                        LinkCell.LinkCellConfig(
                            title = "Link",
                            showForwardIcon = true
                        )
                    ).apply { setOnClick { } },
                    LinkCell.LinkCellItem(
                        LinkCell.LinkCellConfig(
                            title = "Link",
                            showBackIcon = true
                        )
                    ).apply { setOnClick { } },
                    LinkCell.LinkCellItem(
                        LinkCell.LinkCellConfig(
                            title = "Link",
                            showForwardIcon = false
                        )
                    ).apply { setOnClick { } },
                )
            }

            addComponent(
                "Nav Cell"
            ) {
                // The second nav cell differs from the first only by adding a start icon; both get
                // empty click handlers.
                listOf(
                    NavCellComponent.NavCellModel(
                        NavCellComponent.NavCellData(
                            title = "Title",
                            label = "Label"
                        )
                    ).apply { onClick = { } },
                    NavCellComponent.NavCellModel(
                        NavCellComponent.NavCellData(
                            startIconResId = DrawableIds.sampleIcon,
                            title = "Title",
                            label = "Label"
                        )
                    ).apply { onClick = { } }
                )
            }
        }
    }
}
