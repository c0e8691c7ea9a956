/*
 * Shows a strip of circular user avatars, placed by a ConstraintLayout flow helper inside the
 * bound layout. The avatar size and the horizontal and vertical gaps come from optional XML
 * attributes, with defaults of 24dp and 4dp. setImageUrls first removes the earlier avatars and
 * cancels their pending loads. It then adds one image view per URL and passes their ids to the
 * flow in list order.
 */
package com.garvira.android.components

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import com.garvira.android.extensions.dpToPx
import databinding.AvatarStripBinding
import de.hdodenhof.circleimageview.CircleImageView
import app.auth.AppDependencies.requireUserSession
import images.ImageUrls
import kotlin.math.roundToInt
import resources.R

/**
 * An avatar strip loads user avatars specified by a list of urls.
 */
class AvatarStrip(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    private val binding: AvatarStripBinding
    /**
     * This size is a float in pixels and is rounded wherever it becomes a layout size or a resize
     * width. For example, 36.6f gives 37-pixel avatars that are requested at 37 pixels.
     */
    private var avatarSize = context.dpToPx(24.0f)

    init {
        binding = AvatarStripBinding.inflate(LayoutInflater.from(context), this, true)
        if (attrs != null) {
            val a = context.theme.obtainStyledAttributes(
                attrs,
                R.styleable.AvatarStrip,
                0, 0
            )

            // The finally block recycles the typed array even if reading an attribute throws.
            try {
                avatarSize = a.getDimension(R.styleable.AvatarStrip_avatarSize, avatarSize)

                binding.flow.setHorizontalGap(a.getDimensionPixelSize(
                    R.styleable.AvatarStrip_avatarHorizontalGap,
                    context.dpToPx(4.0f).roundToInt()
                ))

                binding.flow.setVerticalGap(a.getDimensionPixelSize(
                    R.styleable.AvatarStrip_avatarVerticalGap,
                    context.dpToPx(4.0f).roundToInt()
                ))
            } finally {
                a.recycle()
            }
        }
    }

    private fun clearAvatars() {
        // Reset chain
        binding.flow.referencedIds = intArrayOf()
        // The index only advances past the overflow text and the flow, which are kept. Removing a child shifts
        // the rest down, so the same index is read again.
        var childIdx = 0
        while (childIdx < binding.constraintContainingView.childCount) {
            val childView = binding.constraintContainingView.getChildAt(childIdx)
            if (childView.id == R.id.avatar_strip_overflow_text || childView === binding.flow) {
                childIdx++
                continue
            }
            // Clear any image load still targeting the removed view
            if (childView is ImageView) {
                requireUserSession().cancelRequest(childView)
            }
            binding.constraintContainingView.removeViewAt(childIdx)
        }
    }

    fun setImageUrls(imageUrls: List<String>) {
        // Clearing first makes each call replace the strip instead of adding to it. An empty list
        // leaves no avatars.
        clearAvatars()
        val ids = mutableListOf<Int>()
        for (imageUrl in imageUrls) {
            val imageView = CircleImageView(context)
            // The flow references its avatars by id.
            imageView.id = View.generateViewId()
            val layoutParams = ConstraintLayout.LayoutParams(avatarSize.roundToInt(), avatarSize.roundToInt())

            imageView.layoutParams = layoutParams
            // The default avatar shows until the remote load replaces it.
            imageView.setImageResource(R.drawable.default_avatar)
            if (imageUrl != null) {
                // The URL asks for the rounded pixel size, so the fetched image matches the view's
                // dimensions.
                val newUrl = ImageUrls.resize(imageUrl, avatarSize.roundToInt())
                requireUserSession()
                        .load(newUrl)
                        .into(imageView)
            }
            binding.constraintContainingView.addView(imageView)
            ids.add(imageView.id)
        }
        // The ids are set once, after every view is added, so the flow places the avatars in the
        // order of imageUrls.
        binding.flow.referencedIds = ids.toIntArray()
    }
}
