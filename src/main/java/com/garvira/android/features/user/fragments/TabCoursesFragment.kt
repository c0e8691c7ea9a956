/*
 * Shows a user's classrooms as a paged list, with header actions for creating, redeeming or
 * importing classrooms that depend on whose tab it is and on the viewer's account. The fragment
 * builds one EpoxyController lazily, dispatches course and school fetches on each start, and
 * receives import clicks back from the controller to open a provider-specific dialog. The
 * controller turns app state into Props through Props.fromState, pages course titles from
 * PagedListings.userCourses, and lays out header, item and footer models around them. The name
 * sort appears in the fetch, the paged source and the count lookup, and these three must stay the
 * same.
 */
package com.garvira.android.features.user.fragments

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.epoxy.EpoxyModel
import com.garvira.android.components.CellView
import com.garvira.android.components.ClassroomCell
import com.garvira.android.components.ClassroomCell.ClassroomCellAction
import com.garvira.android.components.ClassroomCell.ClassroomCellData
import com.garvira.android.components.ClassroomCell.ClassroomCellModel
import com.garvira.android.components.EmptyDataSourcePlaceholder
import com.garvira.android.components.LoadingCell
import com.garvira.android.components.SpacerCell
import com.garvira.android.extensions.getUserId
import com.garvira.android.extensions.putUserId
import com.garvira.android.features.courses.GenericClassroomImportFragment
import com.garvira.android.features.courses.GoogleClassroomImportFragment
import com.garvira.android.features.courses.MicrosoftClassroomImportFragment
import com.garvira.android.flux.requests.UserRequests
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.AccountType
import com.garvira.android.models.Course
import com.garvira.android.models.Features
import com.garvira.android.models.RelativeCount
import com.garvira.android.models.hasFeature
import com.garvira.android.ui.UnpredictiveLinearLayoutManager
import com.garvira.android.ui.base.BaseConnectedPagedEpoxyController
import com.garvira.android.ui.base.EpoxyFragment
import com.garvira.android.ui.base.PagedDataSourceFactory
import com.garvira.android.ui.base.PagedListings
import app.resources.ColorIds
import app.resources.DrawableIds
import app.resources.ResourceIds
import app.resources.StringIds
import app.resources.ViewIds

class TabCoursesFragment : EpoxyFragment(ResourceIds.fragmentTabCourses) {
    /**
     * Built on first access, so the user id and the Google sign-in status are read once and kept
     * for the controller's lifetime. Reading it before arguments are set fails in the userId
     * getter.
     */
    private val controller: EpoxyController by lazy {
        EpoxyController(
            this,
            userId,
            googleSignInProxy.isSignedIn(requireContext()),
            ::showClassroomImportSelector
        )
    }

    override fun createController(): EpoxyController = controller

    /**
     * Looked up on every access, so it is null while the fragment has no view.
     */
    override val recyclerView: RecyclerView?
        get() = view?.findViewById(ViewIds.recyclerView)

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onStart() {
        super.onStart()

        // Runs on every start, so the course count and pages are requested again each time the
        // fragment starts. The name sort here matches the key Props.fromState reads totalItemCount
        // from.
        store.dispatch(UserRequests.FetchCourses(userId, Course.Sort.Name))
        // Schools feed canCreateClassroom, which needs a non-empty school list for this user.
        store.dispatch(UserRequests.FetchSchools(userId))
    }

    override fun onViewCreated(view: View, state: Bundle?) {
        super.onViewCreated(view, state)

        // Set after super.onViewCreated, on the list found in the inflated view.
        view.findViewById<RecyclerView>(ViewIds.recyclerView).layoutManager =
            UnpredictiveLinearLayoutManager(view.findViewById<RecyclerView>(ViewIds.recyclerView).context)
    }

    // Private Members

    private val userId: String get() = arguments?.getUserId() ?: throw IllegalStateException()

