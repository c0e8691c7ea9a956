/*
 * A strip of share, annotate and highlight buttons that slides down into view and slides back up
 * after three seconds without a click. onFinishInflate finds the child views and gives each button
 * its type. setActivity must then run before show, hide or the setters, because it wires the click
 * handlers and supplies the activity whose UI thread does their view work. Every click and every
 * show restarts the one shared hide timer, and a new highlight shows a spinner that fades into a
 * check mark.
 */
package com.garvira.android.reader;

import android.app.Activity;
import android.content.Context;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.garvira.android.R;
import com.garvira.android.ui.BorderedButton;
import com.garvira.android.ui.ButtonType;
import com.garvira.android.ui.ReaderShareType;
import com.garvira.android.ui.ReaderTooltipButton;

public class ReaderTooltip extends LinearLayout {
   public ReaderTooltip(Context context) {
      super(context);
   }

   public ReaderTooltip(Context context, AttributeSet attrs) {
      super(context, attrs);
   }

   public ReaderTooltip(Context context, AttributeSet attrs, int defStyleAttr) {
      super(context, attrs, defStyleAttr);
   }

   ReaderTooltipButton twitterButton;
   ReaderTooltipButton facebookButton;
   private BorderedButton annotateButton;
   BorderedButton highlightButton;
   ImageView       checkMark;
   ProgressBar     progressBar;

   private Activity      activity;
   private CountDownTimer timer;

