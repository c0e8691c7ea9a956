/*
 * Robolectric tests of a user's profile and friends, the stats tab and its daily goal,
 * notifications, the account and app settings, purchases, licences and the reading activity list.
 * Each test may first change the stub server's seed under its lock, then signs in through
 * ProfileRun and reaches a screen by tapping texts or views. It then waits for texts on screen,
 * for store state or for server data. Waits throw on timeout, and waitForTexts reports the texts
 * it saw.
 */
package com.garvira.android.profile

import android.view.View
import app.resources.StringIds
import app.resources.ViewIds
import com.garvira.android.AppRun
import com.garvira.android.MiscRun
import com.garvira.android.components.FormField
import com.garvira.android.extensions.openAccountSettings
import com.garvira.android.extensions.openNotifications
import com.garvira.android.extensions.openUser
import com.garvira.android.features.more.GeneralAccountSettingsFragment
import com.garvira.android.features.user.activities.UserListActivity
import com.garvira.android.features.user.fragments.UserFragment
import com.garvira.android.flux.actions.ShowDailyReadingProgramSuccessDialogFragment
import com.garvira.android.profile.ProfileRun.fragment
import com.garvira.android.profile.ProfileRun.signedInTabbar
import com.garvira.android.profile.ProfileRun.tap
import com.garvira.android.profile.ProfileRun.waitForTexts
import com.github.mikephil.charting.charts.BarChart
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** A user's profile and friends, the stats tab and its daily goal, notifications and settings. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class ProfileTest {
    /**
     * ProfileRun.stop runs the main looper for about a second before stopping the server, so late
     * answers don't reach the next test's store.
     */
    @get:Rule val started = MiscRun.App(providers = false, stop = ProfileRun::stop)
    private val server get() = started.server

    @Test fun aProfileShowsTheUserAndTheirFriendsTab() {
        val activity = signedInTabbar()
        activity.openUser("u1", UserFragment.UserTab.FRIENDS)
        // The heading for friend requests is matched as a prefix, since more text can follow it;
        // the second wait needs both seeded friends' names.
        waitForTexts(activity) { "@alice" in it && it.any { t -> t.startsWith(activity.getString(resources.R.string.friendRequests)) } }
        waitForTexts(activity) { texts -> texts.any { it.contains("Chlo") } && texts.any { it.contains("Bruno") } }
    }

    @Test fun aFriendRequestIsAcceptedFromItsRowInTheSeeAllList() {
        val activity = signedInTabbar()
        activity.openUser("u1", UserFragment.UserTab.FRIENDS)
        // The section title is formatted with a count of 1, the seed's single pending request.
        val section = activity.getString(StringIds.sectionTitleWithCount, activity.getString(StringIds.friendRequests), 1)
        waitForTexts(activity) { section in it }
        tap(activity, activity.getString(StringIds.seeAll))
        // The tap only records an intent to start the list activity, so the test builds that
        // activity itself from the intent Robolectric recorded.
        val list = org.robolectric.Robolectric.buildActivity(UserListActivity::class.java, org.robolectric.Shadows.shadowOf(activity).nextStartedActivity).setup().get()
        AppRun.waitFor { "Chloé Durand" in AppRun.texts(list) && list.findViewById<View>(resources.R.id.acceptFriendButton).isShown }
        list.findViewById<View>(resources.R.id.acceptFriendButton).performClick()
        // Accepting the request makes u3 both a friend of u1 and someone u1 follows on the server.
        AppRun.waitFor { synchronized(server.data) { "u3" in server.data.users.getValue("u1").friends && "u3" in server.data.users.getValue("u1").following } }
    }

    @Test fun aFriendRequestIsSentFromTheFriendsTabOfAUserWithNone() {
        // A new user with no friends is added, so their friends tab offers to send a request.
        server.data.addUser(stubserver.UserRecord("u9", "david", "David", "Petit", "david@example.org", "david-pass1", null,
            stubserver.Data.featuresFor(null), mutableListOf(server.data.termsOfUseVersion)))
        val activity = signedInTabbar()
        activity.openUser("u9", UserFragment.UserTab.FRIENDS)
        waitForTexts(activity) { activity.getString(StringIds.sendFriendRequest) in it }
        tap(activity, activity.getString(StringIds.sendFriendRequest))
        // The request is stored as a friend invitation from u1 to u9.
        AppRun.waitFor { synchronized(server.data) { server.data.invitations.values.any { it.type == "friend" && it.fromUserId == "u1" && it.toUserId == "u9" } } }
    }

    @Test fun theStatsTabShowsTheReadingNumbersFromWhatWasRead() {
        val activity = signedInTabbar()
        activity.findViewById<View>(ViewIds.myStatsDestination)!!.performClick()
        // Two days of reading in the seed, one after the other.
        waitForTexts(activity) { activity.getString(StringIds.this_week) in it && it.indexOf("Days of reading").let { i -> i >= 0 && it.getOrNull(i + 1) == "2" } }
    }

    @Test fun reachingTheDailyGoalShowsItsDialogOnTheTabBar() {
        // A daily objective of 5 is met by the seed's reading for today, so the success dialog
        // should appear on the tab bar after sign-in.
        server.data.users.getValue("u1").readingObjective = 5
        val activity = signedInTabbar()
        ProfileRun.waitForValue { fragment<ShowDailyReadingProgramSuccessDialogFragment>(activity) }
    }

    @Test fun notificationsAreCountedListedAndThenRead() {
        val activity = signedInTabbar()
        // The seed holds one unread notification for u1.
        AppRun.waitFor { AppRun.store.state.notifications.unreadCount == 1 }
        activity.openNotifications()
        waitForTexts(activity) { "1 hour ago" in it && "2 hours ago" in it }
        // Opening the list marks all of u1's notifications read on the server.
        AppRun.waitFor { synchronized(server.data) { server.data.notifications.filter { it.recipientId == "u1" }.all { it.read } } }
    }

    @Test fun accountSettingsSaveTheNameAndShowTheServersErrorForATakenUsername() {
        val activity = signedInTabbar()
        activity.openAccountSettings()
        waitForTexts(activity) { activity.getString(resources.R.string.general_account_settings) in it }
        tap(activity, activity.getString(resources.R.string.general_account_settings))
        val view = ProfileRun.waitForValue { fragment<GeneralAccountSettingsFragment>(activity)?.view }
        view.findViewById<FormField>(resources.R.id.usernameField).input.setText("bruno")
        view.findViewById<View>(resources.R.id.save_changes_button).performClick()
        // A username that is taken makes the field show an error status, after the server replies.
        AppRun.waitFor { view.findViewById<FormField>(resources.R.id.usernameField).status is FormField.FormStatus.Error }
        view.findViewById<FormField>(resources.R.id.usernameField).input.setText("alice")
        view.findViewById<FormField>(resources.R.id.firstNameField).input.setText("Alicia")
        view.findViewById<View>(resources.R.id.save_changes_button).performClick()
        // A second save with the original username goes through, and the server keeps the new
        // first name and the unchanged username.
        AppRun.waitFor { synchronized(server.data) { server.data.users.getValue("u1").first } == "Alicia" }
        assertEquals("alice", server.data.users.getValue("u1").username)
    }

    @Test fun theStatsTabDrawsTheWeeksPagesFromTheReadingPings() {
        val activity = signedInTabbar()
        // Three sentences read today, pinged as the reader pings them, on top of the seed's 5 pages today.
        val before = synchronized(server.data) { server.data.readings.size }
        (0..2).forEach { sentence ->
            AppRun.store.dispatch(com.garvira.android.flux.requests.SegmentationsRequests.PostReaderPing(
                com.garvira.android.flux.requests.SegmentationsRequests.PostReaderPing.Params("f1", stubserver.Views.segmentationId("f1"),
                    com.garvira.android.models.ReaderPing(sentence, com.garvira.android.models.EpochTimestamp.now), "session-1")))
            // Each ping adds one reading record, so after ping k the count is before + 1 + k;
            // waiting before the next ping keeps the pings in order.
            AppRun.waitFor { synchronized(server.data) { server.data.readings.size } == before + 1 + sentence }
        }
        activity.findViewById<View>(ViewIds.myStatsDestination)!!.performClick()
        // The chart is read only once it exists and is fully opaque.
        val chart = ProfileRun.waitForValue { activity.findViewById<BarChart>(ViewIds.pageCountChart)?.takeIf { it.alpha == 1f } }
        val bars = chart.data.getDataSetByIndex(0).let { set -> (0 until set.entryCount).map { set.getEntryForIndex(it).y.toInt() } }
        // The seed's 5 pages plus 3 pings should give a bar of 8.
        assertTrue(bars.toString(), 8 in bars)
    }

    @Test fun thePurchasesListShowsWhatTheUserBought() {
        // The seed bought nothing: alice's purchase of the paid form f3 is set here.
        synchronized(server.data) { server.data.users.getValue("u1").purchases += "f3" }
        val activity = signedInTabbar()
        activity.openAccountSettings()
        waitForTexts(activity) { activity.getString(resources.R.string.purchases) in it }
        tap(activity, activity.getString(resources.R.string.purchases))
        // The status text comes from a format string filled with the label for paid.
        val paid = activity.getString(StringIds.purchase_item_status, activity.getString(StringIds.purchase_item_status_paid))
        waitForTexts(activity, 30_000) { paid in it }
    }

    @Test fun theOpenSourceLicencesListTheAppsLibrariesByLicence() {
        val activity = signedInTabbar()
        activity.openAccountSettings()
        waitForTexts(activity) { "Open-source licences" in it }
        tap(activity, "Open-source licences")
        // The list must show both a licence name and one of the app's libraries.
        waitForTexts(activity) { activity.getString(StringIds.license_apache_2_0) in it && "androidx.activity:activity" in it }
    }

    @Test fun theAppSettingsKeepAudiobookDownloadsToWifi() {
        val activity = signedInTabbar()
        activity.openAccountSettings()
        waitForTexts(activity) { "App settings" in it }
        tap(activity, "App settings")
        waitForTexts(activity) { "Download audiobooks on Wi-Fi only" in it }
        tap(activity, "Download audiobooks on Wi-Fi only")
        // Tapping the row sets the store's flag for Wi-Fi-only downloads.
        AppRun.waitFor { AppRun.store.state.audioBookPlayer.downloadOnlyOnWify }
    }

    @Test fun aUsersReadingActivityListsTheirHighlightsAndFiltersThemByColour() {
        synchronized(server.data) {
            // u1 gets two highlights on form f1, one yellow and one green.
            server.data.quotes["q1"] = stubserver.QuoteRecord("q1", "f1", 3)
            server.data.quotes["q2"] = stubserver.QuoteRecord("q2", "f1", 5)
            server.data.highlights["q1"] = mutableMapOf("u1" to "yellow")
            server.data.highlights["q2"] = mutableMapOf("u1" to "green")
        }
        val activity = signedInTabbar()
        activity.openUser("u1", UserFragment.UserTab.HIGHLIGHTS)
        // Generous waits: the profile and its activity list open slowly on a loaded machine.
        waitForTexts(activity, 120_000) { t -> t.any { "replied that he had not" in it } && t.any { "made no answer" in it } }
        val list = fragment<com.garvira.android.features.readingactivity.ReadingActivityFragment>(activity)!!.requireView()
        list.findViewById<View>(ViewIds.filter).performClick()
        waitForTexts(activity, 60_000) { activity.getString(StringIds.yellow) in it }
        val sheet = fragment<com.garvira.android.features.readingactivity.FilterBottomSheetDialogFragment>(activity)!!
        // Choosing yellow and dismissing the sheet should keep the yellow highlight's passage and
        // hide the green one's.
        tap(activity, activity.getString(StringIds.yellow))
        sheet.dismiss()
        waitForTexts(activity, 60_000) { t -> t.any { "replied that he had not" in it } && t.none { "made no answer" in it } }
    }

    @Test fun theActivityListComesBackAfterARotationWithItsFilterSheetOpen() {
        synchronized(server.data) {
            server.data.quotes["q1"] = stubserver.QuoteRecord("q1", "f1", 3)
            server.data.highlights["q1"] = mutableMapOf("u1" to "yellow")
        }
        AppRun.signIn("alice", "alice-pass1")
        // The controller is kept so that the activity can be re-created later.
        val controller = org.robolectric.Robolectric.buildActivity(com.garvira.android.tabbar.TabbarMainActivity::class.java).setup()
        controller.get().openUser("u1", UserFragment.UserTab.HIGHLIGHTS)
        waitForTexts(controller.get(), 120_000) { t -> t.any { "replied that he had not" in it } }
        fragment<com.garvira.android.features.readingactivity.ReadingActivityFragment>(controller.get())!!.requireView().findViewById<View>(ViewIds.filter).performClick()
        waitForTexts(controller.get(), 60_000) { controller.get().getString(StringIds.yellow) in it }
        // Turning the phone re-creates the screen, and the sheet with it.
        controller.recreate()
        // The re-created activity has to load the activity list again.
        waitForTexts(controller.get(), 120_000) { t -> t.any { "replied that he had not" in it } }
    }
}
