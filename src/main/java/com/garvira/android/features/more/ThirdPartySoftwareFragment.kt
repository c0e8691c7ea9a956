/*
 * Shows the license catalog bundled with the app as a list grouped by license. In onViewCreated a
 * controller is created and a coroutine is launched for when the view lifecycle starts. That
 * coroutine reads a JSON asset on the IO dispatcher and parses it with Gson into Catalog. Setting
 * the controller's catalog then rebuilds the models. Until the catalog arrives, the list shows a
 * spacer and a loading cell. Link cells use LinkSpan to color the link and open the license URL on
 * tap.
 */
package com.garvira.android.features.more

import com.google.gson.Gson
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextPaint
import android.text.style.CharacterStyle
import android.view.View
import androidx.annotation.Keep
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import app.auth.RichTextSpanProvider
import app.formatting.parseRichText
import app.resources.DimenIds
import app.resources.LayoutIds
import app.resources.StringIds
import app.resources.ViewIds
import com.garvira.android.components.CellData
import com.garvira.android.components.KeyedSmallSectionModel
import com.garvira.android.components.LargeSectionView
import com.garvira.android.components.LoadingCell
import com.garvira.android.components.SpacerCell
import com.garvira.android.extensions.setToolbarBackNavigation
import com.garvira.android.ui.base.BaseEpoxyController
import com.garvira.android.ui.base.EpoxyFragment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.InputStreamReader

/**
 * Show open source licenses
 */
class ThirdPartySoftwareFragment : EpoxyFragment(LayoutIds.fragment_third_party_software) {

    /**
     * Set only between onViewCreated and onDestroyView and null outside that window.
     * createController returns this field as is.
     */
    private var controller: EpoxyController? = null
    override val recyclerView get() = view?.findViewById<RecyclerView>(ViewIds.recycler_view)

    override fun createController() = controller

    override fun onDestroyView() {
        controller = null
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val toolbar = view.findViewById<Toolbar>(ViewIds.toolbar)
        toolbar.setToolbarBackNavigation(this)

        // Created before the coroutine is launched, so loadContent can reach it through
        // createController.
        controller = EpoxyController(view.context)
        viewLifecycleOwner.lifecycleScope.launchWhenStarted {
            loadContent()
        }
    }

    private suspend fun loadContent() {
        // Returns early when the fragment is detached.
        val context = context ?: return
        // Returns early when onDestroyView has already cleared the controller.
        val controller = createController() ?: return
        // Reading and parsing run off the main thread. A missing asset or malformed JSON throws
        // out of loadContent, because nothing here catches it.
        val catalog = withContext(Dispatchers.IO) {
            // Read catalog from assets
            InputStreamReader(context.assets.open("dependency-licenses.json")).use { reader ->
                Gson().fromJson(reader, Catalog::class.java)
            }
        }
        // Set catalog (will trigger controller update)
        controller.catalog = catalog
    }

    class EpoxyController(private val context: Context) : BaseEpoxyController() {
        /**
         * Each assignment, including null, requests a new model build, so buildModels always sees
         * the latest catalog.
         */
        var catalog: Catalog? = null
            set(value) {
                field = value
                requestModelBuild()
            }

        /**
         * License ids without an entry here have no string resource, and their section title shows
         * the id text itself.
         */
        private val licenseNameResIds: Map<String, Int> = mapOf(
            "Apache-2.0" to StringIds.license_apache_2_0,
            "BSD-3-Clause" to StringIds.license_bsd_3_clause,
            "MIT" to StringIds.license_mit
        )

        /**
         * Only these three ids get a URL row under their section title.
         */
        private val licenseUrls: Map<String, String> = mapOf(
            "Apache-2.0" to "https://opensource.org/licenses/Apache-2.0",
            "BSD-3-Clause" to "https://opensource.org/licenses/BSD-3-Clause",
            "MIT" to "https://opensource.org/licenses/MIT"
        )

        /**
         * Dependencies with this license value are left out of the sorted sections and listed
         * last, each with its own licenseUrl.
         */
        private val customLicense = "Custom"

