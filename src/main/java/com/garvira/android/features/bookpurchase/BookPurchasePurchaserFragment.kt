/*
 * Lets the user choose who pays for a book purchase, either themselves or a school they administer
 * that has credits, and then moves on to the recipients screen with that choice written into the
 * purchase params. Only teacher accounts under the education publisher type see the choice;
 * everyone else is sent on at once with the user as purchaser. Store state is mapped to Props and
 * passed to EpoxyController, which draws radio cells. Each selection change calls back into
 * updateContinueButton. On the first render, navigateToRecipients may skip the screen when only
 * one choice is possible.
 */
package com.garvira.android.features.bookpurchase

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import androidx.navigation.fragment.findNavController
import app.auth.AppConfig
import app.auth.PrivacyScope
import com.garvira.android.R
import com.garvira.android.components.CellData
import com.garvira.android.components.KeyedCellModelP
import com.garvira.android.components.LoadingCell
import com.garvira.android.components.OsCellCheckbox
import com.garvira.android.components.SpacerCell
import com.garvira.android.extensions.navigateUpFrom
import com.garvira.android.flux.connect
import com.garvira.android.flux.requests.UserRequests
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.AccountType
import com.garvira.android.models.School
import com.garvira.android.ui.base.BaseEpoxyController
import com.garvira.android.ui.base.EpoxyStoreFragment
import kotlinx.android.synthetic.main.book_purchase_purchaser_fragment.view.*

class BookPurchasePurchaserFragment : EpoxyStoreFragment<BookPurchasePurchaserFragment.Props>(R.layout.book_purchase_purchaser_fragment) {
	// Runs after every selection change, so the continue button always matches the current
	// selection.
	private val epoxyController = EpoxyController {
		updateContinueButton()
	}

	// Read fresh from the arguments on each access, so changes made by saveParams are seen
	// afterwards; throws if the arguments hold no params.
	private val params: BookPurchaseParams get() = checkNotNull(arguments?.readBookPurchaseParams())

	// Skips the purchaser choice when it is already decided by the available credits
	private fun navigateToRecipients(props: Props) {
		// Picks the user when the school list is known and empty. Picks the only school when the
		// user is known to have no credits. For example, hasUserCredits = false with two schools
		// gives null from singleOrNull, and the screen stays. Null lists or flags match neither
		// case.
		when {
			props.schoolsWithCredits?.isEmpty() == true -> {
				params.copy(
					purchaserKind = "user",
					purchaserId = props.userId
				)
			}
			props.hasUserCredits == false -> {
				props.schoolsWithCredits?.singleOrNull()?.let {
					params.copy(
						purchaserKind = "school",
						purchaserId = it.id
					)
				}
			}
			else -> null
		}?.let {
			val navController = findNavController()
			// Pops this screen first, so that Back from the recipients screen does not come back
			// to a choice that was skipped.
			navController.popBackStack()
			navController.navigateToBookPurchaseDestination(R.id.bookPurchaseRecipientsFragment, BookPurchaseRecipientsFragment.createArguments(it), enterAnim = 0)
		}
	}

	private fun saveParams(value: BookPurchaseParams) {
		arguments?.writeBookPurchaseParams(value)
	}

	private fun updateContinueButton() {
		// The callback can fire when there is no view, for example from onResume, so it returns
		// early.
		val view = view ?: return

		val purchaserKind = epoxyController.selectedPurchaserKind
		val purchaserId = epoxyController.selectedPurchaserId

		if (purchaserKind != null && purchaserId != null) {
			view.continueButton.isEnabled = true

			// The listener captures the kind and id at the time it is set, and is replaced on each
			// update.
			view.continueButton.setOnClickListener {
				saveParams(params.copy(
					purchaserKind = purchaserKind,
					purchaserId = purchaserId
				))

				// Reads params after saveParams has written the choice, so the recipients screen
				// gets it. This screen stays on the back stack.
				findNavController().navigateToBookPurchaseDestination(R.id.bookPurchaseRecipientsFragment, BookPurchaseRecipientsFragment.createArguments(params))
			}
		} else {
			view.continueButton.isEnabled = false
			view.continueButton.setOnClickListener(null)
		}
	}

	override fun getRecyclerView() = view?.recyclerView

	override fun onDestroyView() {
		super.onDestroyView()
	}

	override fun onResume() {
		super.onResume()

		// Restores the selection stored in the params. A non-null id that matches neither the
		// current Props user nor any of its schools is cleared.
		epoxyController.setSelectedPurchaser(params.purchaserKind, params.purchaserId)
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)

