// Written as the view binding generator makes it from res/layout/avatar_strip.xml.
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.helper.widget.Flow;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import com.garvira.android.R;

/**
 * Typed references to avatar_strip's overflow text and Flow helper, plus the root under a second
 * name.
 */
public final class AvatarStripBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView avatarStripOverflowText;

  /**
   * The same object as the root returned by getRoot; it is not looked up by id.
   */
  @NonNull
  public final ConstraintLayout constraintContainingView;

  @NonNull
  public final Flow flow;

  private AvatarStripBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView avatarStripOverflowText, @NonNull ConstraintLayout constraintContainingView,
      @NonNull Flow flow) {
    this.rootView = rootView;
    this.avatarStripOverflowText = avatarStripOverflowText;
    this.constraintContainingView = constraintContainingView;
    this.flow = flow;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AvatarStripBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AvatarStripBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Because attachToRoot is false, this returns the inflated root and not the parent; that root
    // is what bind casts and searches.
    View root = inflater.inflate(R.layout.avatar_strip, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AvatarStripBinding bind(@NonNull View rootView) {
    int id;
    // A lookup that fails leaves its id in id and jumps past the constructor call to the throw.
    missingId: {
      id = R.id.avatar_strip_overflow_text;
      TextView avatarStripOverflowText = ViewBindings.findChildViewById(rootView, id);
      if (avatarStripOverflowText == null) {
        break missingId;
      }

      // The root itself fills this field, because findChildViewById searches only below the root.
      // This cast runs before flow is checked, so a root that is not a ConstraintLayout throws
      // ClassCastException even when flow is missing.
      ConstraintLayout constraintContainingView = (ConstraintLayout) rootView;

      id = R.id.flow;
      Flow flow = ViewBindings.findChildViewById(rootView, id);
      if (flow == null) {
        break missingId;
      }

      return new AvatarStripBinding((ConstraintLayout) rootView, avatarStripOverflowText,
          constraintContainingView, flow);
    }
    // getResourceName turns the int id into its package-qualified name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
