/*
 * Shows a school's About tab in an Epoxy list driven by the store. While subscribed between
 * onStart and onStop, newState looks up the school by id and asks for a model rebuild only when it
 * differs from the one kept. buildModels then draws from that kept school. The init block attaches
 * the adapter and asks for a first build, which produces no rows until a school has arrived.
 */
package com.garvira.android.features.schools.controllers

import androidx.recyclerview.widget.RecyclerView
import app.auth.AppComponent
import app.resources.StringIds
import com.airbnb.epoxy.EpoxyController
import com.garvira.android.components.CellData
import com.garvira.android.components.CellView
import com.garvira.android.components.KeyedDataCell
import com.garvira.android.components.SpacerCell
import com.garvira.android.extensions.openUser
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.FRENCH_ACADEMY
import com.garvira.android.models.School
import com.garvira.android.ui.UnpredictiveLinearLayoutManager
import com.garvira.android.ui.base.LifecycleCallbacks
import tw.geothings.rekotlin.StoreSubscriber

/**
 * The About tab of a school: its académie and its administrators, from the school in the store.
 * The list follows the store between the tab's start and stop.
 */
class SchoolAboutController(
    private val schoolId: String,
    recyclerView: RecyclerView
) : LifecycleCallbacks, AppComponent, StoreSubscriber<AppState> {

    /**
     * Last school seen in the store; it is null until the store holds it, and buildModels adds
     * nothing while it is null.
     */
    private var school: School? = null

    private val epoxyController = object : EpoxyController() {
        override fun buildModels() {
            val school = school ?: return

            SpacerCell("TopSpacer", heightDp = 16f).addTo(this)

            // The académie section appears only when the school's opendata names an academy and
            // FRENCH_ACADEMY has an entry for it; otherwise the whole section, spacer included, is
            // skipped.
            school.opendata?.academy?.let { FRENCH_ACADEMY[it] }?.let { academy ->
                KeyedDataCell("AcademyTitle", CellData(textResId = StringIds.schoolAcademyTitle)).addTo(this)
                KeyedDataCell("Academy", CellData(text = academy)).addTo(this)
                SpacerCell("AcademySpacer", heightDp = 16f).addTo(this)
            }

            // Null admins count as none, and the title is left out when there are no admins.
            val admins = school.admins.orEmpty()
            if (admins.isNotEmpty()) {
                KeyedDataCell("AdminsTitle", CellData(textResId = StringIds.schoolAdminsTitle)).addTo(this)
                // Each admin row passes that admin's id to openUser when clicked.
                admins.forEach { admin ->
                    CellView.DefaultCell(
                        CellView.CellData(title = admin.name.toString(), showSeparator = true)
                            .apply { onClickAction = { it.openUser(admin.id) } }
                    ).addTo(this)
                }
            }
        }
    }

    init {
        with(recyclerView) {
            layoutManager = UnpredictiveLinearLayoutManager(context = recyclerView.context)
            adapter = epoxyController.adapter
        }
        epoxyController.requestModelBuild()
    }

    override fun newState(state: AppState) {
        val school = state.schools.schools[schoolId]
        // Uses equals, so a school appearing, disappearing (null) or changing triggers a rebuild,
        // while an equal one does not.
        if (school != this.school) {
            this.school = school
            epoxyController.requestModelBuild()
        }
    }

    override fun onStart() {
        store.subscribe(this)
    }

    override fun onStop() {
        store.unsubscribe(this)
    }
}
