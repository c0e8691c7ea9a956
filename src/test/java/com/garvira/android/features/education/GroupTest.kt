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

/** A reading group's page: its members, its feed, joining and invitations. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class GroupTest {
    private lateinit var server: GarviraServer

    @Before fun setUp() {
        server = AppRun.startServer()
        AppRun.bindAudioBookService()
    }

    @After fun tearDown() = Education.stop(server)

    private fun open(user: String): TabbarMainActivity {
        val activity = Robolectric.buildActivity(TabbarMainActivity::class.java).setup().get()
        AppRun.signIn(user, "$user-pass1")
        activity.openGroup("g1")
        AppRun.waitFor { "Classics club" in AppRun.texts(activity) }
        return activity
    }

    @Test fun aMemberSeesTheGroupItsFeedAndItsMembers() {
        val activity = open("alice")
        AppRun.waitFor { "Chapter one for Sunday!" in AppRun.texts(activity) }
        assertTrue("We read the classics, a chapter a week." in AppRun.texts(activity))
        activity.findViewById<android.view.View>(R.id.group_members).performClick()
        AppRun.waitFor { Education.top(activity) is GroupMembersFragment }
        AppRun.waitFor { "Chloé Durand" in AppRun.texts(activity) }
    }

    @Test fun aReaderAsksToJoinThenCancels() {
        val activity = open("bruno")
        val request = activity.findViewById<Button>(R.id.request_button)
        request.performClick()
        AppRun.waitFor { server.data.invitations.values.any { it.type == "group-request" && it.groupId == "g1" && it.fromUserId == "u2" } }
        AppRun.waitFor { request.text == "Cancel request" }
        request.performClick()
        AppRun.waitFor { server.data.invitations.values.none { it.type == "group-request" && it.fromUserId == "u2" } }
    }

    @Test fun anInvitedReaderAcceptsTheInvitation() {
        server.data.invitations["gi1"] = InvitationRecord("gi1", "group-invitation", "u1", "u2", groupId = "g1")
        val activity = open("bruno")
        val accept = activity.findViewById<Button>(R.id.accept_invitation_button)
        AppRun.waitFor { accept.isShown }
        accept.performClick()
        AppRun.waitFor { "u2" in server.data.groups.getValue("g1").memberIds }
    }
}
