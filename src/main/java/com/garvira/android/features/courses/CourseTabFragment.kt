package com.garvira.android.features.courses

import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.epoxy.EpoxyController
import com.garvira.android.R
import com.garvira.android.extensions.courseId
import com.garvira.android.ui.base.CoroutineFragment

/**
 * A tab of the course page: one list, built by [createController] for the course of the
 * arguments, shown while the view lives.
 */
abstract class CourseTabFragment : CoroutineFragment(R.layout.fragment_epoxy_recycler) {

    /** Throws when the fragment was made without a course id. */
    protected val courseId: String
        get() = arguments?.courseId ?: throw IllegalStateException()

    protected abstract fun createController(): EpoxyController

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val controller = createController()
        view.findViewById<RecyclerView>(R.id.recyclerView).run {
            layoutManager = LinearLayoutManager(context)
            adapter = controller.adapter
        }
        controller.requestModelBuild()
    }

    override fun onDestroyView() {
        view?.findViewById<RecyclerView>(R.id.recyclerView)?.adapter = null
        super.onDestroyView()
    }

    companion object {
        fun <F : CourseTabFragment> F.withCourse(courseId: String): F = apply {
            arguments = Bundle().also { it.courseId = courseId }
        }
    }
}
