/*
 * Uploads an EPUB that the app was opened with. The intent's URI is copied into the external cache
 * under one fixed name, and that copy is uploaded. On success the copy is deleted, the user is
 * fetched again, and the screen closes once that fetch finishes. On an upload error a dialog
 * offers to send the kept copy by email or to cancel, and both choices close the screen.
 */
package com.garvira.android.epubUpload;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.a.a.x;
import com.garvira.android.Application;
import com.garvira.android.DeferredAction;
import com.garvira.android.R;
import com.garvira.android.models.Book;
import com.garvira.android.shared.BaseActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONObject;

public class EpubUploadActivity extends BaseActivity {

    /**
     * A single fixed name, so each copy overwrites the previous one; the copy stays on disk after
     * a failed upload.
     */
    private static String failedUploadFileName = "failedUpload.epub";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upload_epub);

        // The content is copied to a local file before uploading; when reading the URI is not
        // permitted or the copy fails, nothing is uploaded and the screen closes.
        File file = copyUriToCache(getIntent().getData());
        if(file == null) { finish(); return; }

        new Book.Upload(file) {
            @Override
            public void onSuccess(Object object, boolean empty) {
                handleUploadResponse((JSONObject) object, empty);
            }

            public void handleUploadResponse(JSONObject response, boolean empty) {
                // The copy is deleted only on success; finish waits in the deferred action until
                // the user fetch completes.
                file.delete();
                Application.fetchUser(new DeferredAction() {
                    @Override
                    public void run() {
                        finish();
                    }
                });
            }

            @Override
            public void onError(x error) {
                // The copy is not deleted here, so the email can attach it.
                showUploadError(file);
            }
        };
    }

    /**
     * Returns the copied file only when both streams opened and the copy call returned; any
     * failure makes the method return null.
     */
    private File copyUriToCache(Uri uri) {
        File file = null;
        try {
            InputStream input = getContentResolver().openInputStream(uri);
            try {
                OutputStream output = new FileOutputStream(getApplicationContext().getExternalCacheDir().getAbsolutePath() + "/" + failedUploadFileName);
                // Nested finally blocks close the output and then the input, even when the copy
                // throws.
                try {
                    org.apache.a.a.a_2.a(input, output);
                } finally {
                    output.close();
                }
            } finally {
                input.close();
            }
        } catch (IOException e) {
            // A failed copy gives null, as a denied URI does, so no partial file is uploaded.
            e.printStackTrace();
            return file;
        } catch (SecurityException e) {
            // A denied URI gives null so onCreate finishes.
            return file;
        }

        // Built from the same path the stream wrote to, so it points at the copy.
        file = new File(getApplicationContext().getExternalCacheDir().getAbsolutePath() + "/" + failedUploadFileName);
        return file;
    }

    private void showUploadError(final File file) {
        new AlertDialog.Builder(this)
            .setTitle(getString(R.string.error))
            .setMessage(getString(R.string.error_upload_message))
            .setPositiveButton(getString(R.string.send_email), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent emailIntent = new Intent(Intent.ACTION_SEND);
                    emailIntent.setType("application/epub+zip");
                    // Attaches the cached copy by its file path, with the EPUB MIME type set
                    // above.
                    emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + file.getAbsolutePath()));
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, "ERROR while uploading my epub");
                    emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{ "support@books.example" });

                    startActivity(Intent.createChooser(emailIntent, getString(R.string.choose_email_app)));
                    // The activity closes right after the chooser starts, whatever the user picks
                    // there.
                    finish();
                }
            })
            .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            })
            .show();
    }

}
