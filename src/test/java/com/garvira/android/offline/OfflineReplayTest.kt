/*
 * Robolectric tests of reactions given while offline. Dispatching a reaction adds a request to the
 * store's pending list and a unique WorkManager job named by that request's localId. Starting the
 * job by hand sends the reaction to the stub server, empties the queue and marks the job
 * succeeded. Taking the reaction back before the job runs cancels that job and leaves a delete
 * request queued instead.
 */
package com.garvira.android.offline

import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import com.garvira.android.AppRun
import com.garvira.android.MiscRun
import com.garvira.android.features.reactions.ReactionTarget
import com.garvira.android.flux.requests.ReactionsRequests
import com.garvira.android.tabbar.TabbarMainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.util.UUID

/**
 * Writes made while offline wait in the store's queue and in WorkManager (which runs them once the
 * network is back); here the scheduler's part is played by starting the queued work by its id.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class OfflineReplayTest {
    /**
     * The rule starts the app and its stub server for each test.
     */
    @get:Rule val app = MiscRun.App()
    private val server get() = app.server

    @Before fun setUp() {
        Robolectric.buildActivity(TabbarMainActivity::class.java).setup()
        AppRun.signIn("alice", "alice-pass1")
    }

    /**
     * The instance for the Robolectric application; runQueued casts it to WorkManagerImpl to start
     * work by id.
     */
    private val workManager get() = WorkManager.getInstance(RuntimeEnvironment.getApplication())

    /**
     * Each request has one unique job named by its localId; single() fails if there are none or
     * several.
     */
    private fun work(localId: String): WorkInfo = workManager.getWorkInfosForUniqueWork(localId).get().single()

    /**
     * The server's data is read under its lock; null means nobody has given that reaction to book
     * b1.
     */
    private fun serverReactors(character: String): Set<String>? = synchronized(server.data) { server.data.reactions["books/b1"]?.get(character)?.toSet() }

    /** What the system does once the work's network constraint holds: it starts the work. */
    private fun runQueued(id: UUID) = (workManager as WorkManagerImpl).startWork(id.toString())

    @Test fun aReactionGivenOfflineReachesTheServerWhenItsWorkRuns() {
        val store = AppRun.store
        store.dispatch(ReactionTarget.Book("b1").buildAddReactionAction("❤", store.state)!!)
        // Dispatch is asynchronous, so the test waits for the request to be queued before it reads
        // the queue.
        AppRun.waitFor { store.state.offline.pendingRequests.isNotEmpty() }
        val params = store.state.offline.pendingRequests.single() as ReactionsRequests.Params.Post
        val queued = work(params.localId)
        // Until the job runs, it stays enqueued and the server has no reactors.
        assertEquals(WorkInfo.State.ENQUEUED, queued.state)
        assertEquals(null, serverReactors("❤"))

        runQueued(queued.id)
        // Once the job has run, the queue empties and the signed-in user u1 shows up as a reactor
        // on the server.
        AppRun.waitFor { store.state.offline.pendingRequests.isEmpty() }
        assertEquals(setOf("u1"), serverReactors("❤"))
        AppRun.waitFor { work(params.localId).state == WorkInfo.State.SUCCEEDED }
    }

    @Test fun takingBackAQueuedReactionCancelsItsPosting() {
        val store = AppRun.store
        val target = ReactionTarget.Book("b1")
        store.dispatch(target.buildAddReactionAction("❤", store.state)!!)
        AppRun.waitFor { store.state.offline.pendingRequests.isNotEmpty() }
        val post = store.state.offline.pendingRequests.single()
        // Removing the queued reaction replaces the post with a delete; the wait ends once the
        // single pending request is no longer the post.
        store.dispatch(target.buildRemoveReactionAction("❤")!!)
        AppRun.waitFor { store.state.offline.pendingRequests.single() != post }
        val pending = store.state.offline.pendingRequests
        assertTrue(pending.single() is ReactionsRequests.Params.Delete)
        // The post's job is cancelled, so it can never reach the server.
        assertEquals(WorkInfo.State.CANCELLED, work(post.localId).state)
    }
}
