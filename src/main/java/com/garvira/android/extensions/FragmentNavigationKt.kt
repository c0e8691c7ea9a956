package com.garvira.android.extensions

import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController

/** Goes up from this screen in its navigation graph, or closes its activity at the graph's start. */
fun Fragment.navigateUpFrom() {
    if (!findNavController().navigateUp()) {
        activity?.finish()
    }
}
