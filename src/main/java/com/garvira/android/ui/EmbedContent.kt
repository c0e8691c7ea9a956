/*
 * Shows the first image found in a list of text content and hides itself when there is none.
 * bindContent loads that image into this view through the user session, and cancelLoad cancels the
 * request aimed at this view.
 */
package com.garvira.android.ui

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView
import app.auth.AppDependencies
import com.garvira.android.extensions.firstImageHref
import com.garvira.android.models.TextContent

class EmbedContent : ImageView {

	constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

	fun bindContent(content: List<TextContent>?) {
		// A null list and a list with no image both end in GONE.
		val imageSrc = content?.firstImageHref()

		if (imageSrc != null) {
			visibility = VISIBLE
			AppDependencies.requireUserSession().load(imageSrc).into(this)
		} else {
			visibility = GONE
		}
	}

	fun cancelLoad() {
		AppDependencies.requireUserSession().cancelRequest(this)
	}
}
