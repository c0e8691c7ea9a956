/*
 * Drives a group page in the tab bar activity against the local server started in setUp, and
 * checks both what the screen shows and the records in server.data. Most tests go through open,
 * which builds TabbarMainActivity, signs a user in, opens group g1 and waits for its name. The
 * server's invitations, groups and activities maps are seeded before open and read after each tap.
 * Screens that the group page starts are not launched by Robolectric, so addThrough and the books
 * test build them from the intent the page recorded.
 */
package com.garvira.android.features.education

import android.widget.Button
import com.garvira.android.AppRun
import com.garvira.android.R
import com.garvira.android.extensions.openGroup
import com.garvira.android.features.group.activities.GroupMembersFragment
import com.garvira.android.tabbar.TabbarMainActivity
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubserver.GarviraServer
import stubserver.InvitationRecord
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import com.garvira.android.features.group.activities.AddMembersActivity
import org.robolectric.Shadows.shadowOf
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import app.resources.ViewIds
import com.garvira.android.features.user.activities.UserAddBookActivity
import org.junit.Assert.assertEquals
import com.garvira.android.extensions.openPostToFeed
import com.garvira.android.models.FeedType
import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import com.garvira.android.components.FormField
import com.garvira.android.extensions.openUser
import com.garvira.android.features.group.activities.GroupBooksActivity
import com.garvira.android.features.user.fragments.UserFragment
import com.garvira.android.profile.ProfileRun
import com.garvira.android.ui.FormDialogFragment

