/*
 * Button whose text, colours and background are chosen by a ButtonType2 value. Every constructor
 * starts it as DOWNLOAD, and XML-built instances get the regular typeface at 14 sp first. setType
 * stores the value and repaints immediately through applyType.
 */
package com.garvira.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.TextView;

import com.garvira.android.R;
import com.garvira.android.utils.FontProvider;

public class PlainButton extends Button {

    /**
     * Set to DOWNLOAD by every constructor.
     */
    private ButtonType2 type;

    public PlainButton(Context context) {
        super(context);

        setType(ButtonType2.DOWNLOAD);
    }

    public PlainButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        applyTypeface(this, context, attrs);
        setType(ButtonType2.DOWNLOAD);
    }

    public PlainButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        applyTypeface(this, context, attrs);
        setType(ButtonType2.DOWNLOAD);
    }

    private void applyTypeface(TextView textView, Context context, AttributeSet attr) {
        this.setTypeface(FontProvider.getRegularTypeface(context));
        this.setTextSize(14.0f);
    }

    public ButtonType2 getType() {
        return type;
    }

    public void setType(ButtonType2 type) {
        this.type = type;
        applyType();
    }

    /**
     * Each case sets the text and a selector background. DOWNLOAD sets no text colour, so it keeps
     * whatever colour was set last, for example white after READ. Callers that want other text
     * must call setText after setType.
     */
    private void applyType() {
        switch(type) {
            case DOWNLOAD:
                this.setText(R.string.button_download_book);
                this.setBackgroundResource(R.drawable.plain_button_red_selector);
                break;
            case READ:
                this.setText(R.string.button_read_book);
                this.setTextColor(getResources().getColor(R.color.white));
                this.setBackgroundResource(R.drawable.plain_button_green_selector);
                break;
            case FOLLOW:
                this.setTextColor(getResources().getColor(R.color.white));
                this.setText(R.string.profile_follow);
                this.setBackgroundResource(R.drawable.plain_button_green_selector);
                break;
            case UNFOLLOW:
                this.setTextColor(getResources().getColor(R.color.brownButtonText));
                this.setText(R.string.profile_unfollow);
                this.setBackgroundResource(R.drawable.plain_button_brown_selector);
                break;
            case TWITTER:
                this.setTextColor(getResources().getColor(R.color.white));
                // TWITTER and FACEBOOK use literal labels rather than string resources, so they
                // stay the same in every locale.
                this.setText("TWITTER");
                this.setBackgroundResource(R.drawable.plain_button_twitter_selector);
                break;
            case FACEBOOK:
                this.setTextColor(getResources().getColor(R.color.white));
                this.setText("FACEBOOK");
                this.setBackgroundResource(R.drawable.plain_button_facebook_selector);
                break;
            case LOGIN:
                this.setTextColor(getResources().getColor(R.color.white));
                this.setText(R.string.login_button);
                this.setBackgroundResource(R.drawable.plain_button_red_selector);
                break;
            // An unlisted type leaves text, colour and background unchanged.
            default:
                break;
        }
    }
}
