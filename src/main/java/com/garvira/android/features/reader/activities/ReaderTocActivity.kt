/*
 * Hosts the reader's table-of-contents fragment in a container view built in code. start packs the
 * form id, and the current reader position as JSON when one is given, into the intent. onCreate
 * reads them back, finishing at once if the form id is missing, and adds the fragment only on a
 * fresh start. The container's generated id is saved and restored, so after recreation the
 * fragment manager can put the restored fragment back into a container with the same id.
 */
package com.garvira.android.features.reader.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import app.screens.ReaderTocFragment
import com.garvira.android.R
import com.garvira.android.extensions.getFormId
import com.garvira.android.extensions.setFormId
import com.garvira.android.models.ReaderPosition
import com.garvira.android.ui.base.BaseActivity
import com.google.gson.Gson

/**
 * The table of contents of the form open in the reader, over the reader: picking an entry
 * dispatches the new position and finishes, which returns to the reader underneath.
 */
class ReaderTocActivity : BaseActivity() {

    /**
     * Id of the container made in onCreate, kept so onSaveInstanceState can store it; it stays
     * NO_ID until onCreate sets it.
     */
    private var containerId = View.NO_ID

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without a form id there is nothing to list, so the activity finishes before any content
        // view is set.
        val formId = intent.getFormId() ?: return finish()
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setTitle(R.string.reader_table_of_contents)

        val container = FrameLayout(this).also {
            // Reuses the saved id when one was stored, because the restored fragment is placed by
            // its container's id; a fresh id is generated on first start or when the saved value
            // is NO_ID.
            it.id = savedInstanceState?.getInt(STATE_CONTAINER_ID, View.NO_ID)
                ?.takeIf { id -> id != View.NO_ID } ?: View.generateViewId()
            containerId = it.id
            setContentView(it)
        }
        // On recreation the fragment manager has already restored the fragment, so only a fresh
        // start creates one.
        if (savedInstanceState == null) {
            // A missing extra yields a null position, which is passed to the fragment as it is.
            val position = intent.getStringExtra(EXTRA_POSITION)
                ?.let { Gson().fromJson(it, ReaderPosition::class.java) }
            supportFragmentManager.beginTransaction()
                .replace(container.id, ReaderTocFragment.newInstance(formId, position))
                .commit()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(STATE_CONTAINER_ID, containerId)
    }

    companion object {
        private const val EXTRA_POSITION = "reader_position"
        private const val STATE_CONTAINER_ID = "container_id"

        fun start(context: Context, formId: String, currentPosition: ReaderPosition?) {
            val intent = Intent(context, ReaderTocActivity::class.java)
            intent.setFormId(formId)
            // With no position the extra is left out, and onCreate then reads null.
            currentPosition?.let { intent.putExtra(EXTRA_POSITION, Gson().toJson(it, ReaderPosition::class.java)) }
            context.startActivity(intent)
        }
    }
}