   public void setActivity(Activity activity) {
      this.activity = activity;
      // Do initialization from the UI thread
      activity.runOnUiThread(new Runnable() {
         @Override
         public void run() {
            setupListeners();
            // hide only acts when the view is VISIBLE, so the next two steps force the hidden
            // state even if hide did nothing.
            hide();
            setVisibility(View.INVISIBLE);
            // A zero-length slide_up puts the view in the state that hide leaves it in, so the
            // first show starts from the same place as later ones.
            Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.slide_up);
            animation.setDuration(0);
            ReaderTooltip.this.startAnimation(animation);
         }
      });
   }

   @Override
   public void onFinishInflate() {
      super.onFinishInflate();
      // The layout must hold these ids with these view types. A missing id gives null and the
      // setType calls below throw, and a wrong type fails the cast.
      twitterButton = (ReaderTooltipButton) findViewById(R.id.reader_tooltip_button_twitter);
      facebookButton = (ReaderTooltipButton) findViewById(R.id.reader_tooltip_button_facebook);
      annotateButton = (BorderedButton)      findViewById(R.id.reader_tooltip_button_annotate);
      highlightButton = (BorderedButton)     findViewById(R.id.reader_tooltip_button_highlight);
      progressBar = (ProgressBar)            findViewById(R.id.reader_tooltip_spinner);
      checkMark =   (ImageView)               findViewById(R.id.reader_tooltip_checkmark);

      twitterButton.setType(ReaderShareType.TWITTER);
      facebookButton.setType(ReaderShareType.FACEBOOK);
      annotateButton.setType(ButtonType.ANNOTATE);
      highlightButton.setType(ButtonType.HIGHLIGHT);
   }

   public interface Listener {
      public void onShareTwitter();
      public void onShareFacebook();
      public void onAnnotate();
      public void onHighlight();
   }

   //
   //  Setup listeners
   //
   public Listener listener;

   final void setupListeners() {
      twitterButton.setOnClickListener(new OnClickListener() {
         @Override
         public void onClick(View v) {
            listener.onShareTwitter();
            // Share clicks mark their button selected at once. Annotate and highlight leave their
            // state to the setters.
            twitterButton.setSelected(true);
            resetTimer();
         }
      });
      facebookButton.setOnClickListener(new OnClickListener() {
         @Override
         public void onClick(View v) {
            listener.onShareFacebook();
            facebookButton.setSelected(true);
            resetTimer();
         }
      });
      annotateButton.setOnClickListener(new OnClickListener() {
         @Override
         public void onClick(View v) {
            listener.onAnnotate();
            resetTimer();
         }
      });
      highlightButton.setOnClickListener(new OnClickListener() {
         @Override
         public void onClick(View v) {
            listener.onHighlight();
            resetTimer();
         }
      });
   }

   /**
    * Only one hide timer is pending at a time, because any earlier one is cancelled first. For
    * example, a show at 0 s and a click at 2 s give a hide at 5 s, not at 3 s.
    */
   public void resetTimer() {
      if (timer != null) {
         timer.cancel();
         timer = null;
      }
      // The interval equals the duration, so onTick has nothing to do and onFinish runs once,
      // after 3000 ms.
      timer = new CountDownTimer(3000, 3000) {
         @Override
         public void onTick(long millisUntilFinished) {

         }

         @Override
         public void onFinish() {
            hide();
         }
      }.start();
   }

   //
   //  Appearance and dynamics
   //
   public void show(final boolean newHighlight) {
      // Runs even when already visible. Showing again clears both share selections and extends the
      // timer without replaying the animation.
      setShared(false, false);
      resetTimer();
      if (!isVisible()) {
         activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
               bringToFront();
               setVisibility(View.VISIBLE);
               if (newHighlight) {
                  progressBar.setVisibility(View.VISIBLE);
                  checkMark.setVisibility(View.VISIBLE);
                  checkMark.setAlpha(0f);
                  progressBar.setAlpha(1f);
                  // The spinner shows for 500 ms, then a 200 ms crossfade makes the check mark
                  // fully opaque about 700 ms after show.
                  new CountDownTimer(500, 500) {
                     @Override
                     public void onTick(long millisUntilFinished) {
                     }

                     @Override
                     public void onFinish() {
                        progressBar.animate().alpha(0f).setDuration(200);
                        checkMark.animate().alpha(1f).setDuration(200);
                     }
                  }.start();
               } else {
                  // GONE rather than INVISIBLE, so neither view takes up space when there is no
                  // new highlight.
                  checkMark.setVisibility(View.GONE);
                  progressBar.setVisibility(View.GONE);
               }
               invalidate();
               Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.slide_down);
               ReaderTooltip.this.startAnimation(animation);
            }
         });
      }
   }

   public void hide() {
      // Visibility becomes INVISIBLE only when slide_up ends, so isVisible stays true during the
      // animation and a second call restarts it.
      if (isVisible()) {
         activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
               Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.slide_up);
               animation.setAnimationListener(new Animation.AnimationListener() {
                  @Override
                  public void onAnimationStart(Animation animation) {}
                  @Override
                  public void onAnimationEnd(Animation animation) {
                     setVisibility(View.INVISIBLE);
                  }
                  @Override
                  public void onAnimationRepeat(Animation animation) {}
               });
               ReaderTooltip.this.startAnimation(animation);
               invalidate();
            }
         });
      }
   }

   /**
    * INVISIBLE and GONE both count as not visible.
    */
   public boolean isVisible() {
      return getVisibility() == View.VISIBLE;
   }

   /**
    * Unlike the setters below, this is not posted through the activity and must be called on the
    * UI thread.
    */
   public void setNightMode(boolean isNightMode) {
      if (isNightMode) {
         setBackgroundColor(getResources().getColor(R.color.readerNightBackgroundColor));
      } else {
         setBackgroundColor(getResources().getColor(R.color.white));
      }
   }

   /**
    * The first flag sets the Twitter button and the second sets the Facebook button. show passes
    * false for both.
    */
   public void setShared(final boolean shared, final boolean facebook) {
      activity.runOnUiThread(new Runnable() { @Override public void run() {
         twitterButton.setSelected(shared);
         facebookButton.setSelected(facebook);
      }});
   }

   public void setTwitterSharred(final boolean shared) {
      activity.runOnUiThread(new Runnable() { @Override public void run() {
         twitterButton.setSelected(shared);
      }});
   }

   public void setFacebookShared(final boolean shared) {
      activity.runOnUiThread(new Runnable() { @Override public void run() {
         facebookButton.setSelected(shared);
      }});
   }

   public void setHighlighted(final boolean highlighted) {
      activity.runOnUiThread(new Runnable() { @Override public void run() {
         highlightButton.setSelected(highlighted);
         // The check mark follows the highlighted state, and GONE frees its space.
         checkMark.setVisibility(highlighted ? View.VISIBLE : View.GONE);
      }});
   }
}
