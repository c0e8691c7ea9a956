/*
 * Shows a bottom sheet where the user picks a course from an outside grant source and imports it.
 * When the fragment starts, it dispatches a fetch of grantable courses keyed by `grantTypeSlug`.
 * The subclass's selecting controller reads the result from the store under the same slug. It then
 * draws an error, empty or list header above the paged course cells. Tapping a course dispatches
 * an import sync and replaces the list adapter with `ImportingEpoxyController`. That controller
 * follows `state.courses.lastSyncedCourseId` until it holds a success or failure. Both controllers
 * get their state from the shared app store, so the fetch and sync dispatches drive every screen
 * change.
 */
package com.garvira.android.features.courses

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.StringRes
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.RecyclerView
import app.api.ApiException
import app.auth.AppComponent
import app.resources.ColorIds
import app.resources.DrawableIds
import app.resources.R
import app.resources.StringIds
import com.airbnb.epoxy.EpoxyModel
import com.garvira.android.components.EmptyDataSourcePlaceholder
import com.garvira.android.components.CellData
import com.garvira.android.components.KeyedDataCell
import com.garvira.android.components.SpacerCell
import com.garvira.android.components.LabelData
import com.garvira.android.components.PrimaryButtonCell
import com.garvira.android.components.SecondaryButtonCell
import com.garvira.android.components.LoadingCell
import com.garvira.android.components.ButtonItemModel
import com.garvira.android.extensions.openCourse
import com.garvira.android.flux.requests.CoursesRequests
import com.garvira.android.flux.requests.UserRequests
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.GrantableCourse
import com.garvira.android.models.Result
import com.garvira.android.ui.base.BaseConnectedEpoxyController
import com.garvira.android.ui.base.BaseConnectedPagedEpoxyController
import com.garvira.android.ui.base.PagedDataSourceFactory
import com.garvira.android.ui.base.PagedListings
import com.garvira.android.ui.BaseBottomSheetFragment
import com.google.android.material.bottomsheet.BottomSheetDialog

/**
 * Subclasses supply the grant slug and a selecting controller, and this base class handles the
 * fetch, the import dispatch and the switch to the progress screen.
 */
abstract class BaseClassroomImportFragment : BaseBottomSheetFragment(), AppComponent {
    protected abstract fun createSelectingController(
        onGrantableCourseClick: (GrantableCourse) -> Unit,
        onDismissClick: () -> Unit
    ): BaseSelectingEpoxyController

