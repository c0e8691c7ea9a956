package com.garvira.android.extensions

import android.content.DialogInterface

/**
 * The dialog index must match the list position; items without an action do nothing.
 */
fun List<ItemAdapter.Item>.buildClickListener() = DialogInterface.OnClickListener { dialog, index -> invokeClickAction(this, dialog, index) }

private fun invokeClickAction(list: List<ItemAdapter.Item>, @Suppress("UNUSED_PARAMETER") dialog: DialogInterface, index: Int)
{
	list[index].action?.invoke()
}
