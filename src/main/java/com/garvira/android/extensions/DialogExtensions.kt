package com.garvira.android.extensions

import android.app.Dialog
import android.content.DialogInterface
import android.content.res.Configuration
import app.resources.DimenIds
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog

/**
 * The dialog index must match the list position; items without an action do nothing.
 */
fun List<ItemAdapter.Item>.buildClickListener() = DialogInterface.OnClickListener { dialog, index -> invokeClickAction(this, dialog, index) }

private fun invokeClickAction(list: List<ItemAdapter.Item>, @Suppress("UNUSED_PARAMETER") dialog: DialogInterface, index: Int)
{
	list[index].action?.invoke()
}

/**
 * Sets how far a bottom sheet dialog opens: in landscape a fixed peek height, so the sheet does not
 * cover the whole short screen, else the behaviour's automatic height. Other dialogs are left alone.
 */
fun Dialog.configurePeekHeight() {
	val behavior = (this as? BottomSheetDialog)?.behavior ?: return
	behavior.peekHeight =
		if (context.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE)
			context.resources.getDimensionPixelSize(DimenIds.bottom_sheet_peek_height)
		else BottomSheetBehavior.PEEK_HEIGHT_AUTO
}
