/*
 * Shows one user's profile as the header row of an annotations list. The header holds the avatars,
 * names, counters, book strip and follow button, and the user's annotations are paged in below it.
 * The user field is the shared state: setUser and refreshUser replace it, and bindUser fills every
 * view from it on the UI thread. Ownership choices compare that user with Application.currentUser.
 * bindUser does nothing until onCreateView has inflated the root view and a context and activity
 * are present, so binding before view creation only stores the user until onResume refreshes it.
 */
package com.garvira.android.profile;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.garvira.android.Application;
import com.garvira.android.R;
import com.garvira.android.annotationsFeed.AnnotationsListFragment;
import com.garvira.android.annotationsFeed.AnnotationsSource;
import com.garvira.android.annotationsFeed.OnLoadMoreListener;
import com.garvira.android.annotationsFeed.OnScrollListener;
import com.garvira.android.models.Annotation;
import com.garvira.android.models.User;
import com.garvira.android.shared.stat.StatsView;
import com.garvira.android.ui.BorderedButton;
import com.garvira.android.ui.ButtonType;
import com.garvira.android.ui.ProximaNovaRegularTextView;
import com.garvira.android.utils.ImageLoader;
import com.garvira.android.utils.ImageUtils;
import com.garvira.android.utils.IntentFactory;

import org.json.JSONObject;

import java.util.ArrayList;

public class ProfileFragment extends Fragment {
    /**
     * Set by the host activity, or in onResume when no user was given. bindUser uses it for
     * strings and image loading and does nothing while it is null.
     */
    public Context context;
    private View rootView;

    private RelativeLayout headerLayout;
    /**
     * Package-visible. It holds the profile being shown and is replaced by setUser and by
     * refreshUser's fetched copy.
     */
    User user;

    private ImageView smallAvatar;
    private ProximaNovaRegularTextView usernameView;
    private ProximaNovaRegularTextView realNameView;
    private LinearLayout statsLayout;
    private StatsView booksStat;
    private StatsView notesStat;
    private StatsView followersStat;
    private StatsView friendsStat;
    /**
     * Child fragment that is handed the user whenever the user's library list is non-null.
     */
    private ProfileHeaderBookListFragment bookListFragment;

    /**
     * The big avatar and its mask are both moved by the scroll listener to create the parallax
     * effect.
     */
    ImageView bigAvatar;
    RelativeLayout bigAvatarMask;
    private RelativeLayout followLayout;
    private BorderedButton followButton;

