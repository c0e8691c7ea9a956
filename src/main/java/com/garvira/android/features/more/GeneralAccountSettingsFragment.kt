/*
 * Settings screen where the signed-in user edits name, username and email, removes the email,
 * toggles reading stats on home, or deletes the account. mapStateToProps turns store state into
 * Props, and render compares each Props with the previous one so form fields are repopulated only
 * when their own values change. Save, remove-email and delete each run in the view lifecycle
 * scope: they dispatch a UserRequests request, suspend until it completes, then show feedback.
 * While a request runs, setLoadingState disables the inputs and buttons and shows that operation's
 * spinner, and each finally block returns the screen to NOMINAL.
 */
package com.garvira.android.features.more

import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.lifecycleScope
import app.api.ApiException
import app.api.toErrorMessage
import app.auth.AppConfig
import app.auth.RichTextSpanProvider
import app.formatting.getRichText
import resources.R
import com.garvira.android.components.FormField
import com.garvira.android.extensions.hideKeyboard
import com.garvira.android.extensions.requestFocusAndShowKeyboard
import com.garvira.android.extensions.setToolbarBackNavigation
import com.garvira.android.features.user.fragments.PageCountObjectiveSelectorFragment
import com.garvira.android.flux.actions.AuthActions
import com.garvira.android.flux.actions.FeedbackAction
import com.garvira.android.flux.requests.UserRequests
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.Features
import com.garvira.android.models.ReadingObjectives
import com.garvira.android.models.UserName
import com.garvira.android.models.hasFeature
import com.garvira.android.ui.base.StoreFragment
import com.google.android.material.button.MaterialButton
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/**
 * The Props type argument ties the store subscription to this fragment's Props, which
 * mapStateToProps builds and render consumes.
 */
