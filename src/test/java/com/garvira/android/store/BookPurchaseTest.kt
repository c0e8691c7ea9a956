/*
 * Tests how a book can be got, after changing the offers of form f3 on the stub server before the
 * app loads them. The tests sign in and open the book page, then check the texts shown, a button's
 * enabled state, or what the server recorded. The last test opens the form detail panel through
 * HostActivity and checks which fragment its Buy button hosts next. A MiscRun.App rule starts the
 * app and stops the server through Screens.stop.
 */
package com.garvira.android.store

import com.garvira.android.AppRun
import com.garvira.android.MiscRun
import app.resources.ViewIds
import com.garvira.android.extensions.openBook
import app.screens.FormDetailFragment
import com.garvira.android.features.book.BookFragment
import com.garvira.android.ui.HostActivity
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Getting a book: card prices offer no purchase here, a redeem the server answers unpaid leaves the book locked, too few credits can't redeem. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class BookPurchaseTest {
    /**
     * Declared on the getter because JUnit reads rules from there.
     */
    @get:Rule val started = MiscRun.App(providers = false, stop = Screens::stop)
    private val server get() = started.server

    @Test fun aCardPriceOffersNoPurchase() {
        AppRun.signIn("chloe", "chloe-pass1")
        val activity = Screens.startTabBar()
        activity.openBook("f3")
        Screens.waitForText(activity, "This book cannot be bought here.")
        // The absence is checked only after the notice shows, so the page has loaded and the
        // missing button is not just content still on its way.
        assertFalse("Get this book" in Screens.texts(activity))
    }

    @Test fun aRedeemAnsweredUnpaidLeavesTheBookLocked() {
        // The extra offer goes on the server's copy of f3 before sign-in, so the app receives it
        // with the book.
        server.data.forms.getValue("f3").offers += mapOf("method" to "simonschuster", "key" to "ss")
        AppRun.signIn("chloe", "chloe-pass1")
        val activity = Screens.startTabBar()
        activity.openBook("f3")
        Screens.tap(activity, "Get this book")
        Screens.waitForText(activity, "Get this book with your publisher access?")
        Screens.tap(activity, "Get it")
        // The stub server records a refused payment as user/form/payment-refused.
        AppRun.waitFor { "u3/f3/payment-refused" in server.data.refusedPurchases }
        // The wait lets the app finish handling the refusal before the purchases and the texts are
        // checked.
        AppRun.waitFor { app.auth.AppConfig.appIdlingResource.isIdleNow }
        assertFalse("f3" in server.data.users.getValue("u3").purchases)
        assertTrue("Get this book" in Screens.texts(activity))
    }

    @Test fun tooFewCreditsCannotRedeem() {
        // This offer asks for an amount of 3 in publisher credits; the test expects its button to
        // be shown but disabled.
        server.data.forms.getValue("f3").offers += mapOf("method" to "publisher-credits", "key" to "credits", "amount" to 3, "publisherCurrency" to "garvira")
        AppRun.signIn("chloe", "chloe-pass1")
        val activity = Screens.startTabBar()
        activity.openBook("f3")
        AppRun.waitFor { Screens.texts(activity).any { it.startsWith("Get it for") } }
        // The button's label starts with "Get it for" followed by the price, so it is found by
        // that prefix; single requires exactly one such view.
        val button = Screens.views(activity, Screens.texts(activity).first { it.startsWith("Get it for") }).single()
        assertFalse(button.isEnabled)
    }

    @Test fun theOfferPanelOfAPublisherPriceBuysThroughTheBookPage() {
        server.data.forms.getValue("f3").offers += mapOf("method" to "simonschuster", "key" to "ss")
        val tabs = Screens.startTabBar()
        // The panel is opened only once the store holds form f3.
        AppRun.waitFor { AppRun.store.state.forms.objects["f3"] != null }
        HostActivity.start(tabs, FormDetailFragment::class, FormDetailFragment.newInstance("f3").arguments)
        // Under Robolectric, HostActivity.start only records an intent, so the test builds the
        // panel activity from that intent itself.
        val panel = Robolectric.buildActivity(HostActivity::class.java, shadowOf(tabs).nextStartedActivity).setup().get()
        Screens.waitForText(panel, "The Time Machine")
        Screens.tap(panel, "Buy")
        // Buy starts another HostActivity, and its host_activity_fragment extra names the fragment
        // it will show.
        assertEquals(BookFragment::class.qualifiedName, shadowOf(panel).nextStartedActivity.getStringExtra("host_activity_fragment"))
    }
}
