/*
 * A card-brand icon that flips between a front image, chosen from the CardType, and a back image
 * showing the CVC drawable. Both ImageViews fill the frame and are stacked back first, so the
 * front draws on top; only alpha decides which one is seen. setSide compares against currentSide
 * and runs a two-animator scaleX flip. The listener on the shrinking animator swaps the two alphas
 * and starts the animator that widens the other image. Hardware layers are toggled around these
 * animators through CardAnimations.
 */
package com.velvono.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.ObjectAnimator;
import com.velvono.CardType;
import com.velvono.VelvoNoResources;
import com.velvono.animation.CardAnimations;

public class CardIcon extends FrameLayout {
    private static final String TAG = CardIcon.class.getSimpleName();
    /**
     * This is the length in milliseconds given to both the shrinking and the widening animator of
     * a flip.
     */
    private static final Long ANIMATION_DURATION = 125L;

    ImageView frontImage;
    ImageView backImage;
    private CardType currentCardType = CardType.UNKNOWN_CARD;
    /**
     * This starts at FRONT to match initViews, which makes the back image transparent.
     */
    private CardSide currentSide = CardSide.FRONT;

    public CardIcon(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
        // The default card image is shown until a real type is set.
        setCardType(CardType.UNKNOWN_CARD);
    }

    private void initViews() {
        this.frontImage = new ImageView(this.getContext());
        this.backImage = new ImageView(this.getContext());
        this.frontImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        this.backImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

        LayoutParams layout = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Adding the back image first puts the front image above it in drawing order.
        this.addView(this.backImage, layout);
        this.addView(this.frontImage, layout);

        this.backImage.setImageDrawable(this.getContext().getResources().getDrawable(VelvoNoResources.checkout_card_cvc));
        // The back starts transparent, so the front is what shows at first.
        fadeOut(this.backImage);
    }

    /**
     * VISA, AMERICAN_EXPRESS, DISCOVER and MASTERCARD each get their own image; UNKNOWN_CARD and
     * any other type use the default image. Only the front image changes, so a type set while the
     * back is showing stays hidden until a flip to FRONT.
     */
    public void setCardType(CardType c){
        this.currentCardType = c;
        switch (c){
            case VISA:
                frontImage.setImageDrawable(getContext().getResources().getDrawable(VelvoNoResources.checkout_card_visa));
                break;
            case AMERICAN_EXPRESS:
                frontImage.setImageDrawable(getContext().getResources().getDrawable(VelvoNoResources.checkout_card_amex));
                break;
            case DISCOVER:
                frontImage.setImageDrawable(getContext().getResources().getDrawable(VelvoNoResources.checkout_card_discover));
                break;
            case MASTERCARD:
                frontImage.setImageDrawable(getContext().getResources().getDrawable(VelvoNoResources.checkout_card_master));
                break;
            default:
                frontImage.setImageDrawable(getContext().getResources().getDrawable(VelvoNoResources.checkout_default_card));
                break;
        }
    }

    /**
     * Asking for the current side does nothing. currentSide is updated before the animation
     * starts, so a second call made during a flip is compared against the new side.
     */
    public void setSide(CardSide side){
        if(currentSide != side){
            if(side == CardSide.BACK) {
                this.currentSide = side;
                animateToBack();
            } else {
                this.currentSide = side;
                animateToFront();
            }
        }
    }

    private void animateToBack(){
        CardAnimations.enableHardwareLayer(frontImage);
        // The front shrinks from full width (scaleX 1) to 0. The listener on this animator hides
        // the front, shows the back, and then calls animatorIn, which widens the back from 0 to 1.
        ObjectAnimator animatorOut = ObjectAnimator.ofFloat(frontImage, "scaleX", new float[]{1, 0});
        animatorOut.setDuration(ANIMATION_DURATION.longValue());

        CardAnimations.enableHardwareLayer(backImage);
        // This is declared final so the anonymous listener on animatorOut can reference it.
        final ObjectAnimator animatorIn = ObjectAnimator.ofFloat(backImage, "scaleX", new float[]{0, 1});
        animatorIn.setDuration(ANIMATION_DURATION.longValue());

        animatorIn.a(new AnimatorListenerAdapter() {
            @Override
            public void b(Animator animation) {
                CardAnimations.disableHardwareLayer(backImage);
            }
        });

        animatorOut.a(new AnimatorListenerAdapter() {
            @Override
            public void b(Animator animation) {
                fadeOut(frontImage);
                CardAnimations.disableHardwareLayer(frontImage);
                fadeIn(backImage);
                animatorIn.a();
            }
        });

        animatorOut.a();
    }

    private void animateToFront() {
        CardAnimations.enableHardwareLayer(backImage);
        // This mirrors animateToBack with the two images' roles swapped: the back shrinks from 1
        // to 0, and the front widens from 0 to 1.
        ObjectAnimator animatorOut = ObjectAnimator.ofFloat(backImage, "scaleX", new float[]{1, 0});
        animatorOut.setDuration(ANIMATION_DURATION.longValue());

        CardAnimations.disableHardwareLayer(frontImage);
        final ObjectAnimator animatorIn = ObjectAnimator.ofFloat(frontImage, "scaleX", new float[]{0, 1});
        animatorIn.setDuration(ANIMATION_DURATION.longValue());

        animatorIn.a(new AnimatorListenerAdapter() {
            @Override
            public void b(Animator animation) {
                CardAnimations.disableHardwareLayer(backImage);
            }
        });

        animatorOut.a(new AnimatorListenerAdapter() {
            @Override
            public void b(Animator animation) {
                fadeOut(backImage);
                CardAnimations.disableHardwareLayer(backImage);
                fadeIn(frontImage);
                animatorIn.a();
            }
        });

        animatorOut.a();
    }

    /**
     * An ofFloat call with a single value animates from the view's current alpha to the target,
     * here 0. With zero duration the view is hidden but keeps its visibility and layout space.
     */
    private void fadeOut(final View v) {
        ObjectAnimator.ofFloat(v, "alpha", new float[]{0.0F}).setDuration(0L).a();
    }

    /**
     * This is the counterpart of fadeOut: it sets alpha to 1 with zero duration.
     */
    final void fadeIn(final View v) {
        ObjectAnimator.ofFloat(v, "alpha", new float[]{1.0F}).setDuration(0L).a();
    }

    public CardType getCardType() {
        return currentCardType;
    }
}