		if (AppConfig.publisherType == PrivacyScope.EDUCATION && (store.state.currentUser?.accountType == AccountType.TEACHER)) {
			view.recyclerView.itemAnimator = null

			view.navigateUpButton.setOnClickListener {
				navigateUpFrom()
			}

			view.helpButton.setOnClickListener {
				val uri = Uri.parse(getString(R.string.book_purchase_help_url))
				startActivity(Intent(Intent.ACTION_VIEW, uri))
			}

			updateContinueButton()

			// Fetches the user's schools whenever the auth id is set, so schoolsWithCredits can be
			// filled in.
			connect(store, viewLifecycleOwner, { it.auth.id }) { userId, _ ->
				if (userId != null) {
					// Loads the user's schools so schoolsWithCredits can be filled in.
					store.dispatch(UserRequests.FetchSchools(userId))
				}
			}
		} else {
			// Only the user can be the purchaser, go straight to the recipients
			val userId = store.state.auth.id

			val newParams = params.copy(
				purchaserKind = "user",
				purchaserId = userId
			)

			// Pops this fragment (inclusive) during the navigation, so Back skips it.
			findNavController().navigateToBookPurchaseDestination(
				R.id.bookPurchaseRecipientsFragment,
				BookPurchaseRecipientsFragment.createArguments(newParams),
				{ setPopUpTo(R.id.bookPurchasePurchaserFragment, true) }
			)
		}
	}

	override fun createController(): EpoxyController = epoxyController

	// hasUserCredits is null while there is no current user. schoolsWithCredits stays null until
	// the user's school ids are in state; ids without a loaded school are dropped, then only
	// schools the user administers and that have positive credits are kept.
	override fun mapStateToProps(state: AppState): Props {
		val userId = state.auth.id
		val user = state.currentUser

		return Props(
			userId = userId,
			userAvatarUrl = user?.image,
			hasUserCredits = user?.let { it.credits != null && it.credits.amount > 0.0 },
			schoolsWithCredits = state.users.schools[userId]?.mapNotNull { state.schools.schools[it] }?.filter { school ->
				state.auth.id in (school.admins?.map { it.id }.orEmpty())
			}?.filter {
				it.credits != null && it.credits.amount > 0.0
			}
		)
	}

	override fun render(props: Props, oldProps: Props?) {
		// The skip check runs only on the first props, so later loads never auto-navigate.
		if (oldProps == null) {
			navigateToRecipients(props)
		}

		epoxyController.props = props
	}

	data class Props(
		val userId: String?,
		val userAvatarUrl: String?,
		val hasUserCredits: Boolean?,
		val schoolsWithCredits: List<School>?
	)

	class EpoxyController(private val onSelectedPurchaserChanged: () -> Unit): BaseEpoxyController() {
		var selectedPurchaserKind: String? = null
			private set

		var selectedPurchaserId: String? = null
			private set

		/**
		 * Setting props checks the selected id against the new props and drops it if it matches
		 * neither the user nor any school, then rebuilds the list.
		 */
		var props: Props? = null
			set(value) {
				field = value

				// Drops a selection that is neither the user nor one of the schools
				if (selectedPurchaserId != value?.userId && selectedPurchaserId !in (this.props?.schoolsWithCredits?.map { it.id }.orEmpty())) {
					selectedPurchaserId = null
				}

				requestModelBuild()
			}

		override fun buildModels() {
			val props = props

			SpacerCell(heightResId = R.dimen.listVerticalMargin).addTo(this)

			KeyedCellModelP("Header", CellData(
				textResId = R.string.book_purchase_purchaser_title,
				textColorResId = R.color.background
			)).addTo(this)

			SpacerCell(heightResId = R.dimen.listVerticalMarginTop).addTo(this)

			// Shows the loading cell until both the user credit flag and the school list are
			// known.
			if (props != null && props.hasUserCredits != null && props.schoolsWithCredits != null) {
				val userConfig = OsCellCheckbox.CellCheckboxConfig(
					style = OsCellCheckbox.CheckboxStyle.RADIO,
					textRes = R.string.orgs_user,
					imageUrl = props.userAvatarUrl,
					checked = selectedPurchaserId == props.userId
				).apply {
					// Sets the radio at once and records the choice, which validates it and
					// notifies the fragment.
					onClick = { cell ->
						cell.setChecked(true)
						setSelectedPurchaser("user", props.userId)
					}
				}

				OsCellCheckbox.OsCellCheckboxModel(userConfig).addTo(this)

				for (school in props.schoolsWithCredits) {
					val schoolConfig = OsCellCheckbox.CellCheckboxConfig(
						style = OsCellCheckbox.CheckboxStyle.RADIO,
						name = school.name,
						imageUrl = school.imageUrlOrDefault,
						checked = selectedPurchaserId == school.id
					).apply {
						onClick = { cell ->
							cell.setChecked(true)
							setSelectedPurchaser("school", school.id)
						}
					}

					OsCellCheckbox.OsCellCheckboxModel(schoolConfig).addTo(this)
				}

				SpacerCell(heightResId = R.dimen.twice_the_margin).addTo(this)
			} else {
				LoadingCell("LoadingIndicator").addTo(this)
			}
		}

		fun setSelectedPurchaser(kind: String?, id: String?) {
			// Accepts only the current user's id or the id of a school in the current props;
			// anything else clears both kind and id.
			if (id != props?.userId && id !in (props?.schoolsWithCredits?.map { it.id }.orEmpty())) {
				selectedPurchaserKind = null
				selectedPurchaserId = null
			} else {
				selectedPurchaserKind = kind
				selectedPurchaserId = id
			}

			requestModelBuild()
			// Notifies the fragment after asking for a rebuild, so the button state follows the
			// stored selection.
			onSelectedPurchaserChanged()
		}
	}

	companion object {
		fun createArguments(params: BookPurchaseParams) = Bundle().apply {
			writeBookPurchaseParams(params)
		}
	}
}
