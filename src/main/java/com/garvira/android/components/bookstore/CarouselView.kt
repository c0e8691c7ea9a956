/*
 * Shows one carousel variant as an image button with up to two overlaid buttons. Assigning a
 * different variant rebinds: all three controls are hidden, then shown again as the variant
 * allows. The image is resized to the image button's width, or loaded after the next layout when
 * that width is not yet known. The main button is placed horizontally according to the button
 * group's position. All three controls share one click handler, which uses the view id to choose
 * the navigation target and the analytics event.
 */
package com.garvira.android.components.bookstore

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import app.analytics.FormAnalytics
import app.auth.AppComponent
import app.auth.AppDependencies
import com.garvira.android.R
import com.garvira.android.flux.requests.ExploreAction
import com.garvira.android.models.BookstoreContent
import images.ImageUrls

class CarouselView
constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs), AppComponent {

    // Assigning an equal value does nothing, so repeated assignment does not reload the image or
    // reset the buttons.
    var carouselVariant : BookstoreContent.Carousel.Variant? = null
        set(value) {
            if (field != value) {
                field = value
                bindCarousel()
            }
        }

    init {
        View.inflate(context, R.layout.carousel_layout, this)

        findViewById<ImageButton>(R.id.imageButton).setOnClickListener { v -> onButtonClick(v) }
        findViewById<Button>(R.id.main_button).setOnClickListener { v -> onButtonClick(v) }
        findViewById<Button>(R.id.secondary_button).setOnClickListener { v -> onButtonClick(v) }
    }

    private fun onButtonClick(view: View) {
        val context = this.context ?: return
        // Each branch picks the clicked control's target and event name; its params are null when
        // that target or button is absent, and an unknown id gives no target.
        val (target, analyticsName, analyticsParams) = when (view.id) {
            R.id.imageButton -> Triple(carouselVariant?.target, "Store - Click Carousel Item", carouselVariant?.target?.let { FormAnalytics.targetProperties(it) })
            R.id.main_button -> Triple(carouselVariant?.buttonGroup?.main?.target, "Store - Click Carousel Main Button", carouselVariant?.buttonGroup?.main?.let { FormAnalytics.buttonProperties(it) })
            R.id.secondary_button -> Triple(carouselVariant?.buttonGroup?.secondary?.target, "Store - Click Carousel Secondary Button", carouselVariant?.buttonGroup?.secondary?.let { FormAnalytics.buttonProperties(it) })
            else -> Triple(null, "", null)
        }

        // A click with no target is ignored entirely: no event is tracked and no navigation
        // happens.
        target ?: return

        eventReporter.trackNamedEvent(analyticsName, analyticsParams)
        store.dispatch(ExploreAction.NavigateToTarget(target, context))
    }

    private fun bindCarousel() {
        val imageButton = findViewById<ImageButton>(R.id.imageButton)
        // Everything starts hidden so controls from a previous variant never linger; a null
        // variant leaves all three hidden.
        imageButton.visibility = GONE

        val mainButton = findViewById<Button>(R.id.main_button)
        mainButton.visibility = GONE

        val secondaryButton = findViewById<Button>(R.id.secondary_button)
        secondaryButton.visibility = GONE

        carouselVariant?.let { carousel ->

            // The image URL depends on the button width, so wait for a layout if it is not measured yet
            if (imageButton.width > 0 && imageButton.height > 0 && !imageButton.isLayoutRequested) {
                AppDependencies.requireUserSession().load(ImageUrls.resize(carousel.imageUrl, imageButton.width)).into(imageButton)
            } else {
                // The listener removes itself after its first call, so the image loads once.
                imageButton.addOnLayoutChangeListener(CarouselLayoutListener(carousel, this))
            }
            imageButton.visibility = VISIBLE

            carousel.buttonGroup?.let { buttonGroup ->

                mainButton.text = buttonGroup.main.title
                mainButton.visibility = VISIBLE
                // The main button shows whenever a button group exists; the secondary one shows
                // only if the group has it.
                buttonGroup.secondary?.let { secondary ->
                    secondaryButton.text = secondary.title
                    secondaryButton.visibility = VISIBLE
                }

                // This is the main button's horizontal bias: 0 keeps it at its start constraint, 1
                // at its end, and 0.5 centres it, so RIGHT maps to 1f.
                val buttonPosition = when (buttonGroup.position) {
                    BookstoreContent.Carousel.ButtonGroup.Position.LEFT -> 0f
                    BookstoreContent.Carousel.ButtonGroup.Position.CENTER -> 0.5f
                    BookstoreContent.Carousel.ButtonGroup.Position.RIGHT -> 1f
                }

                // Cloning the current constraints keeps the rest of the layout unchanged and
                // changes only the main button's bias.
                val constraintSet = ConstraintSet()
                findViewById<ConstraintLayout>(R.id.carousel_layout).also { parent ->
                    constraintSet.clone(parent)
                    constraintSet.setHorizontalBias(mainButton.id, buttonPosition)
                    constraintSet.applyTo(parent)
                }
            }
        }
    }

    // One-shot listener that loads the variant's image after the image button is laid out, reading
    // the width only then so it is final.
    class CarouselLayoutListener(private val carousel: BookstoreContent.Carousel.Variant, private val carouselView: CarouselView) : View.OnLayoutChangeListener {
        override fun onLayoutChange(view: View, i: Int, i1: Int, i2: Int, i3: Int, i4: Int, i5: Int, i6: Int, i7: Int) {
            view.removeOnLayoutChangeListener(this)

            AppDependencies.requireUserSession().load(ImageUrls.resize(carousel.imageUrl, carouselView.findViewById<ImageButton>(R.id.imageButton).width))
                .into(carouselView.findViewById<ImageButton>(R.id.imageButton))
        }
    }
}
