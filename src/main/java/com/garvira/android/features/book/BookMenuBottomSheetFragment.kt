/*
 * Builds a bottom-sheet menu of actions for one form from the app's state. The fragment reads the
 * form id from its arguments, hands it to a connected controller along with a callback that
 * dismisses the sheet, attaches the controller's adapter to the RecyclerView and starts the first
 * build. mapStateToProps condenses AppState into Props, and buildModels turns those Props into
 * cells whose click handlers dispatch store actions, open other screens or show dialogs. Most
 * handlers call onItemSelected after acting, so the sheet closes once a choice is made.
 */
package com.garvira.android.features.book

import app.analytics.formMetadata
import android.content.Context
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.RecyclerView
import com.garvira.android.components.BookCell
import com.garvira.android.components.CellView
import com.garvira.android.components.SpacerCell
import com.garvira.android.extensions.ItemAdapter
import com.garvira.android.extensions.buildClickListener
import com.garvira.android.extensions.getStringArgument
import com.garvira.android.extensions.openBookReview
import com.garvira.android.extensions.openRequestForm
import com.garvira.android.flux.actions.FeedbackAction
import com.garvira.android.flux.actions.FormsActions
import com.garvira.android.flux.requests.FormsRequests
import com.garvira.android.flux.requests.SegmentationsRequests
import com.garvira.android.flux.requests.UserRequests
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.AccountType
import com.garvira.android.models.Book
import com.garvira.android.models.Form
import com.garvira.android.models.PrivacyContainer
import com.garvira.android.models.PrivacyValue
import com.garvira.android.ui.BaseBottomSheetFragment
import com.garvira.android.ui.base.BaseConnectedEpoxyController
import app.resources.ColorIds
import app.resources.DrawableIds
import app.resources.ResourceIds
import app.resources.StringIds
import app.resources.ViewIds

