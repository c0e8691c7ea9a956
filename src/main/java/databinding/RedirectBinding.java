// Written as the view binding generator makes it from res/layout/redirect.xml.
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import com.garvira.android.R;

/**
 * Typed references to redirect's two LinearLayout containers, its close and retry buttons and its
 * ProgressBar, under a FrameLayout root.
 */
public final class RedirectBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final LinearLayout bookNotFoundContainer;

  @NonNull
  public final LinearLayout cannotAccessContainer;

  @NonNull
  public final ImageButton closeButton;

  @NonNull
  public final Button retryButton;

  @NonNull
  public final ProgressBar spinner;

  /**
   * Stores the five found views with the root. No checks happen here, and private access leaves
   * bind as the only caller.
   */
  private RedirectBinding(@NonNull FrameLayout rootView,
      @NonNull LinearLayout bookNotFoundContainer, @NonNull LinearLayout cannotAccessContainer,
      @NonNull ImageButton closeButton, @NonNull Button retryButton, @NonNull ProgressBar spinner) {
    this.rootView = rootView;
    this.bookNotFoundContainer = bookNotFoundContainer;
    this.cannotAccessContainer = cannotAccessContainer;
    this.closeButton = closeButton;
    this.retryButton = retryButton;
    this.spinner = spinner;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RedirectBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and no attaching; the caller must add getRoot to a container
    // itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RedirectBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // inflate returns the parent instead of the new view when attachToRoot is true. So it is
    // called with false, and the view is added to parent by hand afterwards.
    View root = inflater.inflate(R.layout.redirect, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RedirectBinding bind(@NonNull View rootView) {
    int id;
    // The labelled block gives every failed lookup one shared exit: break leaves id at the value
    // that failed.
    missingId: {
      id = R.id.bookNotFoundContainer;
      // Both containers are LinearLayouts found by distinct ids, so their order here only decides
      // which one is reported first if both are absent.
      LinearLayout bookNotFoundContainer = ViewBindings.findChildViewById(rootView, id);
      if (bookNotFoundContainer == null) {
        break missingId;
      }

      id = R.id.cannotAccessContainer;
      LinearLayout cannotAccessContainer = ViewBindings.findChildViewById(rootView, id);
      if (cannotAccessContainer == null) {
        break missingId;
      }

      id = R.id.closeButton;
      ImageButton closeButton = ViewBindings.findChildViewById(rootView, id);
      if (closeButton == null) {
        break missingId;
      }

      id = R.id.retryButton;
      Button retryButton = ViewBindings.findChildViewById(rootView, id);
      if (retryButton == null) {
        break missingId;
      }

      id = R.id.spinner;
      ProgressBar spinner = ViewBindings.findChildViewById(rootView, id);
      if (spinner == null) {
        break missingId;
      }

      // Casting the root to FrameLayout assumes the layout's top element is one; otherwise this
      // throws ClassCastException.
      return new RedirectBinding((FrameLayout) rootView, bookNotFoundContainer,
          cannotAccessContainer, closeButton, retryButton, spinner);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
