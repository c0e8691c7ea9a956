package com.garvira.android.ui

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import com.garvira.android.extensions.layoutInflater
import app.resources.ResourceIds
import app.resources.ViewIds

/**
 * Create an Alert Dialog.
 *
 * @param context Context
 * @param title CharSequence? of dialog title. Takes precedence over titleResId. Default value is
 * null.
 * @param titleResId @StringRes of dialog title. Default value is 0, which means no title resource
 * is used.
 * @param icon Drawable? of dialog icon. Default value is null which means optional icon is not used.
 * @param iconResId @DrawableRes resource id of dialog icon. Default value is 0 which means optional
 * icon resource id is not used. Without icon and iconResId the icon view is hidden.
 * @param message CharSequence? of dialog message. Takes precedence over messageResId. Default value
 * is null.
 * @param messageResId @StringRes of dialog message. Default value is 0. Without message and
 * messageResId the message view is hidden.
 * @param positiveText Nullable CharSequence of positive button. Takes precedence over
 * positiveTextResId. Default value is null.
 * @param positiveTextResId @StringRes of positive button. Default value is 0 which means positive
 * button is not to show unless positiveText is given.
 * @param positiveAction Callback invoked upon positive button click.
 * @param negativeText Nullable CharSequence of negative button. Takes precedence over
 * negativeTextResId. Default value is null.
 * @param negativeTextResId @StringRes of negative button. Default value is 0 which means negative
 * button is not to show unless negativeText is given.
 * @param negativeAction Callback invoked upon negative button click.
 * @param cancelable Flag indicating whether the created dialog is cancelable.
 *
 * @return Newly created AlertDialog, ready to show.
 */
fun createAlertDialog(
    context: Context,
    title: CharSequence? = null,
    @StringRes titleResId: Int = 0,
    icon: Drawable? = null,
    @DrawableRes iconResId: Int = 0,
    message: CharSequence? = null,
    @StringRes messageResId: Int = 0,
    positiveText: CharSequence? = null,
    positiveTextResId: Int = 0,
    positiveAction: (() -> Unit)? = null,
    negativeText: CharSequence? = null,
    negativeTextResId: Int = 0,
    negativeAction: (() -> Unit)? = null,
    cancelable: Boolean = true
): AlertDialog {
    val builder = AlertDialog.Builder(context)

    // An explicit title wins over titleResId. If neither is given, the dialog has no title.
    if (title != null) {
        builder.setTitle(title)
    } else if (titleResId != 0) {
        builder.setTitle(titleResId)
    }

    // The view is inflated without a parent, so layout params on its XML root are dropped and the
    // dialog sizes it.
    builder.setView(
        context.layoutInflater.inflate(ResourceIds.alert_dialog_content, null).apply {
            findViewById<ImageView>(ViewIds.dialog_icon).run {
                // Precedence: drawable, then resource id, otherwise the icon view is hidden so it
                // takes no space.
                when {
                    icon != null -> setImageDrawable(icon)
                    iconResId != 0 -> setImageResource(iconResId)
                    else -> visibility = View.GONE
                }
            }

            findViewById<TextView>(ViewIds.dialog_message).run {
                when {
                    message != null -> text = message
                    messageResId != 0 -> setText(messageResId)
                    else -> visibility = View.GONE
                }
            }
        }
    )

    // A button is added only when it has text. A positiveAction given without text is never
    // called. AlertDialog dismisses itself after either button is clicked.
    if (positiveText != null) {
        builder.setPositiveButton(positiveText) { dialog, which ->
            positiveAction?.invoke()
        }
    } else if (positiveTextResId != 0) {
        builder.setPositiveButton(positiveTextResId) { dialog, which ->
            positiveAction?.invoke()
        }
    }

    if (negativeText != null) {
        builder.setNegativeButton(negativeText) { dialog, which ->
            negativeAction?.invoke()
        }
    } else if (negativeTextResId != 0) {
        builder.setNegativeButton(negativeTextResId) { dialog, which ->
            negativeAction?.invoke()
        }
    }

    // When false, back presses and outside touches do not dismiss; only the buttons close the
    // dialog.
    builder.setCancelable(cancelable)

    // The dialog is created but not shown; the caller must call show().
    return builder.create()
} // End of createAlertDialog
