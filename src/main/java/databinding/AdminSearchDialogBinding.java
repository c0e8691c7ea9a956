// Written as the view binding generator makes it from res/layout/admin_search_dialog.xml.
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import com.garvira.android.R;

/**
 * Typed references to the three views of admin_search_dialog. Instances come only from bind, which
 * fails unless every view is present.
 */
public final class AdminSearchDialogBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton closeButton;

  @NonNull
  public final RecyclerView resultsRecyclerView;

  @NonNull
  public final EditText searchField;

  private AdminSearchDialogBinding(@NonNull LinearLayout rootView,
      @NonNull ImageButton closeButton, @NonNull RecyclerView resultsRecyclerView,
      @NonNull EditText searchField) {
    this.rootView = rootView;
    this.closeButton = closeButton;
    this.resultsRecyclerView = resultsRecyclerView;
    this.searchField = searchField;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AdminSearchDialogBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflater has nothing to build the root's layout params from, so its
    // layout_ attributes are ignored and the root stays detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AdminSearchDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so that inflate returns the layout's own root rather than the parent,
    // which bind needs. The parent still shapes the layout params, and attaching is done by hand
    // below.
    View root = inflater.inflate(R.layout.admin_search_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AdminSearchDialogBinding bind(@NonNull View rootView) {
    int id;
    // A failed lookup breaks out of this block with id still set to the missing view, and the
    // exception below names it. Only the first missing view is reported.
    missingId: {
      id = R.id.closeButton;
      ImageButton closeButton = ViewBindings.findChildViewById(rootView, id);
      if (closeButton == null) {
        break missingId;
      }

      id = R.id.resultsRecyclerView;
      RecyclerView resultsRecyclerView = ViewBindings.findChildViewById(rootView, id);
      if (resultsRecyclerView == null) {
        break missingId;
      }

      id = R.id.searchField;
      EditText searchField = ViewBindings.findChildViewById(rootView, id);
      if (searchField == null) {
        break missingId;
      }

      // The cast assumes the layout root is a LinearLayout; any other root type throws
      // ClassCastException here.
      return new AdminSearchDialogBinding((LinearLayout) rootView, closeButton,
          resultsRecyclerView, searchField);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
