/*
 * A ViewPager whose swiping can be switched off. While paging is disabled it neither intercepts
 * nor consumes touch events, so they reach its children or parents unchanged.
 */
package com.garvira.android.reader;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class ReaderViewPager extends ViewPager {

   public ReaderViewPager(Context context, AttributeSet attrs) {
      super(context, attrs);
   }

   @Override
   public boolean onTouchEvent(final MotionEvent ev) {
      return isPagingEnabled ? super.onTouchEvent(ev) : false;
   }

   @Override
   public boolean onInterceptTouchEvent(final MotionEvent ev) {
      return isPagingEnabled ? super.onInterceptTouchEvent(ev) : false;
   }

   /**
    * Starts as true, so paging works until it is disabled.
    */
   private boolean isPagingEnabled = true;

   public void setPagingEnabled(boolean enabled) {
      this.isPagingEnabled = enabled;
   }
}