/** A reading group's page: its members, its feed, joining and invitations. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class GroupTest {
    /**
     * Set anew in setUp for every test and stopped in tearDown; tests seed and inspect its data
     * maps directly.
     */
    private lateinit var server: GarviraServer

    @Before fun setUp() {
        // Runs before each test, so every activity built below finds the server and the audiobook
        // binding already in place.
        server = AppRun.startServer()
        AppRun.bindAudioBookService()
    }

    @After fun tearDown() = Education.stop(server)

    private fun open(user: String): TabbarMainActivity {
        // The activity is built before sign-in here, unlike FeedTest's startSignedIn, which signs
        // in first.
        val activity = Robolectric.buildActivity(TabbarMainActivity::class.java).setup().get()
        AppRun.signIn(user, "$user-pass1")
        activity.openGroup("g1")
        // Waiting on the group's name means the page has loaded its header before any test touches
        // its buttons.
        AppRun.waitFor { "Classics club" in AppRun.texts(activity) }
        return activity
    }

    @Test fun aMemberSeesTheGroupItsFeedAndItsMembers() {
        val activity = open("alice")
        AppRun.waitFor { "Chapter one for Sunday!" in AppRun.texts(activity) }
        // Checked once, without its own wait, because the wait on the post above has already let
        // the page load.
        assertTrue("We read the classics, a chapter a week." in AppRun.texts(activity))
        // The members entry navigates inside the tab bar's NavHost, so the members screen is found
        // through Education.top and not as a new activity.
        activity.findViewById<android.view.View>(R.id.group_members).performClick()
        AppRun.waitFor { Education.top(activity) is GroupMembersFragment }
        AppRun.waitFor { "Chloé Durand" in AppRun.texts(activity) }
    }

    @Test fun aReaderAsksToJoinThenCancels() {
        val activity = open("bruno")
        val request = activity.findViewById<Button>(R.id.request_button)
        request.performClick()
        // The request is matched by its type, its group and the sender u2.
        AppRun.waitFor { server.data.invitations.values.any { it.type == "group-request" && it.groupId == "g1" && it.fromUserId == "u2" } }
        AppRun.waitFor { request.text == "Cancel request" }
        // The same button now cancels the request; after the second tap, no group-request from u2
        // may remain for any group.
        request.performClick()
        AppRun.waitFor { server.data.invitations.values.none { it.type == "group-request" && it.fromUserId == "u2" } }
    }

    @Test fun anInvitedReaderAcceptsTheInvitation() {
        // The invitation is seeded before the page opens, so the accept button comes from the data
        // that the page loads.
        server.data.invitations["gi1"] = InvitationRecord("gi1", "group-invitation", "u1", "u2", groupId = "g1")
        val activity = open("bruno")
        val accept = activity.findViewById<Button>(R.id.accept_invitation_button)
        AppRun.waitFor { accept.isShown }
        accept.performClick()
        // Acceptance is read from the group's memberIds on the server rather than from the screen.
        AppRun.waitFor { "u2" in server.data.groups.getValue("g1").memberIds }
    }

    /** alice opens the group's add menu at [item], searches the screen it starts for [query] and taps [result]. */
    private fun <T : android.app.Activity> addThrough(item: String, screen: Class<T>, query: String, result: String): T {
        val activity = open("alice")
        // The add button opens a dialog list, and pick selects its row by the row's text.
        activity.findViewById<Button>(R.id.add_button).performClick()
        pick(item)
        // Robolectric records started activities without launching them, so the screen is built
        // here from the intent that the group page recorded.
        val add = Robolectric.buildActivity(screen, shadowOf(activity).nextStartedActivity).setup().get()
        // Submit is false, so the results must come from the query text alone.
        add.findViewById<SearchView>(R.id.searchView).setQuery(query, false)
        AppRun.waitFor { result in AppRun.texts(add) }
        // Education.tap climbs from the result's label to the nearest parent with a click
        // listener, which selects that row.
        Education.tap(add.window.decorView, result)
        return add
    }

    @Test fun theOwnerInvitesAReaderThroughTheAddMembersScreen() {
        val add = addThrough("Members", AddMembersActivity::class.java, "Bruno", "Bruno Keller")
        // The selection is sent through the toolbar's action item.
        add.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.action_add_selected, 0)
        // Matched by type, group and recipient u2.
        AppRun.waitFor { server.data.invitations.values.any { it.type == "group-invitation" && it.groupId == "g1" && it.toUserId == "u2" } }
    }

    /** Picks the row showing [text] of the list in the dialog on top. */
    private fun pick(text: String) {
        // Takes the first ListView in the newest dialog's window; if a dialog held several lists,
        // only the first would be used.
        val list = Education.all(Education.latestDialog().window!!.decorView).filterIsInstance<ListView>().first()
        val adapter = list.adapter
        // Each row is inflated afresh with a null convertView and searched for a TextView with
        // exactly that text. For example, if a dialog's rows read Members and A book, pick("A
        // book") yields position 1. If no row matches, first throws NoSuchElementException.
        val position = (0 until adapter.count).first { i ->
            Education.all(adapter.getView(i, null, list)).any { it is TextView && it.text?.toString() == text }
        }
        // The click goes through the list's item listener, with a null view and the adapter's id
        // for that position.
        list.performItemClick(null, position, adapter.getItemId(position))
    }

    @Test fun anInvitedReaderDeclinesTheInvitation() {
        server.data.invitations["gi1"] = InvitationRecord("gi1", "group-invitation", "u1", "u2", groupId = "g1")
        val activity = open("bruno")
        val decline = activity.findViewById<Button>(R.id.decline_invitation_button)
        AppRun.waitFor { decline.isShown }
        decline.performClick()
        // Declining removes the invitation record itself; the membership check runs after that
        // removal is seen, so it reads the state after the decline.
        AppRun.waitFor { "gi1" !in server.data.invitations }
        assertTrue("u2" !in server.data.groups.getValue("g1").memberIds)
    }

    @Test fun theOwnerMakesTheGroupPrivate() {
        val activity = open("alice")
        activity.findViewById<Button>(R.id.edit_description_button).performClick()
        // The edit button opens a dialog list, and the privacy choice is one of its rows.
        pick("Make the group private")
        AppRun.waitFor { !server.data.groups.getValue("g1").public }
    }

    @Test fun theOwnerAddsABookThroughTheAddBookScreen() {
        addThrough("A book", UserAddBookActivity::class.java, "Time", "The Time Machine")
        // Success is read from the group's formIds on the server, where the picked book is
        // expected as f3.
        AppRun.waitFor { "f3" in server.data.groups.getValue("g1").formIds }
    }

    @Test fun theOwnerAcceptsARequestFromTheMembersList() {
        // A pending request from u2 is seeded so that the Requests tab has a row to accept.
        server.data.invitations["gr1"] = InvitationRecord("gr1", "group-request", "u2", groupId = "g1")
        val activity = open("alice")
        activity.findViewById<View>(R.id.group_members).performClick()
        AppRun.waitFor { Education.top(activity) is GroupMembersFragment }
        val members = Education.top(activity)
        Education.selectTab(members, "Requests")
        AppRun.waitFor { "Bruno Keller" in AppRun.texts(activity) }
        // Only shown views are searched by id, so an accept button in a hidden tab is skipped; the
        // first shown one is tapped.
        Education.all(members.requireView()).first { it.id == R.id.acceptButton && it.isShown }.performClick()
        AppRun.waitFor { "u2" in server.data.groups.getValue("g1").memberIds }
    }

    @Test fun theGroupPageFetchesBothLeaderboards() {
        open("alice")
        // Both boards are read from the app's store, not from the screen, and each must be present
        // for g1 before the content check.
        AppRun.waitFor { AppRun.store.state.groups.contributionBoard["g1"] != null }
        AppRun.waitFor { AppRun.store.state.groups.pagesLeaderBoard["g1"] != null }
        // The board is compared as a set of user ids, so its order and any repeated user don't
        // matter.
        assertEquals(setOf("u1", "u3"), AppRun.store.state.groups.pagesLeaderBoard.getValue("g1").map { it.userId }.toSet())
    }

    @Test fun aMemberPostsInTheGroupFeed() {
        val activity = open("alice")
        activity.openPostToFeed(FeedType.Group("g1"))
        // The post field is looked up only after it exists, because the editor appears after
        // navigation.
        AppRun.waitFor { activity.findViewById<View>(ViewIds.postText) != null }
        activity.findViewById<EditText>(ViewIds.postText).setText("Chapter two next week")
        activity.findViewById<Button>(ViewIds.postButton).performClick()
        // Content may be null; the safe calls make such records fail the match instead of
        // throwing.
        AppRun.waitFor { server.data.activities.values.any { it.readingGroupId == "g1" && it.content?.toString()?.contains("Chapter two") == true } }
    }

    @Test fun aReaderCreatesAGroupFromHerGroupsTab() {
        // This test goes through ProfileRun's signed-in tab bar instead of open, and reaches the
        // groups tab of u1's own profile.
        val activity = ProfileRun.signedInTabbar("alice")
        activity.openUser("u1", UserFragment.UserTab.GROUPS)
        com.garvira.android.MiscRun.waitShowing(activity, 60_000) { "Create a group" in AppRun.texts(activity) }
        Education.tap(activity.window.decorView, "Create a group")
        // Waits until ProfileRun finds the form dialog fragment and that fragment has a view.
        val form = ProfileRun.waitForValue { ProfileRun.fragment<FormDialogFragment>(activity)?.view }
        form.findViewById<FormField>(ViewIds.field).input.setText("Poetry circle")
        form.findViewById<View>(ViewIds.button).performClick()
        // The new group is matched by its name and by owner u1.
        AppRun.waitFor { server.data.groups.values.any { it.name == "Poetry circle" && it.ownerId == "u1" } }
    }

    @Test fun aReaderWithNoGroupSeesHerInvitationOnHerGroupsTab() {
        // The invitation is seeded for u2 before the tab bar starts, so the groups tab can list
        // it.
        server.data.invitations["gi1"] = InvitationRecord("gi1", "group-invitation", "u1", "u2", groupId = "g1")
        val activity = ProfileRun.signedInTabbar("bruno")
        activity.openUser("u2", UserFragment.UserTab.GROUPS)
        com.garvira.android.MiscRun.waitShowing(activity, 60_000) { "Classics club" in AppRun.texts(activity) }
        // Checked right after the group's name appears, with no wait of its own.
        assertTrue("Invitations" in AppRun.texts(activity))
    }

    @Test fun theGroupsBooksScreenListsItsBooks() {
        val activity = open("alice")
        activity.findViewById<View>(R.id.group_books).performClick()
        // Built from the intent the tap recorded, as in addThrough.
        val books = Robolectric.buildActivity(GroupBooksActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        AppRun.waitFor { "Pride and Prejudice" in AppRun.texts(books) }
    }

    @Test fun theOwnerRemovesAMemberFromTheMembersList() {
        val activity = open("alice")
        activity.findViewById<View>(R.id.group_members).performClick()
        AppRun.waitFor { Education.top(activity) is GroupMembersFragment }
        // Waiting on the member's name ensures the list rows exist before the row search below.
        AppRun.waitFor { "Chloé Durand" in AppRun.texts(activity) }
        val members = Education.top(activity).requireView()
        // The menu of Chloé's row (the owner's own row has one too).
        val name = Education.all(members).first { it is TextView && it.text?.toString() == "Chloé Durand" }
        // Walks up from the name's label to the first ancestor that holds a menuButton. That
        // ancestor is the smallest view around the name with such a button, so the button found
        // belongs to this row and not to another.
        val row = generateSequence(name) { it.parent as? View }.first { Education.all(it).any { v -> v.id == R.id.menuButton } }
        Education.all(row).first { it.id == R.id.menuButton }.performClick()
        // The row's menu is a popup window; pickInPopup waits until it shows Remove and taps it,
        // and the confirmation dialog's positive button is pressed next.
        Education.pickInPopup("Remove")
        (Education.latestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // u3's id must leave the group's memberIds once the removal is confirmed.
        AppRun.waitFor { "u3" !in server.data.groups.getValue("g1").memberIds }
    }
}
