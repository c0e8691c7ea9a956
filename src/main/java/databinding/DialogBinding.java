// Written as the view binding generator makes it for res/layout/dialog_daily_goal_success.xml,
// under the name its caller uses.
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import com.garvira.android.R;
import com.garvira.android.ui.base.views.StatsView;

/**
 * Typed references to nine views: three TextViews, an ImageButton, three StatsViews and two
 * Buttons.
 */
public final class DialogBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView dateText;

  @NonNull
  public final ImageButton closeButton;

  @NonNull
  public final TextView streakText;

  @NonNull
  public final StatsView pagesReadStats;

  @NonNull
  public final StatsView interactionsStats;

  @NonNull
  public final StatsView readingTimeStats;

  @NonNull
  public final Button shareButton;

  @NonNull
  public final TextView quoteText;

  @NonNull
  public final Button disableButton;

  /**
   * Private and unchecked, so every instance comes from bind after each reference has been found
   * non-null.
   */
  private DialogBinding(@NonNull LinearLayout rootView, @NonNull TextView dateText,
      @NonNull ImageButton closeButton,
      @NonNull TextView streakText,
      @NonNull StatsView pagesReadStats,
      @NonNull StatsView interactionsStats,
      @NonNull StatsView readingTimeStats,
      @NonNull Button shareButton,
      @NonNull TextView quoteText,
      @NonNull Button disableButton) {
    this.rootView = rootView;
    this.dateText = dateText;
    this.closeButton = closeButton;
    this.streakText = streakText;
    this.pagesReadStats = pagesReadStats;
    this.interactionsStats = interactionsStats;
    this.readingTimeStats = readingTimeStats;
    this.shareButton = shareButton;
    this.quoteText = quoteText;
    this.disableButton = disableButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogBinding inflate(@NonNull LayoutInflater inflater) {
    // There is no parent here, so layout_ attributes on the root are ignored and the view is left
    // unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so the call returns this layout's root. When attachToParent is set,
    // addView below attaches it, using the params built against parent.
    View root = inflater.inflate(R.layout.dialog_daily_goal_success, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogBinding bind(@NonNull View rootView) {
    int id;
    // Each check that fails breaks to the throw with id naming the view that was not found.
    missingId: {
      // The checks follow this listed order, not alphabetical order, and that order decides which
      // view is named when several are missing.
      id = R.id.dateText;
      TextView dateText = ViewBindings.findChildViewById(rootView, id);
      if (dateText == null) {
        break missingId;
      }

      id = R.id.closeButton;
      ImageButton closeButton = ViewBindings.findChildViewById(rootView, id);
      if (closeButton == null) {
        break missingId;
      }

      id = R.id.streakText;
      TextView streakText = ViewBindings.findChildViewById(rootView, id);
      if (streakText == null) {
        break missingId;
      }

      id = R.id.pagesReadStats;
      // The three StatsView lookups share a type and differ only by id. A layout that swaps two of
      // these ids still binds, with each field on the other's view.
      StatsView pagesReadStats = ViewBindings.findChildViewById(rootView, id);
      if (pagesReadStats == null) {
        break missingId;
      }

      id = R.id.interactionsStats;
      StatsView interactionsStats = ViewBindings.findChildViewById(rootView, id);
      if (interactionsStats == null) {
        break missingId;
      }

      id = R.id.readingTimeStats;
      StatsView readingTimeStats = ViewBindings.findChildViewById(rootView, id);
      if (readingTimeStats == null) {
        break missingId;
      }

      id = R.id.shareButton;
      Button shareButton = ViewBindings.findChildViewById(rootView, id);
      if (shareButton == null) {
        break missingId;
      }

      id = R.id.quoteText;
      TextView quoteText = ViewBindings.findChildViewById(rootView, id);
      if (quoteText == null) {
        break missingId;
      }

      id = R.id.disableButton;
      // disableButton is the last check; reaching the constructor call means every view above was
      // found.
      Button disableButton = ViewBindings.findChildViewById(rootView, id);
      if (disableButton == null) {
        break missingId;
      }

      // The root must be a LinearLayout for this cast; all nine views are non-null here.
      return new DialogBinding((LinearLayout) rootView, dateText, closeButton, streakText, pagesReadStats, interactionsStats, readingTimeStats, shareButton, quoteText, disableButton);
    }
    // getResourceName resolves the leftover id to its full name, so the message shows which entry
    // in the layout is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
