/*
 * Lists the current user's followers or followed users under a two-tab header and lets the user
 * search for people. Each tab choice goes through updateAdapter. It builds a new FriendsAdapter
 * from a filtered list when one has been set, or else from Application.currentUser, and shows the
 * empty layout when there are no rows. Text changes and submits start searches, and their results
 * replace the adapter's users on the UI thread. Gaining search focus shows the stored suggested
 * friends, and losing it returns to the tab list. onCreateView must run before the setters,
 * updateAdapter or setLoading, since they use the views it finds.
 */
package com.garvira.android.friends;

import android.os.Bundle;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.garvira.android.Application;
import com.garvira.android.R;
import com.garvira.android.models.User;
import com.garvira.android.models.UserSearch;
import com.garvira.android.shared.BaseFragment;
import com.garvira.android.ui.BorderedButton;
import com.garvira.android.ui.ButtonType;
import com.garvira.android.ui.FilterTabs;
import com.garvira.android.ui.TabSelectListener;
import com.garvira.android.utils.DisplayUtils;
import com.garvira.android.utils.IntentFactory;

import java.util.ArrayList;

public class FriendsFragment extends BaseFragment {

    // Data structures
    private ArrayList<User> filteredFollowers;

    /**
     * When non-null, these replace the current user's followers (tab 0) and followed users (tab 1)
     * in updateAdapter; they are set from outside through setFilteredFollowers and
     * setFilteredFriends.
     */
    private ArrayList<User> filteredFriends;
    /**
     * Filled only by the suggested-friends callback and shown when the search field gains focus;
     * it stays null until that callback stores a list.
     */
    ArrayList<User> suggestedFriends;

    // Adapters
    FriendsAdapter adapter;

