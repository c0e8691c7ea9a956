package com.garvira.android.ui

import android.content.Context
import android.util.AttributeSet
import android.view.View

/**
 * An empty view a screen's layout holds so that whoever listens learns when the screen is shown:
 * the listener hears each attach to a window.
 */
class SpyView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

	interface Listener {
		fun onSpyViewAttached(spyView: SpyView)
	}

	private var listener: Listener? = null

	fun setListener(listener: Listener?) {
		this.listener = listener
	}

	override fun onAttachedToWindow() {
		super.onAttachedToWindow()
		listener?.onSpyViewAttached(this)
	}

	override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
		setMeasuredDimension(0, 0)
	}
}
