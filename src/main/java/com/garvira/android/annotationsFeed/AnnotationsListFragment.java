/*
 * Shows a paged, filtered feed of annotations and asks for the next page as the user scrolls
 * toward the end. replaceAnnotations installs the first page and the filter and resets paging. The
 * scroll listener then calls the load-more listener once per page threshold, and appendAnnotations
 * adds the fetched rows and re-enables loading. Every scroll event is also passed to an optional
 * outside scroll listener.
 */
package com.garvira.android.annotationsFeed;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import com.garvira.android.R;
import com.garvira.android.models.Annotation;

import java.util.ArrayList;

public class AnnotationsListFragment extends Fragment {
    private AnnotationsAdapter adapter;
    private ListView listView;

    private ArrayList<Annotation> annotations;
    private AnnotationsFilter filter;

    //Scroll-related variables
    int pageSize = 30;
    int currentPage = 1;
    /**
     * Starts true, so no load-more fires before the first replaceAnnotations. It goes back to
     * false only when data is replaced or appended.
     */
    boolean loading = true;
    OnAnnotationsScrollListener scrollListener;

    OnLoadMoreListener loadMoreListener;
    public void setLoadMoreListener(OnLoadMoreListener listener) {
        loadMoreListener = listener;
    }

    public void setScrollListener(OnAnnotationsScrollListener listener) {
        scrollListener = listener;
    }

    /**
     * Resets paging to page 1, so the next trigger is again at pageSize rows. The list is stored
     * by reference, not copied.
     */
    public void replaceAnnotations(ArrayList<Annotation> newAnnotations, AnnotationsFilter filter) {
        annotations = newAnnotations;
        this.filter = filter;
        loading = false;
        currentPage = 1;
        reload(false);
    }

    /**
     * Needs an earlier replaceAnnotations, since it adds to that list in place; with no list yet,
     * addAll is called on null and throws.
     */
    public void appendAnnotations(ArrayList<Annotation> newAnnotations) {
        annotations.addAll(newAnnotations);
        loading = false;
        reload(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_annotations_list,
                container, false);
        listView = (ListView)view.findViewById(R.id.annotationsListView);
        listView.setVisibility(View.VISIBLE);

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // With pageSize 30 and currentPage 1, load-more fires once the visible rows
                // reach row 30. It calls onLoadMore(1), and currentPage becomes 2, so the next
                // trigger is at 60. The loading flag blocks repeats until new data arrives.
                if (!loading && (firstVisibleItem + visibleItemCount >= (pageSize * (currentPage))) && loadMoreListener != null) {
                    loading = true; // Disable this listener until we are done loading content
                    loadMoreListener.onLoadMore(currentPage);
                    currentPage++;
                }
                // The event is passed on for every scroll, whether or not a page load was
                // triggered.
                if (scrollListener != null) {
                    scrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
                }
            }
        });

        return view;
    }

    /**
     * Creates the adapter once, lazily, then pushes the current filter and list on every call. It
     * does nothing until the view exists and the fragment is attached. The fetchingFromCacheFirst
     * argument is not read.
     */
    private void reload(boolean fetchingFromCacheFirst) {
        if(listView != null && this.getActivity() != null) {
            if(adapter == null) {
                adapter = new AnnotationsAdapter(getActivity(), this.getActivity());
                listView.setAdapter(adapter);
            }
            adapter.setFilter(filter);
            adapter.setAnnotations(annotations);
        }
    }

    public ListView getListView() {
        return listView;
    }
}