class BookMenuBottomSheetFragment : BaseBottomSheetFragment(ResourceIds.bookMenuLayout) {
    /**
     * Read again from the arguments on every access; throws when there are no arguments or
     * getStringArgument returns null.
     */
    private val formId: String
        get() = arguments?.getStringArgument() ?: throw IllegalArgumentException()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // onItemSelected is the controller's only route for closing the sheet, and here it
        // dismisses this fragment.
        val epoxyController = EpoxyController(
            owner = this,
            context = view.context,
            formId = formId,
            onItemSelected = { dismiss() },
        )
        view.findViewById<RecyclerView>(ViewIds.recyclerView).adapter = epoxyController.adapter
        // Builds the models once now so the list is filled as soon as the view exists.
        epoxyController.requestModelBuild()
    }

    /**
     * Rebuilds the menu from Props; the cells shown depend on the form, download state, account
     * type, pins and admin flag.
     */
    class EpoxyController(
        owner: LifecycleOwner,
        val context: Context,
        val formId: String,
        val onItemSelected: () -> Unit,
    ) : BaseConnectedEpoxyController<EpoxyController.Props>(owner) {
        override fun buildModels() {
            val props = this.props
            SpacerCell("TopSpacer", 16.0f).addTo(this)

            // Header cell for the form with its click handler cleared, so only the cells below
            // carry actions.
            BookCell.BookCellListItem(
                owner = owner,
                data = BookCell.CellData.FormCellData(
                    formId = formId,
                    showDownloadIndicator = true,
                ).apply { onClick = null },
            ).addTo(this)

            // canRequest is computed in mapStateToProps and already requires a loaded form that is
            // not accessible.
            if (props.canRequest) {
                CellView.DefaultCell(CellView.CellData(
                    startIconResId = DrawableIds.requestIcon,
                    titleResId = StringIds.requestTitle,
                ).apply {
                    // With no form or form id, nothing is tracked or opened, but the sheet still
                    // closes. In the metadata map, any key that formMetadata also returns replaces
                    // the "context" entry, because the right-hand map wins in Kotlin's map plus.
                    onClickAction = {
                        props.form?.id?.let {
                            eventReporter.trackNamedEvent(
                                eventName = "Student Request Book",
                                metadata = mapOf("context" to "book-profile") + formMetadata(props.form),
                            )
                            context.openRequestForm(it)
                        }
                        onItemSelected()
                    }
                }).addTo(this)
            }

            // The download and delete cells exclude each other: a fully downloaded form offers
            // deletion, a loaded form that is not downloaded offers download, and neither appears
            // when the form is unknown and not downloaded.
            if (props.isDownloaded) {
                CellView.DefaultCell(CellView.CellData(
                    startIconResId = DrawableIds.deleteIcon,
                    iconTintResId = 0,
                    titleResId = StringIds.deleteAssetsTitle,
                ).apply {
                    // Assets are deleted and the snackbar shown only when the positive button is
                    // pressed; cancel does nothing. The sheet is dismissed as soon as the dialog
                    // is shown.
                    onClickAction = {
                        AlertDialog.Builder(context)
                            .setTitle(context.resources.getString(StringIds.deleteDialogTitle))
                            .setMessage(context.resources.getString(StringIds.deleteDialogMessage))
                            .setNegativeButton(StringIds.cancel, null)
                            .setPositiveButton(StringIds.deleteConfirm) { _, _ ->
                                store.dispatch(FormsActions.DeleteFormAssets(formId))
                                store.dispatch(FeedbackAction.ShowSnackbar(StringIds.deletedSnackbar))
                            }.show()
                        onItemSelected()
                    }
                }).addTo(this)
            } else if (props.form != null) {
                CellView.DefaultCell(CellView.CellData(
                    startIconResId = DrawableIds.downloadIcon,
                    titleResId = StringIds.downloadTitle,
                ).apply {
                    // props.form is non-null here because of the branch condition, and its sample
                    // flag is passed along with the id.
                    onClickAction = {
                        store.dispatch(SegmentationsRequests.DownloadBook(formId, props.form.sample))
                        store.dispatch(FeedbackAction.ShowSnackbar(StringIds.downloadStartedSnackbar))
                        onItemSelected()
                    }
                }).addTo(this)
            }

            CellView.DefaultCell(CellView.CellData(
                startIconResId = DrawableIds.reviewIcon,
                titleResId = StringIds.reviewTitle,
            ).apply {
                // The review screen needs the book id, so with no book loaded the tap neither
                // navigates nor closes the sheet.
                onClickAction = {
                    props.book?.id?.let {
                        context.openBookReview(it, formId)
                        onItemSelected()
                    }
                }
            }).addTo(this)

            // Works on a new mutable copy so toggling never changes the list held in state; a
            // missing profile or pin list starts empty.
            val pinnedForms = props.pinnedForms?.value?.toMutableList() ?: mutableListOf()
            val isPinned = pinnedForms.contains(formId)
            CellView.DefaultCell(CellView.CellData(
                startIconResId = DrawableIds.pinIcon,
                titleResId = if (isPinned) StringIds.unpinTitle else StringIds.pinTitle,
                iconTintResId = if (isPinned) ColorIds.activeTint else ColorIds.inactiveTint,
            ).apply {
                // isPinned is fixed when the models are built. For example, with pins ["a", "b"]
                // and formId "b", the tap removes "b" and sends ["a"] with the unpinned snackbar.
                // Without a user id nothing is sent, yet the sheet still closes. The existing
                // privacy setting is kept, or ME is used when there is none.
                onClickAction = {
                    if (isPinned) pinnedForms.remove(formId) else pinnedForms.add(formId)
                    props.userId?.let {
                        store.dispatch(
                            UserRequests.UpdateProfile(
                                id = it,
                                name = "pinned_forms",
                                value = PrivacyContainer(
                                    privacy = props.pinnedForms?.privacy ?: PrivacyValue.ME,
                                    value = pinnedForms,
                                ),
                            ),
                        )
                        store.dispatch(
                            FeedbackAction.ShowSnackbar(
                                if (isPinned) StringIds.unpinnedSnackbar else StringIds.pinnedSnackbar
                            )
                        )
                    }
                    onItemSelected()
                }
            }).addTo(this)

            SpacerCell("FooterSpacer", 16.0f).addTo(this)

            // Admin-only entry placed after the footer spacer.
            if (props.isAdmin) {
                CellView.DefaultCell(CellView.CellData(
                    title = "Admin",
                ).apply {
                    onClickAction = {
                        showAdminDialog()
                        onItemSelected()
                    }
                }).addTo(this)
            }
        }

        /**
         * Derives every menu flag from a single AppState snapshot.
         */
        override fun mapStateToProps(state: AppState): Props {
            val form = state.forms.objects[formId]
            // True when any school linked to the current user has form requests activated; null
            // when the user has no schools entry, which is why the check below compares with true.
            val isParent = state.users.schools[state.auth.id]?.any {
                state.schools.schools[it]?.formRequestActivated == true
            }
            return Props(
                form = form,
                book = state.books.books[form?.book?.id],
                pinnedForms = store.state.users.profiles[state.auth.id]?.pinnedForms,
                userId = state.auth.id,
                isAdmin = state.currentUser?.admin ?: false,
                isDownloaded = state.isFormFullyDownloaded(formId) ?: false,
                // Only online students may request a locked, priced form through a school with requests activated
                canRequest = !state.ui.isOffline &&
                        state.currentUser?.accountType == AccountType.STUDENT &&
                        form != null &&
                        !form.access &&
                        isParent == true &&
                        !form.prices.isNullOrEmpty()
            )
        }

        /**
         * Lists the admin actions in a dialog; the only entry dispatches Commandeer for this form.
         */
        private fun showAdminDialog() {
            val items = listOf(
                ItemAdapter.Item("Commandeer", null).apply {
                    action = {
                        store.dispatch(FormsRequests.Commandeer(formId))
                    }
                }
            )
            AlertDialog.Builder(context)
                .setAdapter(ItemAdapter(context, items), items.buildClickListener())
                .setTitle("Admin Actions")
                .show()
        }

        /**
         * Values read by buildModels; every field is filled in by mapStateToProps.
         */
        data class Props(
            val form: Form?,
            val book: Book?,
            val pinnedForms: PrivacyContainer<List<String>>?,
            val userId: String?,
            val isAdmin: Boolean,
            val isDownloaded: Boolean,
            val canRequest: Boolean,
        )
    }
}
