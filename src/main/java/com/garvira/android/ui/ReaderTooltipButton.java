/*
 * A Button that picks its background from a pair of drawables chosen by a ReaderShareType. It
 * shows the highlighted image while touched or selected, and the disabled image otherwise. setType
 * stores the type, paints the resting background and installs the touch listener. The other
 * methods switch on shareType, so setType must run before setSelected or resetBackground is used.
 */
package com.garvira.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import com.garvira.android.R;

public class ReaderTooltipButton extends Button {
    /**
     * Only setType assigns this. Only TWITTER and FACEBOOK change the background; any other value
     * leaves the current background as it is.
     */
    ReaderShareType shareType;
    public ReaderTooltipButton(Context context) {
        super(context);
    }

    public ReaderTooltipButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ReaderTooltipButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setType(ReaderShareType type){
        shareType = type;
        resetBackground();
        setupTouchListener();
    }

    /**
     * Every touch event, including moves, repaints the highlighted image. On ACTION_UP or
     * ACTION_CANCEL the button goes back through resetBackground, which keeps the highlight if the
     * button is selected.
     */
    public void setupTouchListener(){
        // Highlight the button while touched, restore it on release
        this.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {

                switch (shareType){
                    case TWITTER:
                        setBackgroundResource(R.drawable.reader_share_twitter_highlighted);
                        break;
                    case FACEBOOK:
                        setBackgroundResource(R.drawable.reader_share_facebook_highlighted);
                        break;
                }

                if(motionEvent.getAction() == MotionEvent.ACTION_UP
                        || motionEvent.getAction() == MotionEvent.ACTION_CANCEL){
                    resetBackground();
                }

                // Returning false leaves the event unconsumed, so the Button's own press and click
                // handling still runs.
                return false;
            }
        });
    }

    /**
     * Selected buttons are skipped, so releasing a touch cannot clear the highlight that
     * setSelected(true) put on.
     */
    public void resetBackground(){
        if(!isSelected()) {
            switch (shareType) {
                case TWITTER:
                    setBackgroundResource(R.drawable.reader_share_twitter_disabled);
                    break;
                case FACEBOOK:
                    setBackgroundResource(R.drawable.reader_share_facebook_disabled);
                    break;
            }
        }
    }

    @Override
    public void setSelected(boolean selected){
        super.setSelected(selected);
        if(selected) {
            switch (shareType) {
                case TWITTER:
                    setBackgroundResource(R.drawable.reader_share_twitter_highlighted);
                    break;
                case FACEBOOK:
                    setBackgroundResource(R.drawable.reader_share_facebook_highlighted);
                    break;
            }
        } else {
            resetBackground();
        }
    }
}
