package com.garvira.android.components

import android.content.Context
import android.util.AttributeSet
import android.view.View
import app.resources.StringIds
import com.garvira.android.features.audiobook.AudioBookActivity
import com.garvira.android.features.reader.activities.ReaderActivity
import com.garvira.android.models.Form
import com.garvira.android.models.FormType
import com.google.android.material.button.MaterialButton

/**
 * A "Read" button for a book: shown only for a form the user can open, and opening it in the
 * reader (an audiobook in its player).
 */
class ReadBookAffordance(context: Context, attrs: AttributeSet?) : MaterialButton(context, attrs) {

    init {
        setText(StringIds.read)
        visibility = View.GONE
    }

    fun setForm(form: Form?) {
        if (form == null || !form.access) {
            visibility = View.GONE
            setOnClickListener(null)
            return
        }
        visibility = View.VISIBLE
        setOnClickListener {
            if (form.formType == FormType.AUDIO) AudioBookActivity.open(it.context, form) else ReaderActivity.start(it.context, form.id)
        }
    }
}
