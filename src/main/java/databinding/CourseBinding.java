// Written as the view binding generator makes it from res/layout/course.xml.
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import com.facebook.shimmer.ShimmerFrameLayout;
import com.garvira.android.R;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;
import de.hdodenhof.circleimageview.CircleImageView;

/**
 * Typed references to sixteen views of the course layout, including an AppBarLayout, a Toolbar, a
 * TabLayout, three ShimmerFrameLayouts and a join Button.
 */
public final class CourseBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final AppBarLayout appBarLayout;

  @NonNull
  public final ImageButton changeCover;

  @NonNull
  public final ImageButton changePhoto;

  @NonNull
  public final ImageView courseCover;

  @NonNull
  public final ShimmerFrameLayout courseCoverShimmer;

  @NonNull
  public final TextView courseHasBeenArchivedAlert;

  @NonNull
  public final CircleImageView courseImage;

  @NonNull
  public final ShimmerFrameLayout courseImageShimmer;

  @NonNull
  public final TextView courseName;

  @NonNull
  public final ShimmerFrameLayout courseNameShimmer;

  @NonNull
  public final TextView courseSchool;

  @NonNull
  public final TextView courseTeachers;

  @NonNull
  public final FrameLayout courseViewPager;

  @NonNull
  public final Button joinCourseButton;

  @NonNull
  public final TabLayout tabLayout;

  @NonNull
  public final Toolbar toolbar;

  /**
   * Only stores the references and checks nothing. Because it is private, the only way in is bind,
   * which has already rejected nulls.
   */
  private CourseBinding(@NonNull LinearLayout rootView,
      @NonNull AppBarLayout appBarLayout,
      @NonNull ImageButton changeCover,
      @NonNull ImageButton changePhoto,
      @NonNull ImageView courseCover,
      @NonNull ShimmerFrameLayout courseCoverShimmer,
      @NonNull TextView courseHasBeenArchivedAlert,
      @NonNull CircleImageView courseImage,
      @NonNull ShimmerFrameLayout courseImageShimmer,
      @NonNull TextView courseName,
      @NonNull ShimmerFrameLayout courseNameShimmer,
      @NonNull TextView courseSchool,
      @NonNull TextView courseTeachers,
      @NonNull FrameLayout courseViewPager,
      @NonNull Button joinCourseButton,
      @NonNull TabLayout tabLayout,
      @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.appBarLayout = appBarLayout;
    this.changeCover = changeCover;
    this.changePhoto = changePhoto;
    this.courseCover = courseCover;
    this.courseCoverShimmer = courseCoverShimmer;
    this.courseHasBeenArchivedAlert = courseHasBeenArchivedAlert;
    this.courseImage = courseImage;
    this.courseImageShimmer = courseImageShimmer;
    this.courseName = courseName;
    this.courseNameShimmer = courseNameShimmer;
    this.courseSchool = courseSchool;
    this.courseTeachers = courseTeachers;
    this.courseViewPager = courseViewPager;
    this.joinCourseButton = joinCourseButton;
    this.tabLayout = tabLayout;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CourseBinding inflate(@NonNull LayoutInflater inflater) {
    // This is parentless inflation: the root's layout_ attributes have no parent to resolve
    // against and are dropped.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CourseBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attachToRoot false keeps the returned view as the course root while
    // still letting the parent generate its layout params. addView then attaches it when asked.
    View root = inflater.inflate(R.layout.course, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CourseBinding bind(@NonNull View rootView) {
    int id;
    // id is reassigned before every lookup, so on break it holds the id that was not found.
    missingId: {
      // Lookups run in this fixed order and stop at the first absent view. If two views are
      // missing, only the earlier one in this sequence appears in the exception.
      id = R.id.appBarLayout;
      AppBarLayout appBarLayout = ViewBindings.findChildViewById(rootView, id);
      if (appBarLayout == null) {
        break missingId;
      }

      id = R.id.changeCover;
      ImageButton changeCover = ViewBindings.findChildViewById(rootView, id);
      if (changeCover == null) {
        break missingId;
      }

      id = R.id.changePhoto;
      ImageButton changePhoto = ViewBindings.findChildViewById(rootView, id);
      if (changePhoto == null) {
        break missingId;
      }

      id = R.id.courseCover;
      ImageView courseCover = ViewBindings.findChildViewById(rootView, id);
      if (courseCover == null) {
        break missingId;
      }

      id = R.id.courseCoverShimmer;
      // Each of the three ShimmerFrameLayouts has its own id and check, so losing any one of them
      // fails the whole bind.
      ShimmerFrameLayout courseCoverShimmer = ViewBindings.findChildViewById(rootView, id);
      if (courseCoverShimmer == null) {
        break missingId;
      }

      id = R.id.courseHasBeenArchivedAlert;
      TextView courseHasBeenArchivedAlert = ViewBindings.findChildViewById(rootView, id);
      if (courseHasBeenArchivedAlert == null) {
        break missingId;
      }

      id = R.id.courseImage;
      // findChildViewById is generic, so the target type comes from this assignment. A view with
      // this id that is not a CircleImageView throws ClassCastException here rather than returning
      // null.
      CircleImageView courseImage = ViewBindings.findChildViewById(rootView, id);
      if (courseImage == null) {
        break missingId;
      }

      id = R.id.courseImageShimmer;
      ShimmerFrameLayout courseImageShimmer = ViewBindings.findChildViewById(rootView, id);
      if (courseImageShimmer == null) {
        break missingId;
      }

      id = R.id.courseName;
      TextView courseName = ViewBindings.findChildViewById(rootView, id);
      if (courseName == null) {
        break missingId;
      }

      id = R.id.courseNameShimmer;
      ShimmerFrameLayout courseNameShimmer = ViewBindings.findChildViewById(rootView, id);
      if (courseNameShimmer == null) {
        break missingId;
      }

      id = R.id.courseSchool;
      TextView courseSchool = ViewBindings.findChildViewById(rootView, id);
      if (courseSchool == null) {
        break missingId;
      }

      id = R.id.courseTeachers;
      TextView courseTeachers = ViewBindings.findChildViewById(rootView, id);
      if (courseTeachers == null) {
        break missingId;
      }

      // The snake_case id course_view_pager is bound to the camel-case field courseViewPager,
      // which is typed as a FrameLayout.
      id = R.id.course_view_pager;
      FrameLayout courseViewPager = ViewBindings.findChildViewById(rootView, id);
      if (courseViewPager == null) {
        break missingId;
      }

      id = R.id.joinCourseButton;
      Button joinCourseButton = ViewBindings.findChildViewById(rootView, id);
      if (joinCourseButton == null) {
        break missingId;
      }

      id = R.id.tabLayout;
      TabLayout tabLayout = ViewBindings.findChildViewById(rootView, id);
      if (tabLayout == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // Arguments must stay in the constructor's parameter order. Neighbours such as the TextViews
      // courseName, courseSchool and courseTeachers share a type, so a swap would still compile
      // but bind the wrong views. The root must also cast to LinearLayout.
      return new CourseBinding((LinearLayout) rootView, appBarLayout, changeCover, changePhoto, courseCover, courseCoverShimmer, courseHasBeenArchivedAlert, courseImage, courseImageShimmer, courseName, courseNameShimmer, courseSchool, courseTeachers, courseViewPager, joinCourseButton, tabLayout, toolbar);
    }
    // This is reached only through break; the id left from the failed lookup is turned into its
    // resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    // NullPointerException is thrown even though nothing was dereferenced, so callers see a
    // missing view as this exception type.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
