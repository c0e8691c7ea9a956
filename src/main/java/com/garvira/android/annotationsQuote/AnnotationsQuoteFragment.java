/*
 * Lists the annotations that share the sentence of one given annotation. setAnnotation stores that
 * annotation and draws the list at once with whatever annotations are already held. It then starts
 * a fetch keyed by the sentence's document and sentence number. The fetch callback replaces the
 * held list on the UI thread and rebuilds the adapter. onResume repeats the fetch so the list is
 * loaded again each time the fragment resumes.
 */
package com.garvira.android.annotationsQuote;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.garvira.android.R;
import com.garvira.android.models.Annotation;
import com.garvira.android.models.Sentence;

import java.util.ArrayList;

public class AnnotationsQuoteFragment extends Fragment {

	private ListView listView;
	private Annotation annotation;
	/**
	 * Null until the first fetch delivers; it is handed to the adapter as it is, null included.
	 */
	ArrayList<Annotation> annotations;
	private AnnotationsAdapter adapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_annotations_quote, container, false);
		listView = (ListView) v.findViewById(R.id.annotationsQuoteListView);
		return v;
	}

	public void loadAnnotations() {
		// The sentence number is turned into a string by concatenation with "". No method is
		// called on the created object, so the fetch relies on what its constructor does.
		new Sentence.FetchAnnotations(annotation.sentence.document, annotation.sentence.sentence + "") {
            @Override
            public void onSuccess(Object result, boolean fromCache) {
                deliverAnnotations((ArrayList<Annotation>) result, fromCache);
            }

            public void deliverAnnotations(final ArrayList<Annotation> list, final boolean fromCache) {
                // The fragment may be detached by the time the result arrives; getActivity is then
                // null and the result is dropped.
                if(getActivity() != null){
                    // Runs the field update and the adapter rebuild on the UI thread, where the
                    // ListView may be touched.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            annotations = list;
                            updateList();
                        }
                    });
                }
            }
        };
	}

	public void setAnnotation(Annotation annotation) {
		this.annotation = annotation;
		updateList();
		loadAnnotations();
	}

	/**
	 * Each call builds a fresh adapter rather than updating the old one. Nothing is drawn until
	 * the annotation, the list view and the host activity are all present.
	 */
	public void updateList() {
		if (annotation != null && listView != null && getActivity() != null) {
			adapter = new AnnotationsAdapter(getActivity(), getActivity(), annotation, annotations, listView);
			listView.setAdapter(adapter);
			listView.setItemsCanFocus(true);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Dereferences annotation, so setAnnotation must have run before the fragment resumes.
		loadAnnotations();
	}
}