    /**
     * Paged controller whose items are course titles as strings, with an empty string standing for
     * a slot without a title. onImportClassroomClick receives a provider key, one of "google",
     * "microsoft" or "gar".
     */
    class EpoxyController(
        owner: LifecycleOwner,
        private val userId: String,
        private val isGoogleSignedIn: Boolean,
        private val onImportClassroomClick: (String) -> Unit,
    ): BaseConnectedPagedEpoxyController<EpoxyController.Props, String>(owner) {
        // Public Types

        data class Props(
            val totalItemCount: RelativeCount?,
            val canRedeem: Boolean,
            val canCreateClassroom: Boolean,
            val canCreateFreemiumClassroom: Boolean,
            val accountType: AccountType?,
            val canImport: Map<String, Boolean>,
        ) {
            /**
             * Each creation, redeem and import flag built here is false unless the viewed user id
             * equals the signed-in id. Only totalItemCount and accountType are filled in when a
             * user views someone else's tab.
             */
            companion object {
                // Private Functions

                private fun hasConnection(
                    state: AppState,
                    userId: String,
                    connection: String
                ): Boolean {
                    // True only when the signed-in user views their own tab as a teacher and the
                    // connection is listed. A null current user yields an empty connection list,
                    // so the result is false.
                    return userId == state.auth.id &&
                            state.currentUser?.accountType == AccountType.TEACHER &&
                            connection in (state.currentUser?.connections ?: listOf())
                }

                // Public Functions

                fun fromState(state: AppState, userId: String, isGoogleSignedIn: Boolean): Props {
                    // Example: a teacher viewing their own tab with no schools gets
                    // canCreateClassroom false but canCreateFreemiumClassroom true, so the
                    // empty-state button opens the freemium link. Google import also requires the
                    // device sign-in status captured when the controller was built.
                    return Props(
                        state.users.sortedCourses[userId]?.get(Course.Sort.Name)?.totalCount,
                        userId == state.auth.id && state.currentUser?.accountType == AccountType.STUDENT,
                        userId == state.auth.id && state.currentUser?.accountType == AccountType.TEACHER && state.users.schools[userId].orEmpty()
                            .isNotEmpty() && state.currentUser.hasFeature(Features.CREATE_COURSE),
                        userId == state.auth.id && state.currentUser?.accountType == AccountType.TEACHER,
                        state.currentUser?.accountType,
                        mapOf(
                            "google" to (isGoogleSignedIn && hasConnection(
                                state,
                                userId,
                                "google"
                            )),
                            "microsoft" to hasConnection(state, userId, "microsoft"),
                            "gar" to hasConnection(state, userId, "gar"),
                        ),
                    )
                }
            }
        }

        // BaseConnectedPagedEpoxyController<Props, String>

        override fun buildDataSourceFactory(): PagedDataSourceFactory<String> {
            // Uses the same user and name sort as the fetch in onStart and the count lookup in
            // Props.fromState.
            return PagedListings.userCourses(owner, userId, Course.Sort.Name)
        }

        override fun addFooterModels(totalItemCount: Int) {
            // Copied to a local so the null check and the call below see one value.
            val theTotalItemCount = props.totalItemCount

            // The loading rows show while the total is unknown or while hasMoreThan reports more
            // than the totalItemCount items already shown. Only an explicit false hides them.
            // Example: a null total makes the safe call null, and null != false is true, so the
            // loader appears.
            if (theTotalItemCount?.hasMoreThan(totalItemCount) != false) {
                SpacerCell("LoadSpacer", heightDp = 8f).addTo(this)
                LoadingCell("LoadIndicator").addTo(this)
            }

            // Always added, after any loading rows and before the base class footer models.
            SpacerCell("FooterSpacer", heightDp = 16f).addTo(this)

            super.addFooterModels(totalItemCount)
        }

        override fun addHeaderModels(totalItemCount: Int) {
            // Called first, so the base class header models come before the ones added here.
            super.addHeaderModels(totalItemCount)

            // While the total is unknown, no placeholder and no header actions are added.
            props.totalItemCount?.let {
                // An empty list shows only the placeholder, which carries up to two buttons
                // instead of the action rows.
                if (it.hasNone) {
                    EmptyDataSourcePlaceholder.PlaceholderModel(
                        EmptyDataSourcePlaceholder.PlaceholderData(
                            titleResId = when (props.accountType) {
                                // Any other or null account type gives 0 for both the title and
                                // the subtitle.
                                AccountType.STUDENT -> StringIds.studentNoClassroomsTitle
                                AccountType.TEACHER -> StringIds.teacherNoClassroomsTitle
                                else -> 0
                            },
                            subtitleResId = when (props.accountType) {
                                AccountType.STUDENT -> StringIds.studentNoClassroomsSubtitle
                                AccountType.TEACHER -> StringIds.teacherNoClassroomsSubtitle
                                else -> 0
                            },
                            imageResId = DrawableIds.emptyClassrooms,
                            button1 = when {
                                // The full create flow takes precedence over the freemium link.
                                // Both flags are true for an own-tab teacher with schools and the
                                // create feature.
                                props.canCreateClassroom -> EmptyDataSourcePlaceholder.ButtonData(StringIds.createClassroom).apply {
                                    action = {
                                        ClassroomCell.openCreateClassroom(it)
                                    }
                                }
                                // Opens the URL held in StringIds.freemiumClassroomUrl with
                                // ACTION_VIEW, leaving the app.
                                props.canCreateFreemiumClassroom -> EmptyDataSourcePlaceholder.ButtonData(StringIds.createClassroom).apply {
                                    action = {
                                        it.startActivity(
                                            Intent(
                                                Intent.ACTION_VIEW,
                                                Uri.parse(it.getString(StringIds.freemiumClassroomUrl)),
                                            )
                                        )
                                    }
                                }
                                else -> null
                            },
                            button2 = when {
                                // Only one import button fits, chosen in the order google, then
                                // microsoft, then gar. A missing key reads as null, which does not
                                // equal true.
                                props.canImport["google"] == true -> EmptyDataSourcePlaceholder.ButtonData(
                                    StringIds.importGoogleClassroom,
                                    DrawableIds.googleClassroomIcon,
                                    ColorIds.googleButtonTint
                                ).apply {
                                    action = {
                                        onImportClassroomClick("google")
                                    }
                                }
                                props.canImport["microsoft"] == true -> EmptyDataSourcePlaceholder.ButtonData(
                                    StringIds.importMicrosoftClassroom,
                                    DrawableIds.microsoftIcon
                                ).apply {
                                    action = {
                                        onImportClassroomClick("microsoft")
                                    }
                                }
                                props.canImport["gar"] == true -> EmptyDataSourcePlaceholder.ButtonData(
                                    StringIds.importGarClassroom
                                ).apply {
                                    action = {
                                        onImportClassroomClick("gar")
                                    }
                                }
                                else -> null
                            },
                        )
                    ).addTo(this)
                } else {
                    // With courses present, every allowed import gets its own row, in the same
                    // provider order as the placeholder button.
                    if (props.canImport["google"] == true) {
                        CellView.DefaultCell(CellView.CellData(
                            startIconResId = DrawableIds.googleClassroomIcon,
                            iconTintResId = ColorIds.googleCellTint,
                            titleResId = StringIds.importGoogleClassroom
                        ).apply {
                            onClickAction = {
                                onImportClassroomClick("google")
                            }
                        }).addTo(this)
                    }

                    if (props.canImport["microsoft"] == true) {
                        CellView.DefaultCell(CellView.CellData(
                            startIconResId = DrawableIds.microsoftIcon,
                            iconTintResId = 0,
                            titleResId = StringIds.importMicrosoftClassroom
                        ).apply {
                            onClickAction = {
                                onImportClassroomClick("microsoft")
                            }
                        }).addTo(this)
                    }

                    if (props.canImport["gar"] == true) {
                        CellView.DefaultCell(CellView.CellData(
                            titleResId = StringIds.importGarClassroom
                        ).apply {
                            onClickAction = {
                                onImportClassroomClick("gar")
                            }
                        }).addTo(this)
                    }

                    // The separator is added only if at least one import row was added above.
                    if (props.canImport.values.any { it }) {
                        SpacerCell(
                            "ImportSeparator",
                            heightDp = 8f,
                            backgroundResId = ColorIds.separator
                        ).addTo(this)
                    }

                    // Only true for a student viewing their own tab.
                    if (props.canRedeem) {
                        ClassroomCellModel(owner, ClassroomCellData(action = ClassroomCellAction.Redeem)).id(
                            "Redeem"
                        ).addTo(this)
                    }

                    if (props.canCreateClassroom) {
                        // Sends a tracked click event before opening the create flow. The
                        // empty-state create button opens the flow without tracking.
                        ClassroomCellModel(owner, ClassroomCellData(action = ClassroomCellAction.Custom {
                            eventReporter.trackNamedEvent(
                                "Click Create Classroom",
                                mapOf(
                                    "source" to "My Classrooms"
                                )
                            )

                            ClassroomCell.openCreateClassroom(it)
                        })).id("CreateClassroom").addTo(this)
                    }
                }
            }
        }

        override fun buildItemModel(currentPosition: Int, item: String?): EpoxyModel<*> {
            return if (item != null) {
                // An empty title gets a blank cell. Its id combines "Placeholder" with the
                // position, so several blank cells keep distinct ids.
                if (item == "") {
                    ClassroomCellModel(owner, ClassroomCellData()).id("Placeholder", currentPosition.toLong())
                } else {
                    ClassroomCellModel(owner, ClassroomCellData(title = item, action = ClassroomCellAction.Open))
                }
            } else {
                // A null item is not handled and throws.
                throw IllegalStateException()
            }
        }

        // Recomputed from store state with the userId and isGoogleSignedIn captured at
        // construction.
        override fun mapStateToProps(state: AppState): Props {
            return Props.fromState(state, userId, isGoogleSignedIn)
        }
    }

    // Public Functions

    companion object {
        /**
         * The way to supply the user id. A fragment without it throws IllegalStateException as
         * soon as userId is read.
         */
        fun newInstance(userId: String): TabCoursesFragment {
            val fragment = TabCoursesFragment()
            val args = Bundle()

            args.putUserId(userId)

            fragment.arguments = args

            return fragment
        }
    }

    // Private Functions

    private fun showClassroomImportSelector(userId: String) {
        // Returns early once the fragment is detached, because parentFragmentManager throws when
        // there is no fragment manager.
        if (!isAdded) {
            return
        }

        // The argument carries the provider key. Google and microsoft get dedicated dialogs, and
        // any other key, such as gar, gets the generic dialog built with that key.
        val dialog = when (userId) {
            "google" -> GoogleClassroomImportFragment()
            "microsoft" -> MicrosoftClassroomImportFragment()
            else -> GenericClassroomImportFragment(userId)
        }

        // Shown without a tag on the parent's fragment manager.
        dialog.show(parentFragmentManager, null)
    }
}
