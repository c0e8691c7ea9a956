/*
 * Shows the detail screen for one form and offers whatever action its best price allows. The form
 * is looked up in the app state by the id stored in the fragment arguments. mapStateToProps builds
 * Props from that state, and render draws them: it first clears every view, then fills in the
 * title, poster and authors, and finally shows a credits, buy, login or unavailable state. The
 * click handlers set up in onViewCreated either close the screen or dispatch a login request.
 * Closing always brings the tab bar forward before it finishes the activity.
 */
package app.screens

import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.View
import androidx.core.view.ViewCompat
import androidx.core.view.isGone
import androidx.core.view.isVisible
import app.auth.RichTextSpanProvider
import app.auth.AppDependencies.imageLoader
import app.formatting.getRichText
import app.resources.R
import com.garvira.android.extensions.bringTabbarToFront
import com.garvira.android.extensions.formatAuthors
import com.garvira.android.extensions.formatDuration
import com.garvira.android.extensions.joinWithTransform
import com.garvira.android.extensions.loadFormImage
import com.garvira.android.extensions.openBook
import com.garvira.android.extensions.openRedeemPublisherCredits
import com.garvira.android.extensions.readFormId
import com.garvira.android.extensions.writeFormId
import com.garvira.android.flux.actions.AuthActions
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.Features
import com.garvira.android.models.Form
import com.garvira.android.models.Price
import com.garvira.android.models.User
import com.garvira.android.models.hasFeature
import com.garvira.android.ui.base.StoreFragment as ConnectedFragment
import kotlinx.android.synthetic.main.fragment_form_detail.view.*

