/*
 * Fragment helpers: one reads the duration of the animation a fragment is about to run, and the
 * other finds the outermost fragment being removed in its parent chain.
 */
package com.garvira.android.ui.base

import android.content.res.Resources
import android.view.animation.AnimationUtils
import androidx.fragment.app.Fragment

// Reads the pending animation resource through the fragment's private fields.
internal fun Fragment.getAnimationDuration(fallback: Long): Long {
    // Missing fields, access failures, missing resources and unknown animation names all return
    // the fallback, while any other runtime exception is rethrown.
    return try {
        val animInfoField = Fragment::class.java.getDeclaredField("mAnimationInfo")
        animInfoField.isAccessible = true
        val animInfo = animInfoField[this]
        if (animInfo != null) {
            val nextAnimField = animInfo.javaClass.getDeclaredField("mNextAnim")
            nextAnimField.isAccessible = true
            val nextAnimResId = nextAnimField.getInt(animInfo)
            AnimationUtils.loadAnimation(requireContext(), nextAnimResId)?.duration ?: fallback
        } else {
            fallback
        }
    } catch (e: NoSuchFieldException) {
        fallback
    } catch (e: IllegalAccessException) {
        fallback
    } catch (e: Resources.NotFoundException) {
        fallback
    } catch (e: RuntimeException) {
        if (e.message?.contains("Unknown animation name") == true) {
            fallback
        } else throw e
    }
}

/**
 * Walks upward while the parent is removing, so the highest removing ancestor is returned. It
 * returns this only when no parent is removing, and null when nothing is.
 */
internal fun Fragment.removingParent(): Fragment? {
    val parent = parentFragment
    return if (parent?.isRemoving == true) {
        parent.removingParent()
    } else if (isRemoving) this else null
}
