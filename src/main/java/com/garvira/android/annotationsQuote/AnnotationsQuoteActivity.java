/*
 * Shows one annotation, passed in as the "annotation" intent extra, through a fragment embedded in
 * the layout. The activity also offers a menu action that opens the add-annotation screen for the
 * same sentence and book. onCreate must read the extra and inflate the layout before it looks up
 * the fragment by id and hands the annotation to it.
 */
package com.garvira.android.annotationsQuote;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.garvira.android.R;
import com.garvira.android.models.Annotation;
import com.garvira.android.shared.BaseActivity;
import com.garvira.android.utils.IntentFactory;

public class AnnotationsQuoteActivity extends BaseActivity {

	private AnnotationsQuoteFragment quoteFragment;
	private Annotation annotation;
    /**
     * Request code 10 marks the add-annotation launch in startActivityForResult.
     */
    private static int addAnnotationRequestCode = 10;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		annotation = (Annotation) getIntent().getSerializableExtra("annotation");
		setContentView(R.layout.activity_annotations_quote);
		// The fragment exists only after setContentView has inflated the layout that declares it,
		// so this lookup must follow the line above.
		quoteFragment = (AnnotationsQuoteFragment) getFragmentManager().findFragmentById(R.id.fragment_annotations_quote);
		quoteFragment.setAnnotation(annotation);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.quote_annotations_activity_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.action_add_annotation:
                // Passes the shown annotation's sentence and book, with both flags false, and tags
                // the launch with addAnnotationRequestCode.
                startActivityForResult(IntentFactory.createAddAnnotationIntent(this, annotation.sentence, annotation.book, false, false), addAnnotationRequestCode);
                return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
