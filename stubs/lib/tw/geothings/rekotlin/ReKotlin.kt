// Stand-in for the ReKotlin store API (tw.geothings.rekotlin), which no registry here serves:
// only the types and members the app calls, written from its calls.
package tw.geothings.rekotlin

/** Anything dispatched to a store. */
interface Action

/** Marks a store's state. */
interface StateType

typealias DispatchFunction = (Action) -> Unit

/** Wraps a dispatch: given the store's dispatch and state, turns the next dispatch into a new one. */
typealias Middleware<State> = (DispatchFunction, () -> State) -> (DispatchFunction) -> DispatchFunction

interface StoreSubscriber<in State> {
    fun newState(state: State)
}

interface StoreType<State : StateType> {
    val state: State

    fun <SelectedState, S : StoreSubscriber<SelectedState>> subscribe(
        subscriber: S,
        transform: ((Subscription<State>) -> Subscription<SelectedState>)?
    )

    fun <S : StoreSubscriber<State>> subscribe(subscriber: S)

    fun <SelectedState> unsubscribe(subscriber: StoreSubscriber<SelectedState>)

    fun dispatch(action: Action)
}

/**
 * A stream of (old, new) values that a subscriber observes; [select] maps it and [skipRepeats]
 * drops a new value that counts as equal to the last one.
 */
class Subscription<State> {
    private var observer: ((State?, State) -> Unit)? = null

    fun newValues(oldState: State?, newState: State) {
        observer?.invoke(oldState, newState)
    }

    fun observe(observer: (State?, State) -> Unit) {
        this.observer = observer
    }

    fun <Selected> select(selector: (State) -> Selected): Subscription<Selected> {
        val selected = Subscription<Selected>()
        observe { old, new -> selected.newValues(old?.let(selector), selector(new)) }
        return selected
    }

    fun skipRepeats(isRepeat: (State, State) -> Boolean): Subscription<State> {
        val skipping = Subscription<State>()
        observe { old, new ->
            if (old == null || !isRepeat(old, new)) skipping.newValues(old, new)
        }
        return skipping
    }
}
