/*
 * Holds the list view for one annotation's comments and rebuilds its adapter each time the
 * annotation is set. The adapter can be built only once the annotation, the list view and the host
 * activity all exist. Both setAnnotation and onCreateView try to build it, so whichever runs last
 * succeeds.
 */
package com.garvira.android.annotationsComments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.garvira.android.R;
import com.garvira.android.models.Annotation;

public class AnnotationsCommentsFragment extends Fragment {
    private AnnotationsCommentsAdapter adapter;
    private ListView commentsListView;
    private Annotation annotation;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_annotations_comments,
                container, false);
        commentsListView = (ListView)view.findViewById(R.id.annotationsCommentsListView);
        updateAdapter();
        return view;
    }

    public void setAnnotation(Annotation annotation) {
        this.annotation = annotation;
        updateAdapter();
    }

    public void updateAdapter() {
        // Each successful pass creates a new adapter that replaces the old one, so getAdapter
        // returns a different object after every setAnnotation. It stays null until the first pass
        // succeeds.
        if(annotation != null && commentsListView != null && this.getActivity() != null) {
            adapter = new AnnotationsCommentsAdapter(getActivity(), this.getActivity(), annotation, commentsListView);
            commentsListView.setAdapter(adapter);
            // Lets focusable views inside the rows take focus, instead of only whole rows being
            // focusable.
            commentsListView.setItemsCanFocus(true);
        }
    }

    public AnnotationsCommentsAdapter getAdapter() {
        return adapter;
    }
}
