/*
 * Lets the user write a note on one sentence of a book and post it, with optional flags for
 * sharing to Facebook and Twitter. onCreate reads the book, the sentence and two theme flags from
 * the launching intent, styles the screen from those flags, wires the two share buttons as toggles
 * and opens the keyboard on the edit box. The post menu action calls postAnnotation, which sends
 * the note text with both toggle flags. On either success or error it hides the keyboard, closes
 * the screen and shows a toast.
 */
package com.garvira.android.addAnnotation;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.a.a.x;
import com.garvira.android.Application;
import com.garvira.android.R;
import com.garvira.android.models.Annotation;
import com.garvira.android.models.Book;
import com.garvira.android.models.Sentence;
import com.garvira.android.shared.BaseActivity;
import com.garvira.android.ui.ProximaNovaBoldTextView;
import com.garvira.android.ui.ProximaRegularEditText;
import com.garvira.android.utils.ImageUtils;

import org.json.JSONObject;

public class AddAnnotationActivity extends BaseActivity {
    private Book book;
    private Sentence sentence;
    private ImageView backgroundImageView;
    private TextView quoteView;
    private ProximaNovaBoldTextView hintView;
    ProximaRegularEditText editText;
    Button facebookButton;
    Button twitterButton;
    /**
     * Share toggles start false in onCreate, are flipped by the buttons' click listeners, and are
     * read when the note is posted.
     */
    boolean twitterSelected;
    boolean facebookSelected;
    /**
     * Both flags come from intent extras and default to false when absent. Together they pick one
     * of three looks: the book image background outside the reader, the night reader, or the day
     * reader.
     */
    boolean fromReader = false;
    boolean useNightTheme = false;
    ProgressDialog progressDialog;
    ScrollView scrollView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The book and sentence extras are needed: sentence.text is read a few lines below and
        // book fields are read when posting, so a missing extra leads to a NullPointerException.
        book = (Book)getIntent().getSerializableExtra("book");
        sentence = (Sentence)getIntent().getSerializableExtra("sentence");
        this.fromReader = getIntent().getBooleanExtra("fromReader", false);
        this.useNightTheme = getIntent().getBooleanExtra("useNightTheme", false);
        this.setContentView(R.layout.activity_add_annotation);

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.dialog_posting_annotation));
        facebookSelected = false;
        twitterSelected = false;

        scrollView = (ScrollView)this.findViewById(R.id.addAnnotationScrollView);
        backgroundImageView = (ImageView)this.findViewById(R.id.addAnnotationBackgroundImageView);
        quoteView = (TextView)this.findViewById(R.id.addAnnotationQuoteView);
        hintView = (ProximaNovaBoldTextView)this.findViewById(R.id.addAnnotationHint);
        editText = (ProximaRegularEditText)this.findViewById(R.id.addAnnotationEditTextView);
        facebookButton = (Button)this.findViewById(R.id.addAnnotationFacebookButton);
        twitterButton = (Button)this.findViewById(R.id.addAnnotationTwitterButton);

        quoteView.setText("\"" + sentence.text + "\"");

        // In the reader with the day theme, use the day styles for the share buttons
        if(!this.useNightTheme && this.fromReader) {
            facebookButton.setBackgroundResource(R.drawable.button_sharing_facebook_medium_disabled_day);
            twitterButton.setBackgroundResource(R.drawable.button_sharing_twitter_medium_disabled_day);
        }

        // Outside the reader, the book's large image goes to ImageUtils as the background. Inside
        // the reader, a flat black or white background is used with matching white or near-black
        // text.
        if(!fromReader) {
            ImageUtils.setBackgroundImage(this, book.largeImage);
        } else if(this.useNightTheme) {
            backgroundImageView.setBackgroundColor(getResources().getColor(R.color.black));
            quoteView.setTextColor(getResources().getColor(R.color.white));
            editText.setTextColor(getResources().getColor(R.color.white));
            hintView.setTextColor(getResources().getColor(R.color.white));
        } else {
            backgroundImageView.setBackgroundColor(getResources().getColor(R.color.white));
            quoteView.setTextColor(getResources().getColor(R.color.fakeBlack));
            editText.setTextColor(getResources().getColor(R.color.fakeBlack));
            hintView.setTextColor(getResources().getColor(R.color.fakeBlack));
        }

        facebookButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (facebookSelected) {
                    if(!useNightTheme && fromReader) {
                        facebookButton.setBackgroundResource(R.drawable.button_sharing_facebook_medium_disabled_day);
                    } else {
                        facebookButton.setBackgroundResource(R.drawable.button_sharing_facebook_medium_disabled);
                    }
                } else {
                    facebookButton.setBackgroundResource(R.drawable.button_sharing_facebook_medium_highlighted);
                }
                facebookSelected = !facebookSelected;
            }
        });

        twitterButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (twitterSelected) {
                    if(!useNightTheme && fromReader) {
                        twitterButton.setBackgroundResource(R.drawable.button_sharing_twitter_medium_disabled_day);
                    } else {
                        twitterButton.setBackgroundResource(R.drawable.button_sharing_twitter_medium_disabled);
                    }
                } else {
                    twitterButton.setBackgroundResource(R.drawable.button_sharing_twitter_medium_highlighted);
                }
                twitterSelected = !twitterSelected;
            }
        });

        // Focusing the edit box and forcing the soft keyboard open lets the user type at once.
        // SHOW_FORCED keeps the keyboard up until it is explicitly hidden, which both post
        // callbacks do.
        editText.requestFocus();

        InputMethodManager imm = (InputMethodManager)getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    @Override
    public void onPostResume() {
        super.onPostResume();

        // Posting the scroll to the view's queue makes it run after pending layout, when the
        // content height is known. fullScroll(FOCUS_DOWN) then brings the bottom of the form into
        // view.
        scrollView.post(new Runnable() {
            public void run() {
                scrollView.fullScroll(View.FOCUS_DOWN);
            }
        });
    }

    public void postAnnotation() {
        Application.mixpanel.track("Posted an annotation", null);
        progressDialog.show();

        // Builds a PostNote from the book's document, the sentence's sentence field, the typed
        // text and the two share flags. An empty edit box is passed on as an empty string. The
        // overrides below react to the request's result.
        new Annotation.PostNote(book.document, sentence.sentence, editText.getText().toString(), twitterSelected, facebookSelected) {

            @Override
            public void onSuccess(Object response, boolean fetchingFromCacheFirst) {
                onPostSuccess((JSONObject) response, fetchingFromCacheFirst);
            }

            public void onPostSuccess(JSONObject response, boolean fetchingFromCacheFirst) {
                InputMethodManager manager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                manager.hideSoftInputFromWindow(editText.getWindowToken(), 0);

                // finishActivity(200) closes any activity this one started with request code 200,
                // then finish() closes this screen. The toast uses the application context, so it
                // can still show after the activity is gone.
                progressDialog.dismiss();
                finishActivity(200);
                finish();
                Toast.makeText(getApplicationContext(), getString(R.string.toast_annotation_posted),
                        Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onError(x e) {
                InputMethodManager manager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                manager.hideSoftInputFromWindow(editText.getWindowToken(), 0);

                progressDialog.dismiss();
                finishActivity(200);
                finish();
                Toast.makeText(getApplicationContext(), getString(R.string.toast_annotation_later),
                        Toast.LENGTH_SHORT).show();
            }
        };


    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.add_annotation_activity_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case R.id.action_post_annotation:
                postAnnotation();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
