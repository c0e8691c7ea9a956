package com.garvira.android.extensions

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.Drawable
import androidx.annotation.ColorInt
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat

/** A tinted copy; the drawable is mutated first so other users of its resource keep their color. */
fun Drawable.tintDrawable(@ColorInt color: Int): Drawable =
    DrawableCompat.wrap(mutate()).also { DrawableCompat.setTint(it, color) }

fun Drawable.tintDrawableRes(context: Context, @ColorRes colorRes: Int): Drawable =
    tintDrawable(ContextCompat.getColor(context, colorRes))

fun Drawable.tintDrawableWithStateList(colorStateList: ColorStateList): Drawable =
    DrawableCompat.wrap(mutate()).also { DrawableCompat.setTintList(it, colorStateList) }

/** Tints this drawable in place, e.g. a menu item's icon. */
fun Drawable.setTintColor(@ColorInt color: Int) = DrawableCompat.setTint(mutate(), color)