    // UI elements
    private View rootView;
    private ListView listView;
    private ProgressBar progressBar;
    FilterTabs filterTabs;
    SearchView searchView;
    LinearLayout emptyLayout;
    private BorderedButton suggestedFriendsButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_friends, container, false);

        emptyLayout = (LinearLayout) rootView.findViewById(R.id.emptyScreenLayout);
        suggestedFriendsButton = (BorderedButton) rootView.findViewById(R.id.suggestedFriendsButton);
        listView = (ListView) rootView.findViewById(R.id.friendsListView);
        searchView = (SearchView) rootView.findViewById(R.id.friendsSearchBar);
        progressBar = (ProgressBar) rootView.findViewById(R.id.friendsLoading);
        suggestedFriendsButton.setType(ButtonType.GREEN);

        ArrayList<String> tabsNames = new ArrayList<>();
        // Tab titles carry the size of the current user's lists, e.g. 12 followers gives the
        // followers label plus " (12)"; setFilteredFollowers and setFilteredFriends rewrite them
        // for a filtered user.
        tabsNames.add(getActivity().getString(R.string.filter_followers) + " (" + Application.currentUser.followers.size() + ")");
        tabsNames.add(getActivity().getString(R.string.filter_following) + " (" + Application.currentUser.friends.size() + ")");
        filterTabs = new FilterTabs(tabsNames, 0, getActivity());
        // The header is 40dp tall, converted to pixels for this screen; a view added as a ListView
        // header needs AbsListView.LayoutParams.
        filterTabs.getView().setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, DisplayUtils.dpToPx(40.0F, getActivity())));
        listView.addHeaderView(filterTabs.getView());
        listView.setAdapter(adapter);

        // Every tab change rebuilds the adapter from the list that tab shows.
        filterTabs.onTabSelectedListener = new TabSelectListener() {
            @Override
            public void onTabSelected(int tab) {
                updateAdapter();
            }
        };

        // Builds the first real adapter for the initially selected tab and sets it on the list.
        updateAdapter();

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tabs header occupies the first row
                User user = adapter.getUser(position-1);

                getActivity().startActivity(IntentFactory.profileIntent(getActivity(), user));
            }
        });

        // The callback only stores the list it receives and redraws nothing, so the suggestions
        // appear the next time the search field gains focus.
        new User.FetchSuggestedFriends() {
            @Override
            public void onSuccess(Object object, boolean isFromCache) {
                ArrayList<User> suggestedFriends = (ArrayList<User>) object;
                setSuggestedFriends(suggestedFriends, isFromCache);
            }

            public void setSuggestedFriends(ArrayList<User> suggestedFriends, boolean isFromCache) {
                FriendsFragment.this.suggestedFriends = suggestedFriends;
            }
        };


        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                // The progress bar stays visible until the results callback hides it.
                setLoading(true);

                new User.AlgoliaSearch(s, "100") {
                    @Override
                    public void onSuccess(Object object, boolean isFromCache) {
                        UserSearch userSearch = (UserSearch) object;
                        displayPlaceholderResults(userSearch, isFromCache);
                    }

                    public void displayPlaceholderResults(final UserSearch userSearch, boolean isFromCache) {
                        final android.app.Activity activity = FriendsFragment.this.getActivity();
                        // Results can arrive after the fragment has left its activity; in that
                        // case there is nothing to draw into, so the results are dropped.
                        if (activity == null) {
                            return;
                        }
                        // The header and list are changed on the UI thread, whatever thread
                        // onSuccess is called on.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                setLoading(false);

                                FriendsFragment.this.filterTabs.setHeaderTitle(activity.getString(R.string.friends_search_placeholder));
                                FriendsFragment.this.adapter.setUsers(userSearch.hits);
                            }
                        });
                    }
                };

                // Returning false leaves the search view's own submit handling in place.
                return false;
            }

            @Override
            public boolean onQueryTextChange(final String s) {
                // Starts a search on every text change, passing "30" where a submit passes "100".
                new User.AlgoliaSearch(s, "30") {
                    @Override
                    public void onSuccess(Object object, boolean isFromCache) {
                        UserSearch userSearch = (UserSearch) object;
                        displaySearchResults(userSearch, isFromCache);
                    }

                    public void displaySearchResults(final UserSearch userSearch, boolean isFromCache) {
                        final android.app.Activity activity = FriendsFragment.this.getActivity();
                        if (activity == null) {
                            return;
                        }
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Results for text that is no longer in the field are dropped, so
                                // a slow reply to an earlier keystroke cannot overwrite the list
                                // for later text; e.g. typing "an" then "ann" ignores the "an"
                                // results if they arrive last.
                                if (!s.equals(FriendsFragment.this.searchView.getQuery().toString())) {
                                    return;
                                }
                                setLoading(false);

                                FriendsFragment.this.filterTabs.setHeaderTitle(activity.getString(R.string.friends_search_result));
                                FriendsFragment.this.adapter.setUsers(userSearch.hits);
                            }
                        });
                    }
                };

                return false;
            }
        });

        searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Gaining focus swaps the tab list for the stored suggestions and hides the empty
                // layout; losing it shows the tab header again, clears its title and rebuilds the
                // selected tab's list.
                if (hasFocus) {
                    filterTabs.setHeaderTitle(getActivity().getString(R.string.suggested_friends));
                    adapter.setUsers(suggestedFriends);
                    emptyLayout.setVisibility(View.GONE);
                }
                else {
                    filterTabs.getView().setVisibility(View.VISIBLE);
                    filterTabs.setHeaderTitle(null);
                    updateAdapter();
                }
            }
        });

        searchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Makes the field focusable, expands it and gives it focus, after which the focus
                // listener above takes over.
                searchView.setFocusable(true);
                searchView.setIconified(false);
                searchView.requestFocusFromTouch();
                emptyLayout.setVisibility(View.GONE);
            }
        });

        // The search field starts collapsed to its icon.
        searchView.setIconified(true);

        return rootView;
    }

    /**
     * Shows another user's followers on tab 0 and puts that list's size in the tab title;
     * followers must not be null, since its size is read.
     */
    public void setFilteredFollowers(ArrayList<User> followers) {
        filteredFollowers = followers;
        updateAdapter();

        filterTabs.setTabTitle(getActivity().getString(R.string.filter_followers)
                + " (" + followers.size() + ")", 0);
    }

    /**
     * Same as setFilteredFollowers, but for the followed users on tab 1.
     */
    public void setFilteredFriends(ArrayList<User> filteredFriends) {
        this.filteredFriends = filteredFriends;
        updateAdapter();

        filterTabs.setTabTitle(getActivity().getString(R.string.filter_following)
                + " (" + filteredFriends.size() + ")", 1);
    }

    @Override
    public void refresh() {
        super.refresh();
        // Rebuilds the list after the base class refresh.
        updateAdapter();
    }

    public FilterTabs getFilterTabs() {
        return filterTabs;
    }

    /**
     * Picks the list for the selected tab, preferring a filtered list when one is set, then wraps
     * it in a new adapter and puts it on the list view. If the selected tab is neither 0 nor 1,
     * the previous adapter is set again.
     */
    public void updateAdapter() {
        if (this.filterTabs.getSelectedTab() == 0) {
            if (filteredFollowers != null) {
                adapter = new FriendsAdapter(getActivity(), filteredFollowers);
            } else {
                adapter = new FriendsAdapter(getActivity(), Application.currentUser.followers);
            }
        } else if (this.filterTabs.getSelectedTab() == 1) {
            if (filteredFriends != null) {
                adapter = new FriendsAdapter(getActivity(), filteredFriends);
            } else {
                adapter = new FriendsAdapter(getActivity(), Application.currentUser.friends);
            }
        }
        listView.setAdapter(adapter);

        // An empty list shows the empty layout, whose button opens the search field just as
        // clicking the field does.
        if (adapter.getCount() == 0 && emptyLayout != null) {
            emptyLayout.setVisibility(View.VISIBLE);

            suggestedFriendsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    searchView.setFocusable(true);
                    searchView.setIconified(false);
                    searchView.requestFocusFromTouch();
                    emptyLayout.setVisibility(View.GONE);
                }
            });
        } else {
            emptyLayout.setVisibility(View.GONE);
        }
    }

    public void setLoading(boolean isLoading) {
        // Hidden uses GONE, so the progress bar takes no space while nothing is loading.
        progressBar.setVisibility(isLoading ? View.VISIBLE : View.GONE);
    }


}