    /**
     * Used as the key for the fetch in onStart and for the import sync action; the selecting
     * controller looks up `state.users.grantableCourses` under the slug it is given.
     */
    protected abstract val grantTypeSlug: String

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The cast assumes the parent returns a BottomSheetDialog and throws ClassCastException
        // otherwise.
        val dialog = super.onCreateDialog(savedInstanceState) as BottomSheetDialog
        // Tapping outside the sheet does not close it, so an import in progress is not abandoned
        // by a stray touch; the cells that call dismiss still close it.
        dialog.setCanceledOnTouchOutside(false)
        return dialog
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_course_import, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Item animations are turned off for this list, so header state changes and the adapter
        // swap in initiateGrantableCourseImport appear without animated transitions.
        view.findViewById<RecyclerView>(R.id.list).itemAnimator = null
        val controller = createSelectingController(
            onGrantableCourseClick = ::initiateGrantableCourseImport,
            onDismissClick = ::dismiss
        )
        view.findViewById<RecyclerView>(R.id.list).adapter = controller.adapter
        // Builds the first set of models straight away from the props current at this moment,
        // before any later store update arrives.
        controller.requestModelBuild()
    }

    override fun onStart() {
        super.onStart()
        // Runs each time the fragment becomes started, not just on creation, so the grantable list
        // is requested again whenever the sheet returns to the foreground.
        store.dispatch(UserRequests.FetchGrantableCourses(grantTypeSlug))
    }

    // Starts the import and swaps the selection list for the import progress controller
    private fun initiateGrantableCourseImport(grantableCourse: GrantableCourse) {
        // The same slug as the fetch, plus the chosen course's externalId, tells the sync which
        // outside course to import.
        val action = CoursesRequests.SyncGrantedCourse(
            CoursesRequests.SyncGrantedCourse.Mode.IMPORT,
            grantTypeSlug,
            grantableCourse.externalId
        )
        store.dispatch(action)
        // Created after the dispatch; its props come from `lastSyncedCourseId` as it stands when
        // the controller maps the state.
        val controller = ImportingEpoxyController(
            owner = this,
            onGoToCourseClick = ::goToCourse,
            onDismissClick = ::dismiss
        )
        // If the view is already gone, the safe calls skip the swap and the sync continues without
        // any progress screen.
        view?.findViewById<RecyclerView>(R.id.list)?.adapter = controller.adapter
        controller.requestModelBuild()
    }

    private fun goToCourse(courseId: String) {
        // If the fragment is detached, the context is null and the course is not opened, but dismiss
        // still runs.
        context?.openCourse(courseId)
        dismiss()
    }

    /**
     * Shows the result of one import sync: a spinner while it runs, then either a button to open
     * the course or an error with a close button.
     */
    private class ImportingEpoxyController(
        owner: LifecycleOwner,
        private val onGoToCourseClick: (courseId: String) -> Unit,
        private val onDismissClick: () -> Unit
    ) : BaseConnectedEpoxyController<ImportingEpoxyController.Props>(owner) {
        /**
         * Null means the sync has not reported yet; Success carries the imported course id and
         * Failure an error.
         */
        data class Props(val importedCourseId: Result<String>?)

        override fun mapStateToProps(state: AppState) =
            Props(importedCourseId = state.courses.lastSyncedCourseId)

        /**
         * Exactly one of the three middle blocks is added, always between the same top spacer and
         * footer spacer.
         */
        override fun buildModels() {
            SpacerCell(key = "HeaderTopSpacer", heightDp = 24f).addTo(this)
            val importedCourseId = props.importedCourseId
            /**
             * Null is the "still syncing" case and shows the message with a spinner.
             */
            if (importedCourseId == null) {
                KeyedDataCell(
                    key = "Syncing.Text",
                    data = CellData(
                        textResId = StringIds.syncingCourseMessage,
                        textColorResId = ColorIds.syncingTextColor
                    )
                ).addTo(this)
                LoadingCell(key = "Syncing.Spinner").addTo(this)
            } else if (importedCourseId is Result.Success) {
                KeyedDataCell(
                    key = "Success.Text",
                    data = CellData(
                        textResId = StringIds.importSuccessMessage,
                        textAlignment = 4
                    )
                ).addTo(this)
                SpacerCell(key = "Success.Spacer1", heightDp = 16f).addTo(this)
                PrimaryButtonCell(
                    key = "Success.GoToCourseButton",
                    data = LabelData(
                        labelTextResId = StringIds.goToCourse,
                        onClick = { onGoToCourseClick(importedCourseId.value) }
                    )
                ).addTo(this)
            } else if (importedCourseId is Result.Failure) {
                KeyedDataCell(
                    key = "Error.Text",
                    data = CellData(
                        textResId = StringIds.genericErrorMessage,
                        textAlignment = 4
                    )
                ).addTo(this)
                SpacerCell(key = "Error.Spacer1", heightDp = 8f).addTo(this)
                SecondaryButtonCell(
                    key = "Error.DismissButton",
                    data = LabelData(
                        labelTextResId = StringIds.close,
                        onClick = { onDismissClick() }
                    )
                ).addTo(this)
            }
            SpacerCell(key = "FooterSpacer", heightDp = 24f).addTo(this)
        }
    }

    /**
     * Base for the course picker list, with header cells chosen from the fetch state and one cell
     * per grantable course loaded through paging.
     */
    protected abstract class BaseSelectingEpoxyController(
        owner: LifecycleOwner,
        private val grantTypeSlug: String,
        private val onGrantableCourseClick: (GrantableCourse) -> Unit,
        private val onGrantAccessClick: (() -> Unit)? = null,
        private val onDismissClick: () -> Unit
    ) : BaseConnectedPagedEpoxyController<BaseSelectingEpoxyController.Props, GrantableCourse>(
        owner
    ) {
        data class Props(
            val hasGrantableCourses: Boolean?,
            val error: Throwable?
        )

        /**
         * Builds the paged source from the same slug, so the listed items and the header state
         * come from the same grant source.
         */
        override fun buildDataSourceFactory(): PagedDataSourceFactory<GrantableCourse> =
            PagedListings.grantableCourses(
                grantTypeSlug = grantTypeSlug,
                owner = owner
            )

        /**
         * Final, so subclasses supply only the cell itself; the id joins externalId and position,
         * so the same course at two positions still gets two distinct ids.
         */
        final override fun buildItemModel(
            currentPosition: Int,
            item: GrantableCourse?
        ): EpoxyModel<*> {
            /**
             * Throws IllegalArgumentException if the paged list hands over a null (not yet loaded)
             * item.
             */
            requireNotNull(item)
            return buildGrantableCourseItemModel(grantableCourse = item) {
                onGrantableCourseClick(item)
            }.id(
                "Item", item.externalId, currentPosition.toString()
            )
        }

        protected abstract fun buildGrantableCourseItemModel(
            grantableCourse: GrantableCourse, onClick: () -> Unit
        ): EpoxyModel<*>

        /**
         * Example: Success with an empty list gives (false, null); Failure gives (false, error); a
         * missing entry gives (null, null), meaning still loading.
         */
        override fun mapStateToProps(state: AppState): Props {
            val grantableCoursesResult =
                state.users.grantableCourses[grantTypeSlug]
            return when (grantableCoursesResult) {
                is Result.Success ->
                    Props(
                        hasGrantableCourses = grantableCoursesResult.value.any(),
                        error = null
                    )
                is Result.Failure ->
                    Props(
                        hasGrantableCourses = false,
                        error = grantableCoursesResult.error
                    )
                else ->
                    Props(
                        hasGrantableCourses = null,
                        error = null
                    )
            }
        }

        /**
         * Order matters: the error check comes first, because Failure also sets
         * `hasGrantableCourses` to false and would otherwise show the empty placeholder.
         */
        override fun addHeaderModels(itemCount: Int) {
            super.addHeaderModels(itemCount)
            when {
                props.error != null -> {
                    SpacerCell(key = "Error.HeaderTopSpacer", heightDp = 24f).addTo(this)
                    // Copied into a local so the smart cast to non-null holds inside the click
                    // lambda.
                    val grantAccessClick = onGrantAccessClick
                    // The authorize layout is shown only when the error is an ApiException whose
                    // isAuthError is true and the subclass supplied onGrantAccessClick; every
                    // other error shows the generic message.
                    if ((props.error as? ApiException)?.isAuthError() == true && grantAccessClick != null) {
                        KeyedDataCell(
                            key = "Error.InsufficientAccess.Text",
                            data = CellData(
                                textResId = insufficientAccessTextResId,
                                textAlignment = 4
                            )
                        ).addTo(this)
                        SpacerCell(
                            key = "Error.InsufficientAccess.AuthorizeSpacer",
                            heightDp = 16f
                        ).addTo(this)
                        ButtonItemModel(
                            key = "Error.InsufficientAccess.AuthorizeButton",
                            data = LabelData(
                                labelTextResId = StringIds.signInAndAuthorizeAccessMessage,
                                onClick = { grantAccessClick() }
                            )
                        ).addTo(this)
                        SpacerCell(
                            key = "Error.InsufficientAccess.DismissSpacer",
                            heightDp = 8f
                        ).addTo(this)
                        SecondaryButtonCell(
                            key = "Error.InsufficientAccess.DismissButton",
                            data = LabelData(
                                labelTextResId = StringIds.cancel,
                                onClick = { onDismissClick() }
                            )
                        ).addTo(this)
                    } else {
                        KeyedDataCell(
                            key = "Error.Generic.Text",
                            data = CellData(
                                textResId = StringIds.genericErrorMessage,
                                textAlignment = 4
                            )
                        ).addTo(this)
                        SpacerCell(
                            key = "Error.Generic.TextSpacer",
                            heightDp = 8f
                        ).addTo(this)
                        SecondaryButtonCell(
                            key = "Error.Generic.DismissButton",
                            data = LabelData(
                                labelTextResId = StringIds.close,
                                onClick = { onDismissClick() }
                            )
                        ).addTo(this)
                    }
                }
                // Reached only from a Success with an empty list, because Failure was already
                // handled by the error branch.
                props.hasGrantableCourses == false -> {
                    EmptyDataSourcePlaceholder.PlaceholderModel(
                        data = EmptyDataSourcePlaceholder.PlaceholderData(
                            titleResId = StringIds.noGrantableCoursesMessage,
                            imageResId = DrawableIds.emptyCoursesIllustration
                        )
                    ).id("Empty.Placeholder").addTo(this)
                    SecondaryButtonCell(
                        key = "Empty.DismissButton",
                        data = LabelData(
                            labelTextResId = StringIds.close,
                            onClick = { onDismissClick() }
                        )
                    ).addTo(this)
                }
                else -> {
                    SpacerCell(key = "List.HeaderTopSpacer", heightDp = 24f).addTo(this)
                    KeyedDataCell(
                        key = "List.HeaderTitleText",
                        data = CellData(textResId = StringIds.grantableCoursesTitle)
                    ).addTo(this)
                    SpacerCell(key = "List.HeaderTitleSpacer", heightDp = 8f).addTo(this)
                    // While no fetch result exists yet, a spinner is added under the title; once
                    // items arrive, the spinner is dropped.
                    if (props.hasGrantableCourses == null) {
                        LoadingCell(key = "List.HeaderSpinner").addTo(this)
                    }
                }
            }
        }

        /**
         * Subclasses give the text shown above the authorize button for their own grant source.
         */
        @get:StringRes
        protected abstract val insufficientAccessTextResId: Int

        /**
         * The spacer is added before the parent's footer models, so it sits above them.
         */
        override fun addFooterModels(itemCount: Int) {
            SpacerCell(key = "FooterSpacer", heightDp = 24f).addTo(this)
            super.addFooterModels(itemCount)
        }
    }
}
