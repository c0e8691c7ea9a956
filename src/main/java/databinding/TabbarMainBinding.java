// Written as the view binding generator makes it from res/layout/tabbar_main.xml.
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import com.garvira.android.R;
import com.garvira.android.features.audiobook.AudioBookMiniPlayer;
import com.garvira.android.ui.SpyView;
import com.google.android.material.bottomnavigation.BottomNavigationView;

/**
 * Typed references to tabbar_main's mini player, bottom navigation, navHostFragment view and
 * SpyView, with the root exposed twice.
 */
public final class TabbarMainBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final AudioBookMiniPlayer audioBookMiniPlayer;

  @NonNull
  public final BottomNavigationView bottomNavigationView;

  /**
   * Typed as a plain View, so any view carrying this id satisfies the lookup.
   */
  @NonNull
  public final View navHostFragment;

  @NonNull
  public final LinearLayout rootLayout;

  @NonNull
  public final SpyView spyView;

  private TabbarMainBinding(@NonNull LinearLayout rootView,
      @NonNull AudioBookMiniPlayer audioBookMiniPlayer,
      @NonNull BottomNavigationView bottomNavigationView,
      @NonNull View navHostFragment, @NonNull LinearLayout rootLayout,
      @NonNull SpyView spyView) {
    this.rootView = rootView;
    this.audioBookMiniPlayer = audioBookMiniPlayer;
    this.bottomNavigationView = bottomNavigationView;
    this.navHostFragment = navHostFragment;
    this.rootLayout = rootLayout;
    this.spyView = spyView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TabbarMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TabbarMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot false keeps the return value on this layout's root; the optional addView then
    // places it in parent.
    View root = inflater.inflate(R.layout.tabbar_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TabbarMainBinding bind(@NonNull View rootView) {
    int id;
    // A missing view breaks out of this block, leaving its id in id for the message below.
    missingId: {
      id = R.id.audioBookMiniPlayer;
      AudioBookMiniPlayer audioBookMiniPlayer = ViewBindings.findChildViewById(rootView, id);
      if (audioBookMiniPlayer == null) {
        break missingId;
      }

      id = R.id.bottomNavigationView;
      BottomNavigationView bottomNavigationView = ViewBindings.findChildViewById(rootView, id);
      if (bottomNavigationView == null) {
        break missingId;
      }

      id = R.id.navHostFragment;
      // This is assigned to View, so unlike the other lookups it cannot fail a cast; only a
      // missing id stops it.
      View navHostFragment = ViewBindings.findChildViewById(rootView, id);
      if (navHostFragment == null) {
        break missingId;
      }

      // rootLayout is the root itself, taken by a cast instead of a lookup because
      // findChildViewById never matches the root. This cast runs before spyView is checked.
      LinearLayout rootLayout = (LinearLayout) rootView;

      id = R.id.spyView;
      SpyView spyView = ViewBindings.findChildViewById(rootView, id);
      if (spyView == null) {
        break missingId;
      }

      // rootView is passed twice, once as the root and once as rootLayout, so getRoot() and
      // rootLayout are the same object.
      return new TabbarMainBinding((LinearLayout) rootView, audioBookMiniPlayer,
          bottomNavigationView, navHostFragment, rootLayout, spyView);
    }
    // Only a failed lookup reaches here; the id is named through the root's Resources.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
