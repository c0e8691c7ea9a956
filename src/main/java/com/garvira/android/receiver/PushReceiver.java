/*
 * Turns incoming push intents into notifications that open LaunchActivity. onReceive first handles
 * an optional "fetch" extra, which can refresh the current user, fetch a user, or download a newly
 * added library book and then post a notification carrying the push's "message" and "path". It
 * then posts an alert notification when the push has an "alert" extra. Both notifications put the
 * path in a "url" extra on an intent that starts LaunchActivity in a new task, clearing activities
 * above it.
 */
package com.garvira.android.receiver;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.ba;
import android.support.v4.app.bb;

import com.a.a.x;
import com.garvira.android.Application;
import com.garvira.android.DeferredAction;
import com.garvira.android.LaunchActivity;
import com.garvira.android.R;
import com.garvira.android.models.Book;
import com.garvira.android.models.Document;
import com.garvira.android.models.User;

/**
 * Handles push message broadcasts and shows the matching notifications.
 */
public class PushReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent push) {
        // This intent goes to handleFetchPush and is only used once a library download finishes;
        // showPushAlert builds its own.
        Intent startActivity = new Intent(context, LaunchActivity.class);
        startActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        String fetch = push.getStringExtra("fetch");

        if (fetch != null) {
            String path = push.getStringExtra("path");
            String message = push.getStringExtra("message");

            handleFetchPush(fetch, path, message, context, startActivity);
        }

        // Runs whether or not a fetch was handled, so one push can produce both notifications.
        showPushAlert(context, push);
    }

    private void showPushAlert(Context context, Intent push) {
        Intent startActivity = new Intent(context, LaunchActivity.class);
        startActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        String url = push.getStringExtra("path");
        String alert = push.getStringExtra("alert");

        // Without a path the notification still opens LaunchActivity, just with no "url" extra.
        if (url != null) {
            Bundle urlBundle = new Bundle();

            urlBundle.putString("url", url);

            startActivity.putExtras(urlBundle);
        }

        // PendingIntent matching ignores extras. showUrlNotification uses request code 1, so
        // the two do not share a PendingIntent.
        PendingIntent pi = PendingIntent.getActivity(context, 0, startActivity,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

        // The pending intent is created either way, but nothing is posted when there is no "alert"
        // extra.
        if (alert != null) {
            showNotification(context, alert, pi);
        }
    }

    private void showNotification(Context context, String message, PendingIntent pi) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        bb builder = new bb(context).a(R.drawable.icon_small)
                .a(BitmapFactory.decodeResource(context.getResources(), R.drawable.icon))
                .a("Garvira").b(true).a(new long[]{200, 200}).a(new ba().a(message)).b(message);

        builder.a(pi);
        // Posted with id 1, so a newer alert replaces the previous one, while showUrlNotification
        // posts with id 0 and keeps its own slot.
        notificationManager.notify(1, builder.a());
    }

    private void handleFetchPush(String fetch, final String path, final String message, final Context context, final Intent startActivity) {
        // The fetches rely on the application instance; if it is not set yet, the fetch part of
        // the push is dropped.
        if (Application.instance == null) {
            return;
        }
        // The fetch value is a type, optionally followed by ":" and an id.
        String[] fields = fetch.split(":");

        if (fields == null || fields.length <= 0) {
            return;
        }

        // For example "addLibrary:77" splits into "addLibrary" and "77", giving the type flag and
        // the book id, while a bare "me" gives one field.
        String typeFlag = fields[0];

        if (typeFlag.equals("me")) {
            Application.fetchCurrentUser();
        } else if (typeFlag.equals("user")) {
            // The "user" and "addLibrary" types both need an id after the colon; without one
            // nothing happens.
            if (fields.length > 1) {
                String userId = fields[1];

                new User.Fetch(userId) {
                    @Override
                    public void onSuccess(Object result, boolean fromCache) {
                        onUserFetched((User) result, fromCache);
                    }

                    public void onUserFetched(User user, boolean fromCache) {
                    }
                };
            }
        } else if (typeFlag.equals("addLibrary")) {
            // Downloads the added book in the background, then shows the push message.
            if (Application.isMainProcess()) {
                // Returns early in the main process, so the download and its notification happen
                // only in other processes.
                return;
            }

            if (fields.length > 1) {
                final String bookId = fields[1];

                // The book fetch is wrapped in a DeferredAction handed to Application.fetchUser,
                // which decides when start runs.
                Application.fetchUser(new DeferredAction() {
                    @Override
                    public void start() {
                        new Book.Fetch(bookId) {
                            @Override
                            public void onSuccess(Object result, boolean fromCache) {
                                onBookFetched((Book) result, fromCache);
                            }

                            public void onBookFetched(Book book, boolean fromCache) {
                                // Only a fresh, non-cached result with a document starts a
                                // download; cached results and books without a document end the
                                // flow silently.
                                if (fromCache || book.document == null) {
                                    return;
                                }

                                Document.download(book, false, context,
                                        new Document.DocumentDownloadListener() {
                                            @Override
                                            public void onDownloadSuccess(Document.DocumentDownloadReceiver downloadReceiver) {
                                                // The notification appears only after the download
                                                // succeeds; a failure posts nothing.
                                                showUrlNotification(message, path, context, startActivity);
                                            }

                                            @Override
                                            public void onDownloadFailure(x error,
                                                                          Document.DocumentDownloadReceiver downloadReceiver) {
                                            }
                                        });
                            }
                        };
                    }
                });
            }
        }
    }

    final void showUrlNotification(String message, String path, Context context, Intent intent) {
        // Both the message and the path are required; if either is missing, no notification is
        // posted.
        if (message == null || path == null) {
            return;
        }

        bb builder = new bb(context).a(R.drawable.icon_small)
                .a(BitmapFactory.decodeResource(context.getResources(), R.drawable.icon))
                .a("Garvira").b(message).a(new long[]{300}).b(true);

        Bundle urlBundle = new Bundle();

        urlBundle.putString("url", path);

        // This changes the caller's intent, the one built in onReceive, adding the path as its
        // "url" extra.
        intent.putExtras(urlBundle);
        // FLAG_UPDATE_CURRENT replaces the extras of an existing matching pending intent, so the
        // newest path wins, and FLAG_ONE_SHOT lets it fire only once.
        builder.a(PendingIntent.getActivity(context, 1, intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT));

        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.notify(0, builder.a());
    }
}
