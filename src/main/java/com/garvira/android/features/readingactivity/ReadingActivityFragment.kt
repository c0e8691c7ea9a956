package com.garvira.android.features.readingactivity

import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.garvira.android.R
import com.garvira.android.extensions.putJson
import com.garvira.android.models.ReadingActivityParams
import com.garvira.android.models.ReadingActivitySource
import com.garvira.android.ui.base.CoroutineFragment
import com.google.gson.Gson

/**
 * The reading activity of a course, a user or a form (quotes with their highlights, annotations
 * and reactions), with the filter chips that change what it lists.
 */
class ReadingActivityFragment : CoroutineFragment(R.layout.fragment_epoxy_recycler) {

    /** Set between onViewCreated and onDestroyView. */
    private var controller: ReadingActivityEpoxyController? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val controller = ReadingActivityEpoxyController(
            viewLifecycleOwner,
            childFragmentManager,
            ReadingActivityParams(readSource())
        ) { params, _ ->
            this.controller?.readingActivityParams = params
        }
        this.controller = controller

        view.findViewById<RecyclerView>(R.id.recyclerView).run {
            layoutManager = LinearLayoutManager(context)
            adapter = controller.adapter
        }
    }

    override fun onDestroyView() {
        view?.findViewById<RecyclerView>(R.id.recyclerView)?.adapter = null
        controller = null
        super.onDestroyView()
    }

    /** Throws when the fragment was made without [create]. */
    private fun readSource(): ReadingActivitySource =
        Gson().fromJson(requireArguments().getString(ARG_SOURCE), ReadingActivitySource::class.java)
            ?: throw IllegalStateException()

    companion object {
        private const val ARG_SOURCE = "reading_activity_source"

        fun create(source: ReadingActivitySource) = ReadingActivityFragment().apply {
            arguments = Bundle().apply { putJson(ARG_SOURCE, source) }
        }
    }
}