class FormDetailFragment : ConnectedFragment<FormDetailFragment.Props> (
    R.layout.fragment_form_detail
) {
    // Snapshot that render works from. form is null when the state holds no form under this id,
    // and a null currentUser makes the trade and credits branches show the login button.
    data class Props (
        val form: Form?,
        val currentUser: User?
    ) {
        companion object {
            fun fromState(state: AppState, formId: String) = Props(
                form = state.forms.objects[formId],
                currentUser = state.currentUser
            )
        }
    }

    companion object {
        /**
         * Stores the form id in the arguments. formId reads it back and throws without it, so a
         * fragment not made by this factory fails when its props are first mapped.
         */
        fun newInstance(formId: String) = FormDetailFragment().also {
            it.arguments = Bundle().apply {
                writeFormId(formId)
            }
        }
    }

    // Brings the tab bar forward and then finishes the activity. Both calls do nothing while the
    // fragment has no activity.
    private fun closeScreen() {
        activity?.bringTabbarToFront()
        activity?.finish()
    }

    private val formId get() =
        arguments?.readFormId() ?: throw IllegalStateException()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        ViewCompat.setElevation(
            view.panel,
            resources.getDimension(R.dimen.panel_elevation)
        )

        // Lets links inside the rich-text author list respond to taps.
        view.authorsTextView.movementMethod = LinkMovementMethod()

        view.loginButton.setOnClickListener { requestLogin() }
        view.closeButton.setOnClickListener { closeScreen() }
    }

    override fun mapStateToProps(state: AppState) =
        Props.fromState(state, formId)

    override fun render(props: Props, oldProps: Props?) {
        val v = view ?: return

        // Stops any pending poster load from an earlier render, so it cannot fill the view after
        // the view has been cleared or reloaded below.
        imageLoader().cancelRequest(v.posterImageView)

        // Resets every view to its empty state, because render runs again for each new Props and a
        // value shown for one form must not linger for the next.
        v.authorFormatTextView.text = ""
        v.posterImageView.setImageResource(0)
        v.posterHatch.isVisible = false
        v.titleTextView.text = ""
        v.authorsTextView.text = ""
        v.authorsTextView.isVisible = false
        v.detailsLabel.isGone = true

        // Listeners are dropped as well, so a hidden button cannot keep a handler bound to an
        // earlier price.
        listOf(v.buyActionButton, v.seeButton).forEach {
            it.setOnClickListener(null)
            it.isGone = true
        }

        v.loginButton.isGone = true
        v.noPurchasesLabel.isGone = true
        v.unavailableLabel.isGone = true

        // With no form, the screen stays in the cleared state.
        val form = props.form ?: return

        val spanProvider = RichTextSpanProvider(v.context)

        // Both texts choose an owner wording or an offer wording depending on form.access.
        v.authorFormatTextView.text = getRichText(
            if (form.access) {
                R.string.detail_author_format
            } else {
                R.string.detail_offer_format
            },
            spanProvider
        )

        v.pleaseMommyMeButtonTextView.text = getRichText(
            if (form.access) {
                R.string.richtext_please_mommy_me_button_access
            } else {
                R.string.richtext_please_mommy_me_button
            },
            spanProvider
        )

        imageLoader().loadFormImage(form).into(v.posterImageView)
        v.titleTextView.text = form.title
        // Authors are shown only when the list is non-null and non-empty.
        form.authors?.takeIf { it.any() } ?.let {
            v.authorsTextView.text = formatAuthors(v.context, it)
            v.authorsTextView.isVisible = true
        }

        // A form the user already has access to needs no purchase controls, so rendering stops
        // here.
        if (form.access) {
            return
        }

        val bestPrice = form.bestPrice

        fun onBuyClick(view: View) {
            v.context.openBook(form.id)
        }

        fun onCreditsClick(view: View) {
            // The cast holds because this handler is attached only in the credits branch below.
            val creditsStore = bestPrice as Price.Store.PublisherCredits

            v.context.openRedeemPublisherCredits(form.id, creditsStore)
        }

        // For this store type, users with the TRADE feature see the no-purchases notice, plus the
        // login button when there is no current user.
        if (bestPrice is Price.Store.Stripe && props.currentUser.hasFeature(Features.TRADE)) {
            v.noPurchasesLabel.isVisible = true
            v.loginButton.isGone = props.currentUser != null
        }
        else if (bestPrice is Price.Store.PublisherCredits) {
            // Plural-aware count text, reused by the details label and the buy button.
            val creditsText = v.resources.getQuantityString(
                R.plurals.credits,
                bestPrice.amount,
                bestPrice.amount
            )

            v.detailsLabel.let { detailsLabel ->
                mutableListOf<CharSequence>().run {
                    add(getRichText(
                        R.string.credit_info_format,
                        RichTextSpanProvider(v.context),
                        creditsText
                    ))

                    // The duration sentence is added only when the licence carries a duration. The
                    // parts are then joined with single spaces.
                    bestPrice.licence?.durationSeconds?.run {
                        add(v.resources.getString(
                            R.string.credit_duration_info_format,
                            formatDuration(
                                v.resources,
                                toLong()
                            )
                        ))
                    }

                    detailsLabel.text = joinWithTransform(" ")
                }

                detailsLabel.isVisible = true
            }

            // The user's balance in the price's publisher currency. It is 0 when there is no user
            // or no entry for that currency.
            val credits = props.currentUser?.publisherCredits
                ?.get(bestPrice.publisherCurrency)
                ?: 0

            with (v.buyActionButton) {
                // For example, a price of 3 with a balance of 5 enables the button, while a
                // balance of 2 shows the insufficient-credits text with the button disabled. The
                // listener is attached in both cases.
                if (credits >= bestPrice.amount) {
                    text = getRichText(
                        R.string.credit_buy_button_format,
                        RichTextSpanProvider(v.context),
                        creditsText
                    )
                    isEnabled = true
                }
                else {
                    text = getString(R.string.insufficient_credits)
                    isEnabled = false
                }

                setOnClickListener(::onCreditsClick)
                isVisible = true
            }

            v.loginButton.isGone = props.currentUser != null
        }
        else if (bestPrice is Price.Store.SimonSchuster) {
            // This store type only gets a plain buy button that opens the book.
            with (v.buyActionButton) {
                setText(R.string.form_buy)
                setOnClickListener(::onBuyClick)
                isVisible = true
            }
        }
        else {
            // Any other price type or value marks the form unavailable.
            v.unavailableLabel.isVisible = true
        }
    }

    // Dispatches the login request, then closes this screen.
    private fun requestLogin() {
        store.dispatch(AuthActions.RequestLogin())
        closeScreen()
    }
}