    AnnotationsListFragment annotationsListFragment;
    private ProgressBar progressIndicator;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    @TargetApi(17)
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_profile, container, false);

        FragmentManager fragmentManager = getChildFragmentManager();

        headerLayout = (RelativeLayout) rootView.findViewById(R.id.profileHeaderLayout);
        // Kept hidden until bindUser has a user to show.
        headerLayout.setVisibility(View.GONE);

        smallAvatar = (ImageView) rootView.findViewById(R.id.profileSmallAvatar);
        usernameView = (ProximaNovaRegularTextView) rootView.findViewById(R.id.profileUsername);
        realNameView = (ProximaNovaRegularTextView) rootView.findViewById(R.id.profileUsernameReal);
        bigAvatar = (ImageView) rootView.findViewById(R.id.profileBigAvatar);
        bigAvatarMask = (RelativeLayout) rootView.findViewById(R.id.profileBigAvatarBlackMask);
        statsLayout = (LinearLayout) rootView.findViewById(R.id.profileStatsLayout);

        booksStat = (StatsView) rootView.findViewById(R.id.profileHeaderBooksStat);
        notesStat = (StatsView) rootView.findViewById(R.id.profileHeaderNotesStat);
        followersStat = (StatsView) rootView.findViewById(R.id.profileHeaderFollowersStats);
        friendsStat = (StatsView) rootView.findViewById(R.id.profileHeaderFriendsStats);


        // Both child fragments come from the inflated layout, so they are looked up through the
        // child fragment manager and not the activity's manager.
        bookListFragment = (ProfileHeaderBookListFragment) fragmentManager.findFragmentById(R.id.profileHeaderGridBooks);

        annotationsListFragment = (AnnotationsListFragment) fragmentManager.findFragmentById(R.id.fragment_annotations_list);
        followLayout = (RelativeLayout) rootView.findViewById(R.id.profileDetailFollowLayout);
        followButton = (BorderedButton) rootView.findViewById(R.id.profileDetailFollowButton);

        progressIndicator = (ProgressBar) rootView.findViewById(R.id.progressIndicator);

        // Without the annotations list, no paging, header move or parallax is wired up. The header
        // then stays in the root layout, hidden until bound.
        if (annotationsListFragment != null) {
            annotationsListFragment.setOnLoadMoreListener(new OnLoadMoreListener() {
                @Override
                public void onLoadMore(int page) {
                    loadAnnotations(page);
                }
            });


            // The header is taken out of the root layout and added to the list as a non-selectable
            // header view, so it scrolls with the annotations. The count check skips this when the
            // list already has a header. The layout params are replaced with AbsListView ones
            // because a list row needs them.
            if(annotationsListFragment.getListView().getHeaderViewsCount() == 0) {
                headerLayout.setVisibility(View.GONE);
                ((RelativeLayout) rootView).removeView(headerLayout);
                headerLayout.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
                annotationsListFragment.getListView().addHeaderView(headerLayout, null, false);
                headerLayout.setVisibility(View.VISIBLE);
            }

            annotationsListFragment.setOnScrollListener(new OnScrollListener() {
                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    // The top edge of the first visible child is 0 at rest and goes negative as
                    // the list scrolls up. The avatar and mask are shifted by -top × 0.4, so a top
                    // of -100 gives a translation of 40.
                    View c = view.getChildAt(0);
                    int scrollY = (c == null) ? 0 : c.getTop();

                    bigAvatar.setTranslationY(-scrollY * 0.4f);
                    bigAvatarMask.setTranslationY(-scrollY * 0.4f);
                }
            });
        }


        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The user was set beforehand, for example by the activity, so it is re-fetched and the
        // first annotations page is reloaded each time the fragment resumes.
        if(this != null && user != null) {
            refreshUser();
            loadAnnotations(0);
        }

        // With neither a user nor a context, the fragment was not set up by a host. It falls back
        // to the signed-in user and takes the activity as its context.
        if(user == null && context == null) {
            context = getActivity();
            setUser(Application.currentUser);

            refreshUser();
            loadAnnotations(0);
        }
    }

    /**
     * The user is stored even when no activity is attached; binding then waits for a later bind
     * call, such as the one from onResume.
     */
    public void setUser(User user) {
        this.user = user;
        if(getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    bindUser();
                }
            });
        }
    }

    final void bindUser() {
        if(context == null || rootView == null || getActivity() == null || user == null) {
            return;
        }

        // Binding replaces the loading state, so the spinner is hidden and the header shown.
        progressIndicator.setVisibility(View.GONE);

        headerLayout.setVisibility(View.VISIBLE);

        // The small avatar is always handed to the loader. The big avatar is loaded only when a
        // URL exists, but it is made visible either way.
        ImageLoader.with(context)
                .load(user.avatarLarge)
                .crop()
                .into(smallAvatar);

        if (user.avatarLarge != null) {
            ImageUtils.loadImage(getActivity(), bigAvatar, user.avatarLarge);
        }

        bigAvatar.setVisibility(View.VISIBLE);
        bigAvatarMask.setVisibility(View.VISIBLE);

        if(user.name != null) {
            usernameView.setText(user.name);
        }

        if(user.username != null) {
            realNameView.setText("@" + user.username);
        }
        
        // A null list counts as 0.
        int libraryCount = user.library != null ? user.library.size() : 0;
        int followersCount = user.followers != null ? user.followers.size() : 0;
        int friendsCount = user.friends != null ? user.friends.size() : 0;

        // Each label is singular for 0 or 1 and plural above 1: a library of 1 shows the book
        // label and 3 shows the books label. The notes label is a fixed English string.
        booksStat.setStats(libraryCount > 1 ? context.getString(R.string.books) : context.getString(R.string.book), libraryCount + "");
        notesStat.setStats(user.annotationsCount > 1 ? "Notes" : "Note", user.annotationsCount + "");
        followersStat.setStats(followersCount > 1 ? context.getString(R.string.followers) : context.getString(R.string.follower), followersCount + "");
        friendsStat.setStats(friendsCount > 1 ? context.getString(R.string.following) : context.getString(R.string.following), friendsCount + "");

        // Listeners are reassigned on every bind and read the user field when clicked. On your own
        // profile the books counter opens your library; on someone else's it opens a list of their
        // library's books.
        booksStat.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (user.id.equals(Application.currentUser.id)) {
                    getActivity().startActivity(IntentFactory.libraryIntent(getActivity()));
                } else {
                    getActivity().startActivity(IntentFactory.booksIntent(getActivity(), user.libraryItemsToBooks()));
                }
            }
        });

        notesStat.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The list position counts the header view added in onCreateView.
                annotationsListFragment.getListView().smoothScrollToPosition(2);
            }
        });

        followersStat.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (user.id.equals(Application.currentUser.id)) {
                    // The second argument selects the list: 0 is used for followers here and 1 for
                    // following below. Your own profile opens your lists; another user's opens
                    // theirs.
                    getActivity().startActivity(IntentFactory.followListIntent(getActivity(), 0));
                } else {
                    getActivity().startActivity(IntentFactory.followListIntentForUser(getActivity(), 0, user));
                }
            }
        });

        friendsStat.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (user.id.equals(Application.currentUser.id)) {
                    getActivity().startActivity(IntentFactory.followListIntent(getActivity(),1));
                } else {
                    getActivity().startActivity(IntentFactory.followListIntentForUser(getActivity(),1, user));
                }
            }
        });

        if(user.library != null) {
            bookListFragment.setUser(user);
        }

        // Follow controls appear only on another user's profile. The followed state is found by
        // checking whether the current user's friends list contains this user.
        if(!user.id.equals(Application.currentUser.id)) {
            followLayout.setVisibility(View.VISIBLE);
            boolean isFollowed = Application.currentUser.friends.contains(user);

            if(isFollowed) {
                followButton.setText("Following");
                followButton.setType(ButtonType.GREEN);
            } else {
                followButton.setText("Follow");
                followButton.setType(ButtonType.WHITE);
            }


            followButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The flag is true when the user is not yet followed, so each tap asks for the
                    // opposite of the current state. On success the whole header is bound again.
                    new User.PostFollowOnUser(user, !Application.currentUser.friends.contains(user)) {
                        @Override
                        public void onSuccess(Object result, boolean fromCache) {
                            JSONObject user = (JSONObject) result;
                            onFollowed(user, fromCache);
                        }

                        public void onFollowed(JSONObject user, boolean fromCache) {
                            bindUser();
                        }
                    };
                }
            });
        }

        // Each call raises the view to the top of its parent's drawing order, so these draw above
        // earlier siblings, such as the avatar layers when they share a parent.
        smallAvatar.bringToFront();
        followLayout.bringToFront();
        usernameView.bringToFront();
        realNameView.bringToFront();
        statsLayout.bringToFront();
    }

    /**
     * The fetched user replaces the field before binding, so the click listeners and later binds
     * use the fresh copy.
     */
    public void refreshUser() {
        if(user == null) {
            return;
        }

        new User.Fetch(user.id) {
            @Override
            public void onSuccess(Object result, boolean fromCache) {
                User fetchedUser = (User) result;
                onUserFetched(fetchedUser, fromCache);
            }

            public void onUserFetched(User fetchedUser, boolean fromCache) {
                user = fetchedUser;
                if(getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            bindUser();
                        }
                    });
                }
            }
        };
    }

    private void loadAnnotations(final int page) {
        if(user == null) {
            return;
        }

        // Pages hold 40 items and the offset is page × 40, so page 2 starts at item 80.
        new User.FetchAnnotations(user.id, 40, page * 40) {
            @Override
            public void onSuccess(Object result, boolean fromCache) {
                ArrayList<Annotation> fetchedAnnotations = (ArrayList<Annotation>) result;
                onAnnotationsFetched(fetchedAnnotations, fromCache);
            }

            public void onAnnotationsFetched(final ArrayList<Annotation> annotations, final boolean fromCache) {
                if(getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Page 0 replaces the whole list. Later pages are appended only when
                            // the result did not come from the cache; cached results for later
                            // pages are dropped.
                            if(page == 0) {
                                annotationsListFragment.setAnnotations(annotations, AnnotationsSource.PROFILE);
                            } else if(page != 0 && !fromCache) {
                                annotationsListFragment.addAnnotations(annotations);
                            }
                        }
                    });
                }
            }
        };
    }

}
