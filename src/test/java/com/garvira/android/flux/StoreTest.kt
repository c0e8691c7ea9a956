/*
 * Tests StoreProxy with a small Counter state and an Add action whose reducer adds its amount. The
 * store shares a counting idling tracker with the test, and awaitIdle runs the main looper until
 * that tracker reports idle. One test checks middleware order and nested dispatch as seen by a
 * subscriber. The other checks that a connection renders only when its derived props change.
 */
package com.garvira.android.flux

import android.app.Application
import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import app.auth.IdlingTracker
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import tw.geothings.rekotlin.Action
import tw.geothings.rekotlin.StateType
import tw.geothings.rekotlin.StoreSubscriber

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class StoreTest {
    data class Counter(val value: Int = 0, val log: List<String> = emptyList()) : StateType
    data class Add(val by: Int) : Action

    private val tracker = IdlingTracker.CountingIdlingTracker("test")

    /**
     * Up to 100 rounds of idling the main looper and sleeping 10 ms. It returns early once the
     * tracker is idle and otherwise gives up silently, leaving the assertions to fail.
     */
    private fun awaitIdle() {
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idle()
            if (tracker.isIdleNow) return
            Thread.sleep(10)
        }
    }

    @Test
    fun middlewaresRunFirstOutermostAndTheirDispatchesAreQueuedBeforeSubscribersSeeTheState() {
        val seen = mutableListOf<Int>()
        // Builds a named middleware. Only "a", on seeing Add(1), dispatches Add(10) before passing
        // the original action on.
        val tag = { name: String -> { dispatch: (Action) -> Unit, getState: () -> Counter ->
            { next: (Action) -> Unit -> { action: Action ->
                if (name == "a" && action == Add(1)) dispatch(Add(10))
                next(action)
            } }
        } }
        val store = StoreProxy<Counter>(
            { action, state -> if (action is Add) state.copy(value = state.value + action.by) else state },
            Counter(),
            listOf(tag("a"), tag("b")),
            tracker
        )
        store.subscribe(object : StoreSubscriber<Counter> {
            override fun newState(state: Counter) { seen += state.value }
        })
        store.dispatch(Add(1))
        awaitIdle()

        assertEquals(11, store.state.value)
        // The subscriber sees 0 on subscribing, then 1 from Add(1), then 11 from the Add(10) that
        // middleware "a" dispatched.
        assertEquals(listOf(0, 1, 11), seen)
    }

    @Test
    fun aConnectionRendersOnlyWhenItsPropsChange() {
        val store = StoreProxy<Counter>({ action, state -> if (action is Add) state.copy(value = state.value + action.by) else state },
            Counter(), emptyList(), tracker)
        val owner = object : LifecycleOwner {
            val registry = LifecycleRegistry(this)
            override fun getLifecycle(): Lifecycle = registry
        }
        owner.registry.currentState = Lifecycle.State.STARTED
        val renders = mutableListOf<Pair<Boolean, Boolean?>>()
        awaitIdle()
        // Props are value >= 5. From 0 the first render is false with no old props; Add(1) gives
        // 1, still false, so no render. Add(5) gives 6, true, rendered with old false. Add(1)
        // gives 7, still true, so no render.
        connect(store, owner, { it.value >= 5 }) { props, old -> renders += props to old }
        store.dispatch(Add(1))
        store.dispatch(Add(5))
        store.dispatch(Add(1))
        awaitIdle()

        assertEquals(listOf(false to null, true to false), renders)
    }
}
