/*
 * Lists the reactions on a target and the readers who gave each, kept current from the store.
 * onViewCreated decodes the target from its JSON argument and binds a ReactionUsersEpoxyController
 * to the view's lifecycle. It then connects that controller to the store and dispatches the
 * target's own fetch action, if it has one. Each new props value goes into the controller and may
 * trigger a batch fetch of the reacting users. onDestroyView terminates the connection, so the
 * subscription lasts exactly as long as the view.
 */
package com.garvira.android.features.quote

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.garvira.android.features.reactions.ReactionTarget
import com.garvira.android.features.reactions.adapters.ReactionUsersEpoxyController
import com.garvira.android.flux.StoreConnection
import com.garvira.android.flux.connect
import com.garvira.android.flux.requests.UserRequests
import com.garvira.android.ui.UnpredictiveLinearLayoutManager
import com.garvira.android.ui.base.CoroutineFragment
import com.google.gson.Gson

/**
 * The quote screen's Reactions tab: one row per reaction with the readers who gave it; with none
 * yet, a button that opens the picker for the quote.
 */
class QuoteReactionsFragment : CoroutineFragment() {

    /**
     * Decoded afresh on each read. A missing argument gives a null target, for which the props
     * carry null reactions and nothing is fetched.
     */
    private val target: ReactionTarget?
        get() = arguments?.getString(ARG_TARGET)?.let { Gson().fromJson(it, ReactionTarget::class.java) }

    private var subscription: StoreConnection? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        RecyclerView(inflater.context).apply {
            layoutManager = UnpredictiveLinearLayoutManager(inflater.context)
        }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Read once, so the controller and the state mapper share one decoded target instead of
        // parsing the JSON repeatedly.
        val target = target
        val controller = ReactionUsersEpoxyController(viewLifecycleOwner, view.context, target)
        (view as RecyclerView).adapter = controller.adapter
        subscription = connect(store, viewLifecycleOwner, { state ->
            ReactionUsersEpoxyController.Props(target?.getReactions(state), state.currentUser)
        }) { props, previous ->
            controller.props = props
            // The readers are fetched once per change of the reactions.
            if (props.reactions != previous?.reactions) {
                // Example: reactions with users [a, b] and [b, c] send one BatchFetch of [a, b,
                // c]. When no reaction has users, nothing is dispatched.
                props.reactions?.flatMap { it.users }?.distinct()?.takeIf { it.isNotEmpty() }?.let {
                    store.dispatch(UserRequests.BatchFetch(it))
                }
            }
        }
        target?.buildFetchAction()?.let { store.dispatch(it) }
    }

    override fun onDestroyView() {
        subscription?.terminate()
        subscription = null
        super.onDestroyView()
    }

    companion object {
        private const val ARG_TARGET = "reaction_target"

        fun newInstance(target: ReactionTarget?) = QuoteReactionsFragment().apply {
            arguments = Bundle().apply {
                // Encoded with the declared type ReactionTarget, so Gson uses the target's adapter
                // and records the subclass name that the target getter needs to decode it back.
                putString(ARG_TARGET, target?.let { Gson().toJson(it, ReactionTarget::class.java) })
            }
        }
    }
}
