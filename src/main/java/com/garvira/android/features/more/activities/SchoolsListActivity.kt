/*
 * Pages through the current user's school ids and shows each as a school cell, in the mode read
 * from the starting intent. The companion's start opens the screen in INFO mode. startForResult
 * opens it in CHOOSER mode, where the title changes and a tap on a school hands its id back
 * through setResult and closes the screen. In INFO mode no click handler is set on the cells here.
 */
package com.garvira.android.features.more.activities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.epoxy.EpoxyModel
import com.garvira.android.R
import com.garvira.android.components.LoadingCell
import com.garvira.android.components.SchoolCell
import com.garvira.android.extensions.getSchoolListMode
import com.garvira.android.extensions.setSchoolListMode
import com.garvira.android.ui.base.BaseActivity
import com.garvira.android.ui.base.BasePagedEpoxyController
import com.garvira.android.ui.base.PagedDataSourceFactory
import com.garvira.android.ui.base.PagedListings

/**
 * The signed-in user's schools. In INFO mode a tap opens the school; in CHOOSER mode it returns
 * the school's id as the result's data.
 */
class SchoolsListActivity : BaseActivity(R.layout.activity_toolbar_list) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val mode = intent.getSchoolListMode()

        findViewById<Toolbar>(R.id.toolbar).run {
            setTitle(if (mode == SchoolCell.Mode.CHOOSER) R.string.choose_school_title else R.string.my_schools_title)
            setNavigationOnClickListener { finish() }
        }

        // Only CHOOSER gets a callback; otherwise it is null, and Controller leaves the cells'
        // onClick untouched.
        val onChosen: ((String) -> Unit)? = if (mode == SchoolCell.Mode.CHOOSER) ::returnSchool else null
        findViewById<RecyclerView>(R.id.recyclerView).adapter = Controller(this, mode, onChosen).adapter
    }

    private fun returnSchool(schoolId: String) {
        // The id travels as the intent's data by being parsed as a Uri, and the caller reads it
        // back from the data of the OK result.
        setResult(Activity.RESULT_OK, Intent().setData(Uri.parse(schoolId)))
        finish()
    }

    private class Controller(
        owner: LifecycleOwner,
        private val mode: SchoolCell.Mode,
        private val onChosen: ((String) -> Unit)?
    ) : BasePagedEpoxyController<String>(owner) {

        /**
         * The paged source is tied to the owner's lifecycle, and the owner is this activity.
         */
        override fun buildDataSourceFactory(): PagedDataSourceFactory<String> = PagedListings.currentUserSchools(owner)

        /**
         * A null or empty item is a page still loading. Its model id joins "Loading" with the
         * position, for example "Loading7", so each placeholder gets its own id.
         */
        override fun buildItemModel(currentPosition: Int, item: String?): EpoxyModel<*> =
            if (item.isNullOrEmpty()) LoadingCell("Loading$currentPosition")
            else SchoolCell.SchoolCellView(owner, SchoolCell.Data(item, mode, showSeparator = true).apply {
                // The cell's callback passes the school id and a second value, and only the id is
                // forwarded.
                onChosen?.let { chosen -> onClick = { schoolId, _ -> chosen(schoolId) } }
            })
    }

    companion object {
        fun start(context: Context) {
            context.startActivity(Intent(context, SchoolsListActivity::class.java).apply { setSchoolListMode(SchoolCell.Mode.INFO) })
        }

        /** The fragment gets the chosen school's id as the data of an OK result. */
        fun startForResult(fragment: Fragment, requestCode: Int) {
            val intent = Intent(fragment.requireContext(), SchoolsListActivity::class.java).apply { setSchoolListMode(SchoolCell.Mode.CHOOSER) }
            fragment.startActivityForResult(intent, requestCode)
        }
    }
}
