/*
 * Shows a fixed layout with no state or data of its own; the view is inflated unattached and the
 * fragment manager adds it to the container.
 */
package com.garvira.android.features.explore.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.garvira.android.R

class PlainFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.app_fragment_explore_plain, container, false)
    }
}
