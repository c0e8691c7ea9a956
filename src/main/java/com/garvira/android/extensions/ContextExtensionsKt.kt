package com.garvira.android.extensions

import android.app.SearchManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.ContextWrapper
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Color
import android.os.Build
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.LayoutInflater
import android.webkit.WebView
import androidx.annotation.DimenRes
import androidx.annotation.DrawableRes
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentManager

/** Converts density-independent pixels to actual (raw) pixels. */
internal fun Context.dpToPx(dp: Float): Float =
    TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP,
        dp,
        resources.displayMetrics
    )

/**
 * scaledDensity includes the user's font scale.
 */
fun Context.pxToSp(px: Float): Float = px / resources.displayMetrics.scaledDensity

fun Context.intPxToSp(i: Int): Float = pxToSp(i.toFloat())

fun Context.spToPx(sp: Float): Float =
    TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_SP,
        sp,
        resources.displayMetrics
    )

fun Context.copyToClipboard(text: CharSequence, label: CharSequence? = null) =
    clipboardManager.setPrimaryClip(ClipData.newPlainText(label, text))

/** Creates a [WebView]; below API 23 it is built on a context with an empty [Configuration]. */
internal fun Context.createWebView(): WebView {
    if (Build.VERSION.SDK_INT < 23) {
        return WebView(createConfigurationContext(Configuration()))
    } else {
        return WebView(this)
    }
}

/** Finds the [AppCompatActivity] that this Android Context belongs to, if any. */
internal fun Context.findAppCompatActivity(): AppCompatActivity? =
    when (this) {
        is AppCompatActivity -> this
        is ContextWrapper -> this.baseContext?.findAppCompatActivity()
        else -> null
    }

/**
 * Gets the app's version code. On devices prior to Android P (API 28), this value is truncated
 * to an int.
 */
internal val Context.appVersionCode: Long
    get() = try {
        // Returns 0 when the package lookup fails.
        packageManager.getPackageInfo(applicationContext.packageName, 0).let {
            if (Build.VERSION.SDK_INT >= 28) it.longVersionCode else it.versionCode.toLong()
        }
    } catch (e: PackageManager.NameNotFoundException) { 0L }

internal val Context.appVersionName: String
    get() = try { packageManager.getPackageInfo(applicationContext.packageName, 0).versionName ?: "???" }
    catch (e: PackageManager.NameNotFoundException) { "???" }

val Context.clipboardManager: ClipboardManager
    get() = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager

/**
 * The alpha is given as a fraction: opaque red gives "rgba(255,0,0,1.0)".
 */
internal fun Context.getColorAsRgba(colorId: Int): String =
    ContextCompat.getColor(this, colorId).let {
        "rgba(${Color.red(it)},${Color.green(it)},${Color.blue(it)},${Color.alpha(it) / 255.0})"
    }

/** Gets the current [DisplayMetrics]; an alias for `resources.displayMetrics`. */
val Context.displayMetrics: DisplayMetrics
    get() = this.resources.displayMetrics

/**
 * Finds the drawable resource ID for the given resource name (equivalent to the
 * `R.drawable` resource ID), or 0 if there is none.
 */
@DrawableRes
internal fun Context.getDrawableResId(resName: String): Int =
    resources.getIdentifier(resName, "drawable", packageName)

internal fun Context.getFloatResource(@DimenRes resId: Int) =
    with(TypedValue().also { resources.getValue(resId, it, true) }) { float }

/**
 * A shorthand for calling [Context.getSystemService]([Context.LAYOUT_INFLATER_SERVICE]).
 */
val Context.layoutInflater: LayoutInflater
    get() = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

internal fun Context.getSearchManager(): SearchManager =
    getSystemService(Context.SEARCH_SERVICE) as SearchManager

/**
 * Finds the string resource ID associated to the given resource name, and if found, returns the
 * string resource's value.
 */
fun Context.getStringResourceByName(resName: String): String? {
    val resId = resources.getIdentifier(resName, "string", packageName)
    // getIdentifier returns 0 when no such string exists.
    return if (resId == 0) null else getString(resId)
}

internal fun Context.getSupportFragmentManager(): FragmentManager =
    findAppCompatActivity()?.supportFragmentManager ?: throw IllegalStateException()
