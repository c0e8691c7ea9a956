/*
 * Both touch entry points are gated on one flag that starts false. A new instance therefore
 * ignores swipes until setPagingEnabled(true) is called.
 */
package com.garvira.android.ui;

import android.content.Context;
import androidx.viewpager.widget.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/*
 * ViewPager whose paging by swipe can be disabled.
 */
public class NoSwipeViewPager extends ViewPager {

    private boolean pagingEnabled = false;

    public NoSwipeViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Returning false leaves the touch unconsumed, so no drag paging happens.
        return pagingEnabled ? super.onTouchEvent(ev) : false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return pagingEnabled ? super.onInterceptTouchEvent(ev) : false;
    }

    public void setPagingEnabled(boolean enabled) {
        pagingEnabled = enabled;
    }
}
