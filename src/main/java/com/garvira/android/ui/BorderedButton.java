/*
 * Button whose bordered background and text colour come from a ButtonType style, with a separate
 * selected look for HIGHLIGHT. setType stores the style, then applies centred gravity, zero
 * padding and the style colours. setSelected reapplies the style colours whenever the button is
 * deselected. XML-built instances get the regular typeface at 13 sp; the one-argument constructor
 * skips this.
 */
package com.garvira.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.Button;
import android.widget.TextView;

import com.garvira.android.R;
import com.garvira.android.utils.DeviceUtils;
import com.garvira.android.utils.FontProvider;

public class BorderedButton extends Button {

    /**
     * Null until setType is called. applyStyleColors and setSelected both switch on it, so setType
     * has to come first.
     */
    private ButtonType style;

    public BorderedButton(Context context) {
        super(context);

    }

    public BorderedButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        applyTypeface(this, context, attrs);

    }

    public BorderedButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        applyTypeface(this, context, attrs);

    }

    private void applyTypeface(TextView textView, Context context, AttributeSet attr) {
        this.setTypeface(FontProvider.getRegularTypeface(context));
        this.setTextSize(13.0f);
    }

    public void applyDefaults() {
        this.setGravity(Gravity.CENTER);
        this.setPadding(0, 0, 0, 0);

        applyStyleColors();
    }

    public void applyStyleColors() {

        // A selected button keeps the look that setSelected gave it. Colours are painted only
        // while the button is unselected.
        if (!isSelected()) {

            switch(style) {
                case RED:
                    // RED, GREEN and WHITE use a ripple drawable where DeviceUtils.supportsRipple
                    // allows it, and a plain bordered background otherwise. ANNOTATE, HIGHLIGHT
                    // and SADFACE always use the plain one.
                    if (DeviceUtils.supportsRipple()) {
                        this.setBackgroundResource(R.drawable.bordered_red_button_ripple);
                    } else {
                        this.setBackgroundResource(R.drawable.bordered_button_red_background);
                    }
                    this.setTextColor(getResources().getColor(R.color.redButton));
                    break;
                case GREEN:
                    if (DeviceUtils.supportsRipple()) {
                        this.setBackgroundResource(R.drawable.bordered_green_button_ripple);
                    } else {
                        this.setBackgroundResource(R.drawable.bordered_button_green_background);
                    }
                    this.setTextColor(getResources().getColor(R.color.greenButton));
                    break;
                case WHITE:
                    if (DeviceUtils.supportsRipple()) {
                        this.setBackgroundResource(R.drawable.bordered_white_button_ripple);
                    } else {
                        this.setBackgroundResource(R.drawable.bordered_button_white_background);
                    }
                    this.setTextColor(getResources().getColor(R.color.white));
                    break;
                case ANNOTATE:
                    this.setBackgroundResource(R.drawable.bordered_button_gray_background);
                    this.setTextColor(getResources().getColor(R.color.grayBorderedButton));
                    break;
                case HIGHLIGHT:
                    this.setTextColor(getResources().getColor(R.color.greenButton));
                    this.setBackgroundResource(R.drawable.bordered_button_green_background);
                    break;
                case SADFACE:
                    this.setTextColor(getResources().getColor(R.color.grayBorderedButton));
                    this.setBackgroundResource(R.drawable.bordered_button_gray_background);
                    break;
                // Any other type leaves the background and text colour as they were.
                default:
                    break;
            }
        }
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);

        // Only HIGHLIGHT has a selected look: white text on a full green background. Selecting any
        // other type changes nothing visible. Deselecting goes back through applyStyleColors. That
        // path paints because super.setSelected has already cleared the state, so isSelected
        // returns false there.
        if (selected) {
            switch (style) {
                case HIGHLIGHT:
                    this.setTextColor(getResources().getColor(R.color.white));
                    this.setBackgroundResource(R.drawable.bordered_button_pressed_full_green);
                    break;
                default:
                    break;
            }
        } else {
            applyStyleColors();
        }
    }

    /**
     * Example: setType(WHITE) centres the text, clears the padding, and paints the white border
     * with white text.
     */
    public void setType(ButtonType type) {
        this.style = type;

        applyDefaults();
    }
}