        override fun buildModels() {
            (catalog?.let { catalog ->
                // Collect dependencies in map by their respective licenses
                val dependenciesByLicense = mutableMapOf<String?, MutableList<Dependency>>()
                // Groups the dependencies by license, keeping catalog order within each group. For
                // example, licenses MIT, Custom, Apache-2.0 and null give sections Apache-2.0 then
                // MIT, and then the Custom block. The null group is dropped later by
                // filterIsInstance, so dependencies without a license are not listed.
                for (dependency in catalog.dependencies) {
                    dependenciesByLicense.getOrPut(dependency.license) {
                        mutableListOf()
                    }.add(dependency)
                }

                // Show dependencies by license, except custom license last
                dependenciesByLicense.keys.filter { it != customLicense }.filterIsInstance<String>().sorted().forEach { license ->
                    // Show section
                    val nameResId = licenseNameResIds[license]
                    // A known license id shows its string resource. Any other id shows as raw
                    // text, with titleResId set to 0.
                    LargeSectionView.LargeSectionModel(
                        LargeSectionView.LargeSectionData(
                            title = if (nameResId == null) license else null,
                            titleResId = nameResId ?: 0
                        )
                    ).addTo(this)
                    // Show license URL
                    licenseUrls[license]?.let { url ->
                        KeyedSmallSectionModel(
                            key = url,
                            data = CellData(
                                "{{link:license:$url}}".parseRichText(LinkSpan(context, url))
                            )
                        ).addTo(this)
                        // Separates the URL row from the dependency names below it.
                        SpacerCell(heightResId = DimenIds.section_spacing).addTo(this)
                    }
                    // Show dependencies
                    dependenciesByLicense[license]?.sortedWith(DependencyNameComparator())?.forEach { dependency ->
                        KeyedSmallSectionModel(
                            key = dependency.key,
                            data = CellData(dependency.name)
                        ).addTo(this)
                        // Adds a spacer after each dependency row, including the last one in a
                        // section.
                        SpacerCell(heightResId = DimenIds.item_spacing).addTo(this)
                    }
                }

                // Show listings for custom license last
                dependenciesByLicense[customLicense]?.takeIf { it.isNotEmpty() }?.let { dependencies ->
                    // Show custom licenses hint
                    LargeSectionView.LargeSectionModel(
                        LargeSectionView.LargeSectionData(
                            titleResId = StringIds.third_party_custom_licenses
                        )
                    ).addTo(this)
                    // Show individually
                    dependencies.forEach { dependency ->
                        // Show name with its license link
                        KeyedSmallSectionModel(
                            key = dependency.key,
                            data = CellData(
                                "${dependency.name}\n{{link:license:${dependency.licenseUrl}}}".parseRichText(
                                    LinkSpan(context, dependency.licenseUrl)
                                )
                            )
                        ).addTo(this)
                        // Adds a spacer after each custom-license row, as in the sorted sections.
                        SpacerCell(heightResId = DimenIds.item_spacing).addTo(this)
                    }
                }

                // This spacer is the value of let, not added here. The trailing addTo appends it
                // after all sections as bottom padding.
                SpacerCell(heightResId = DimenIds.list_vertical_padding)
            } ?: let {
                // No catalog yet: show loading
                SpacerCell(heightResId = DimenIds.list_vertical_padding).addTo(this)
                // Returned as the value of let, so the same trailing addTo places it below the
                // spacer added just above.
                LoadingCell()
            }).addTo(this)
        }

        private class DependencyNameComparator : Comparator<Dependency> {
            override fun compare(o1: Dependency?, o2: Dependency?): Int {
                // Sorts by name, and compareValues puts null names before any non-null name.
                return compareValues(o1?.name, o2?.name)
            }
        }
    }

    /**
     * The "license" link id opens licenseUrl in an ACTION_VIEW intent. When licenseUrl is null, a
     * tap does nothing. Other ids go to the base provider's handler.
     */
    private class LinkSpan(context: Context, private val licenseUrl: String?) : RichTextSpanProvider(context) {
        override val onLinkClicked: ((String) -> Unit)?
            get() = { linkId ->
                when (linkId) {
                    "license" -> {
                        // Open URL, if any
                        licenseUrl?.let { url ->
                            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                        }
                    }
                    else -> super.onLinkClicked?.invoke(linkId)
                }
            }

        /**
         * Returns the same single span for every link id, which only sets the text color to the
         * provider's textColor.
         */
        override fun resolveLinkSpans(linkId: String): List<Any> {
            return listOf(
                object : CharacterStyle() {
                    override fun updateDrawState(tp: TextPaint?) {
                        tp?.color = textColor
                    }
                }
            )
        }
    }

    /**
     * Keeps the class and field names under code shrinking, since Gson maps JSON keys to fields by
     * reflection. A JSON object without dependencies may still leave the field null, because Gson
     * does not need to run the default constructor.
     */
    @Keep
    data class Catalog(
        val dependencies: List<Dependency> = emptyList()
    )

    /**
     * key becomes the list model key for the row. Rows with a null name show no name text, and
     * rows with a null licenseUrl link nowhere.
     */
    @Keep
    data class Dependency(
        val key: String,
        val name: String? = null,
        val license: String? = null,
        val licenseUrl: String? = null
    )
}
