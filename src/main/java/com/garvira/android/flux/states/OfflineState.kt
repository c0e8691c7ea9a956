package com.garvira.android.flux.states

import com.garvira.android.flux.actions.ActionParams

/** The requests made offline, replayed in order when the network returns. */
data class OfflineState(
    val pendingRequests: List<ActionParams> = emptyList(),
)