class GeneralAccountSettingsFragment : StoreFragment<GeneralAccountSettingsFragment.Props>(
    R.layout.general_account_settings_fragment
) {

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        super.onViewCreated(view, savedInstanceState)
        val toolbar = view.findViewById<Toolbar>(R.id.toolbar)
        toolbar.setToolbarBackNavigation(this)

        // The selector is shown as a child fragment, with the string "Settings" passed to
        // newInstance; this screen waits on no result from it.
        val manageReadingObjectiveButton = view.findViewById<MaterialButton>(R.id.manage_reading_objectives_button)
        manageReadingObjectiveButton.setOnClickListener {
            val selector = PageCountObjectiveSelectorFragment.newInstance("Settings")
            selector.show(childFragmentManager, null)
        }

        // Starts the screen with every input and button enabled and every spinner hidden, whatever
        // the layout itself declares.
        setLoadingState(LoadingState.NOMINAL)
    }

    /**
     * canRemoveEmail needs three things: the publisher type allows it, the user has
     * EMAIL_PASSWORD, and an email exists. For example, a user with the feature but a null email
     * gets false, so the remove button stays hidden. showReadingStatsOnHome is true exactly when a
     * page-count objective is set.
     */
    override fun mapStateToProps(state: AppState): Props = Props(
        state.auth.id,
        state.currentUser?.username,
        state.currentUser.hasFeature(Features.EMAIL_PASSWORD),
        AppConfig.publisherType.allowsEmailRemoval() &&
            state.currentUser.hasFeature(Features.EMAIL_PASSWORD) &&
            state.currentUser?.email != null,
        state.currentUser?.name,
        state.currentUser?.email,
        state.currentUser?.readingObjectives?.pageCount != null
    )

    override fun render(props: Props, prev: Props?) {
        // render can be called when no view exists; in that case nothing is drawn.
        val view = view ?: return
        // prev is null on the first render, so every field is filled once. After that, a field is
        // repopulated only when its own prop changes, and text the user has typed survives
        // unrelated store updates.
        if (prev == null || prev.name != props.name) {
            view.findViewById<FormField>(R.id.firstNameField).populate(
                labelTextResId = R.string.first_name,
                inputHintResId = R.string.first_name,
                inputText = props.name?.first,
                type = FormField.InputType.PERSON_NAME,
                action = FormField.FormAction.Done { view.hideKeyboard() }
            )
            view.findViewById<FormField>(R.id.lastNameField).populate(
                labelTextResId = R.string.last_name_optional,
                inputHintResId = R.string.last_name_optional,
                inputText = props.name?.last,
                type = FormField.InputType.PERSON_NAME,
                action = FormField.FormAction.Done { view.hideKeyboard() }
            )
        }
        if (prev == null || prev.username != props.username) {
            view.findViewById<FormField>(R.id.usernameField).populate(
                labelTextResId = R.string.username_hint,
                inputHintResId = R.string.username,
                inputText = props.username,
                type = FormField.InputType.USERNAME,
                action = FormField.FormAction.Done { view.hideKeyboard() }
            )
        }
        if (prev == null || prev.email != props.email) {
            view.findViewById<FormField>(R.id.emailField).populate(
                labelTextResId = R.string.email_hint,
                inputHintResId = R.string.email,
                inputText = props.email,
                type = FormField.InputType.EMAIL,
                action = FormField.FormAction.Done {
                    // Pressing Done in the email field saves straight away, using the userId,
                    // email and username captured when this field was last populated. With no
                    // userId it does nothing.
                    props.userId?.let {
                        saveChanges(it, props.email, props.username)
                    }
                }
            )
        }
        view.findViewById<FormField>(R.id.emailField).visibility = if (props.canUpdateEmail) {
            View.VISIBLE
        } else {
            View.GONE
        }
        // The button stays clickable only while both conditions hold. Otherwise its listener is
        // cleared as well as hidden.
        if (props.canRemoveEmail && props.userId != null) {
            view.findViewById<MaterialButton>(R.id.removeEmailButton).apply {
                setOnClickListener { showRemoveEmailDialog(props.userId) }
                visibility = View.VISIBLE
            }
        } else {
            view.findViewById<MaterialButton>(R.id.removeEmailButton).apply {
                setOnClickListener(null)
                visibility = View.GONE
            }
        }
        // isChecked is reset from props on every render. By the time the click listener runs, the
        // switch has already toggled. Checked dispatches a page-count objective of 10; unchecked
        // dispatches null, which turns showReadingStatsOnHome false once the store updates.
        view.findViewById<SwitchCompat>(R.id.toggle_reading_stats_home_switch).apply {
            isChecked = props.showReadingStatsOnHome
            setOnClickListener {
                store.dispatch(UserRequests.UpdateReadingObjectives(ReadingObjectives(if (isChecked) 10 else null)))
            }
        }
        // Saving and deleting need a userId. Without one, both listeners are removed so the
        // buttons do nothing.
        if (props.userId != null) {
            view.findViewById<MaterialButton>(R.id.save_changes_button).setOnClickListener {
                saveChanges(props.userId, props.email, props.username)
            }
            view.findViewById<MaterialButton>(R.id.delete_account_button).setOnClickListener {
                showDeleteAccountDialog(props.userId)
            }
        } else {
            view.findViewById<MaterialButton>(R.id.save_changes_button).setOnClickListener(null)
            view.findViewById<MaterialButton>(R.id.delete_account_button).setOnClickListener(null)
        }
    }

    private fun showLogoutDialog() {
        // With no context, no dialog can be built, so logout is dispatched at once and navigateUp
        // is not called.
        val context = context ?: run {
            store.dispatch(AuthActions.Logout(false, false))
            return
        }
        AlertDialog.Builder(context).apply {
            setTitle(R.string.logout_dialog_title)
            setMessage(R.string.logout_dialog_description)
            setPositiveButton(android.R.string.ok, null)
            // Logout and navigateUp run on dismiss, so both tapping OK and dismissing the dialog
            // any other way sign the user out.
            setOnDismissListener { _ ->
                store.dispatch(AuthActions.Logout(false, false))
                navigateUp()
            }
        }.show()
    }

    /**
     * Only the positive button starts deletion; cancel just closes the dialog.
     */
    private fun showDeleteAccountDialog(userId: String) {
        val context = context ?: return
        AlertDialog.Builder(context).apply {
            setTitle(R.string.delete_my_account)
            setMessage(context.getRichText(R.string.are_you_sure_you_want_to_delete_your_account, RichTextSpanProvider(context)))
            setPositiveButton(R.string.delete_account) { _, _ -> deleteAccount(userId) }
            setNegativeButton(R.string.cancel_account_deletion, null)
        }.show()
    }

    private fun showRemoveEmailDialog(userId: String) {
        val context = context ?: return
        AlertDialog.Builder(context).apply {
            setTitle(R.string.remove_email_title)
            setPositiveButton(R.string.remove) { _, _ -> removeEmail(userId) }
            setNegativeButton(android.R.string.cancel, null)
        }.show()
    }

    private fun deleteAccount(userId: String) {
        // The coroutine belongs to the view lifecycle, so it is cancelled when the view is
        // destroyed.
        viewLifecycleOwner.lifecycleScope.launch {
            setLoadingState(LoadingState.DELETING_ACCOUNT)
            // awaitCompletion suspends until the dispatched request finishes and reports failure
            // by throwing. Cancellation is caught on its own so no error snackbar appears when the
            // screen goes away.
            try {
                UserRequests.DeleteAccount(userId).let {
                    store.dispatch(it)
                    it.awaitCompletion()
                }
                // The logout dialog is shown only after deletion succeeds.
                showLogoutDialog()
            } catch (t: CancellationException) {
                // cancelled: no feedback to show
            } catch (e: Exception) {
                store.dispatch(FeedbackAction.ShowSnackbar(R.string.an_error_occurred_while_communicating_with_the_server))
            } finally {
                // Runs on success, failure and cancellation alike, so controls are re-enabled.
                // setLoadingState returns early if the view is already gone.
                setLoadingState(LoadingState.NOMINAL)
            }
        }
    }

    private fun removeEmail(userId: String) {
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                setLoadingState(LoadingState.REMOVING_EMAIL)
                UserRequests.RemoveEmail(userId).let {
                    store.dispatch(it)
                    it.awaitCompletion()
                }
                store.dispatch(FeedbackAction.ShowSnackbar(R.string.we_deleted_your_email_address))
            } catch (t: CancellationException) {
                // cancelled: no feedback to show
            } catch (e: Exception) {
                store.dispatch(FeedbackAction.ShowSnackbar(R.string.an_error_occurred_while_communicating_with_the_server))
            } finally {
                setLoadingState(LoadingState.NOMINAL)
            }
        }
    }

    private fun saveChanges(userId: String, currentEmail: String?, currentUsername: String?) {
        val view = view ?: return
        val email = view.findViewById<FormField>(R.id.emailField).input.text.toString()
            .let { if (it == currentEmail) null else it }
        // A blank email that differs from the current one puts an error on the email field,
        // focuses it and stops before any request.
        if (email != null && email.isBlank()) {
            view.findViewById<FormField>(R.id.emailField).status =
                FormField.FormStatus.Error(getString(R.string.email_address_is_not_valid_try_again))
            view.findViewById<FormField>(R.id.emailField).input.requestFocusAndShowKeyboard()
            return
        }
        val userName = UserName(
            view.findViewById<FormField>(R.id.firstNameField).input.text.toString(),
            view.findViewById<FormField>(R.id.lastNameField).input.text?.toString()?.takeUnless { it.isBlank() }
        )
        if (userName.first.isBlank()) {
            view.findViewById<FormField>(R.id.firstNameField).status =
                FormField.FormStatus.Error(getString(R.string.first_name_is_required))
            view.findViewById<FormField>(R.id.firstNameField).input.requestFocusAndShowKeyboard()
            return
        }
        val username = view.findViewById<FormField>(R.id.usernameField).input.text.toString()
            .let { if (it == currentUsername) null else it }
        // A null username means unchanged and passes this check; only a changed value that is
        // blank fails.
        if (username?.isBlank() == true) {
            view.findViewById<FormField>(R.id.usernameField).status =
                FormField.FormStatus.Error(getString(R.string.username_cannot_be_empty))
            view.findViewById<FormField>(R.id.usernameField).input.requestFocusAndShowKeyboard()
            return
        }
        // All three checks have passed at this point; the network work runs in the view lifecycle
        // scope.
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                setLoadingState(LoadingState.SAVING_CHANGES)
                // Clears errors left by an earlier attempt before the new request is sent.
                view.findViewById<FormField>(R.id.emailField).status = null
                view.findViewById<FormField>(R.id.usernameField).status = null
                view.findViewById<FormField>(R.id.firstNameField).status = null
                UserRequests.Update(
                    userId = userId,
                    email = email,
                    username = username,
                    name = userName
                ).let {
                    store.dispatch(it)
                    it.awaitCompletion()
                }
                store.dispatch(FeedbackAction.ShowSnackbar(R.string.your_changes_were_saved))
                // Leaves the screen only after the update succeeds.
                navigateUp()
            } catch (t: CancellationException) {
                // cancelled: no feedback to show
            } catch (e: Exception) {
                // An ApiException naming "email" or "username" becomes an inline error on that
                // field. Any other failure shows the generic server-error snackbar.
                when {
                    e is ApiException && e.field == "email" ->
                        view.findViewById<FormField>(R.id.emailField).status =
                            FormField.FormStatus.Error(e.toErrorMessage(view.context))
                    e is ApiException && e.field == "username" ->
                        view.findViewById<FormField>(R.id.usernameField).status =
                            FormField.FormStatus.Error(e.toErrorMessage(view.context))
                    else ->
                        store.dispatch(FeedbackAction.ShowSnackbar(R.string.an_error_occurred_while_communicating_with_the_server))
                }
            } finally {
                setLoadingState(LoadingState.NOMINAL)
            }
        }
    }

    /**
     * Any state other than NOMINAL disables the username and email inputs and the remove, save and
     * delete buttons. Only the spinner matching the state is visible; NOMINAL hides all three.
     */
    private fun setLoadingState(state: LoadingState) {
        val view = view ?: return
        view.findViewById<FormField>(R.id.usernameField).input.isEnabled = state == LoadingState.NOMINAL
        view.findViewById<FormField>(R.id.emailField).input.isEnabled = state == LoadingState.NOMINAL
        view.findViewById<MaterialButton>(R.id.removeEmailButton).isEnabled = state == LoadingState.NOMINAL
        view.findViewById<ProgressBar>(R.id.removeEmailSpinner).visibility =
            if (state == LoadingState.REMOVING_EMAIL) {
                View.VISIBLE
            } else {
                View.GONE
            }
        view.findViewById<MaterialButton>(R.id.save_changes_button).isEnabled = state == LoadingState.NOMINAL
        view.findViewById<ProgressBar>(R.id.saveChangesSpinner).visibility =
            if (state == LoadingState.SAVING_CHANGES) {
                View.VISIBLE
            } else {
                View.GONE
            }
        view.findViewById<MaterialButton>(R.id.delete_account_button).isEnabled = state == LoadingState.NOMINAL
        view.findViewById<ProgressBar>(R.id.deleteAccountSpinner).visibility =
            if (state == LoadingState.DELETING_ACCOUNT) {
                View.VISIBLE
            } else {
                View.GONE
            }
    }

    /**
     * Holds one value per long-running operation, plus NOMINAL for idle. The chosen value decides
     * which spinner setLoadingState shows.
     */
    private enum class LoadingState {
        NOMINAL,
        REMOVING_EMAIL,
        SAVING_CHANGES,
        DELETING_ACCOUNT
    }

    /**
     * Because Props is a data class, render can compare fields with prev to decide what to
     * repopulate.
     */
    data class Props(
        val userId: String?,
        val username: String?,
        val canUpdateEmail: Boolean,
        val canRemoveEmail: Boolean,
        val name: UserName?,
        val email: String?,
        val showReadingStatsOnHome: Boolean
    )
}
