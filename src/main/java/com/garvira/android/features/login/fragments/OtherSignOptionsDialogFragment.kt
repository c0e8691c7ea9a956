package com.garvira.android.features.login.fragments

import android.os.Bundle
import android.view.View
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.recyclerview.widget.RecyclerView
import com.garvira.android.R
import com.garvira.android.components.CellView
import com.garvira.android.components.SpacerCell
import com.garvira.android.features.login.BaseLoginActivity
import com.garvira.android.ui.BaseBottomSheetFragment
import com.garvira.android.ui.base.BaseEpoxyController

/**
 * Lists the sign-in providers passed in through its arguments and hands the chosen one to the
 * hosting login activity. Create it only through newInstance, because onViewCreated needs the
 * "providers" array.
 */
class OtherSignOptionsDialogFragment : BaseBottomSheetFragment(R.layout.fragment_other_sign_options) {

  /**
   * Each constant supplies a title, an icon and an optional tint for its row. The tint defaults to
   * 0 where none is given, and that 0 is passed unchanged to CellData as iconTintResId.
   */
  enum class Provider(
    @StringRes val titleRes: Int,
    @DrawableRes val startIconRes: Int,
    @ColorRes val iconTintRes: Int = 0,
  ) {
    APPLE(
      titleRes = R.string.sign_in_apple,
      startIconRes = R.drawable.ic_apple,
      iconTintRes = R.color.provider_icon_tint
    ),
    CLEVER(
      titleRes = R.string.sign_in_clever,
      startIconRes = R.drawable.ic_clever,
    ),
    CNED(
      titleRes = R.string.sign_in_cned,
      startIconRes = R.drawable.ic_cned,
    ),
    HARLEQUIN(
      titleRes = R.string.sign_in_harlequin,
      startIconRes = R.drawable.ic_harlequin,
    ),
    HARPER_COLLINS(
      titleRes = R.string.sign_in_harper_collins,
      startIconRes = R.drawable.ic_harper_collins,
    ),
    SIMON_SCHUSTER(
      titleRes = R.string.sign_in_simon_schuster,
      startIconRes = R.drawable.ic_simon_schuster,
      iconTintRes = R.color.provider_icon_tint
    ),
    MILLS_AND_BOON(
      titleRes = R.string.sign_in_mills_and_boon,
      startIconRes = R.drawable.ic_mills_and_boon,
      iconTintRes = R.color.provider_icon_tint
    ),
  }

  override fun onDestroyView() {
    super.onDestroyView()
  }

  /**
   * Starts the sign-in for the selected provider on the hosting [BaseLoginActivity]
   * (or opens the CNED dialog), then dismisses this dialog.
   */
  private fun onProviderClicked(provider: Provider) {
    // If the host is not a BaseLoginActivity, every option except CNED only dismisses the sheet.
    val loginActivity = activity as? BaseLoginActivity
    when (provider) {
      Provider.APPLE -> loginActivity?.signInWithApple()
      Provider.CLEVER -> loginActivity?.initiateCleverSignIn()
      // CNED is the one branch that does not depend on the host activity. Its dialog is shown on
      // the parent manager, not this sheet's child manager, so the dismiss below does not remove
      // it.
      Provider.CNED -> CnedAuthDialogFragment().show(parentFragmentManager, "CnedAuthDialog")
      Provider.HARLEQUIN -> loginActivity?.initiateHarlequinSignIn()
      Provider.HARPER_COLLINS -> loginActivity?.initiateHarperCollinsSignIn()
      Provider.SIMON_SCHUSTER -> loginActivity?.initiateSimonSchusterSignIn()
      Provider.MILLS_AND_BOON -> loginActivity?.initiateMillsAndBoonSignIn()
    }
    // Runs after every branch, so the sheet closes even when the host cast above gave null.
    dismiss()
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    // Throws IllegalStateException if the arguments or the "providers" array are missing.
    val providers = checkNotNull(arguments?.getProvidersFromBundle())
    // The bound reference sends row clicks back to this fragment's onProviderClicked.
    val controller = EpoxyController(providers, ::onProviderClicked)
    view.findViewById<RecyclerView>(R.id.rv_sign_options).apply {
      adapter = controller.adapter
    }
    // Asks for the first buildModels pass after the adapter is attached.
    controller.requestModelBuild()
  }

  private class EpoxyController(
    private val providers: List<Provider>,
    private val onProviderClicked: (provider: Provider) -> Unit,
  ) : BaseEpoxyController() {
    /**
     * Models keep the order of the list they were given. For two providers that makes four models:
     * the header spacer, two provider cells and the footer spacer.
     */
    override fun buildModels() {
      // The header and footer spacers need different keys so they stay separate models.
      SpacerCell(key = "HeaderSpacer", heightDp = 16f).addTo(this)
      providers.forEach { provider ->
        CellView.DefaultCell(
          CellView.CellData(
            startIconResId = provider.startIconRes,
            titleResId = provider.titleRes,
            iconTintResId = provider.iconTintRes,
          ).apply {
            // Captures this loop's provider, so each row reports its own provider.
            onClickAction = { onProviderClicked(provider) }
          }
        ).addTo(this)
      }
      SpacerCell(key = "FooterSpacer", heightDp = 16f).addTo(this)
    }
  }

  private fun Bundle.getProvidersFromBundle(): List<Provider>? {
    // Indexes are read back as enum ordinals. [0, 2] decodes to APPLE, CNED, and an index past the
    // last constant throws ArrayIndexOutOfBoundsException.
    return getIntArray("providers")?.map { value -> Provider.values()[value] }
  }

  private fun Bundle.putProvidersInBundle(value: List<Provider>?) {
    // Stores ordinals, so listOf(APPLE, CNED) becomes [0, 2]. Reordering the enum changes what
    // already-saved arguments decode to.
    putIntArray("providers", value?.map { provider -> provider.ordinal }?.toIntArray())
  }

  companion object {
    fun newInstance(providers: List<Provider>): OtherSignOptionsDialogFragment {
      return OtherSignOptionsDialogFragment().apply {
        arguments = Bundle().apply {
          putProvidersInBundle(providers)
        }
      }
    }
  }
}
