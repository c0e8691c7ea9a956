/*
 * Shows the comments on one annotation passed in the intent. onCreate gives the annotation to the
 * layout's comments fragment at once, then requests the comment list by annotation id. When a
 * fresh result arrives, it stores the list on the annotation and gives the annotation to the
 * fragment again. The add-comment menu action is handed to the fragment's adapter.
 */
package com.garvira.android.annotationsComments;

import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.inputmethod.InputMethodManager;

import com.garvira.android.R;
import com.garvira.android.models.Annotation;
import com.garvira.android.models.Comment;
import com.garvira.android.shared.BaseActivity;

import java.util.ArrayList;

public class AnnotationsCommentsActivity extends BaseActivity {
    AnnotationsCommentsFragment commentsFragment;
    Annotation annotation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        annotation = (Annotation)getIntent().getSerializableExtra("annotation");
        this.setContentView(R.layout.activity_annotations_comments);

        commentsFragment = (AnnotationsCommentsFragment)this.getFragmentManager().findFragmentById(R.id.fragment_annotations_comments);
        // This first call shows the annotation as received, before its comments have been fetched.
        commentsFragment.setAnnotation(annotation);

        new Comment.Get(annotation.id) {

            @Override
            public void onSuccess(Object response, boolean fetchingFromCacheFirst) {
                onCommentsLoaded((ArrayList<Comment>) response, fetchingFromCacheFirst);
            }

            // Results flagged as coming from the cache first are ignored, so only the later fresh
            // list replaces annotation.comments. runOnUiThread keeps the view updates on the main
            // thread, whichever thread delivers the callback.
            public void onCommentsLoaded(final ArrayList<Comment> comments, boolean fetchingFromCacheFirst) {
                if(!fetchingFromCacheFirst) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            annotation.comments = comments;
                            commentsFragment.setAnnotation(annotation);

                            // The keyboard is hidden only when some view has focus, because the
                            // window token is taken from the focused view.
                            if (AnnotationsCommentsActivity.this.getCurrentFocus() != null) {
                                InputMethodManager imm = (InputMethodManager)getSystemService(
                                        Context.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(AnnotationsCommentsActivity.this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                            }
                        }
                    });
                }
            }
        };
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.add_comment_activity_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case R.id.action_add_comment:
                // getAdapter is null until the fragment has both its annotation and its list view.
                commentsFragment.getAdapter().addComment();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
