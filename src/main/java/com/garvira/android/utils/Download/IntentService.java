/*
 * Downloads an Epub, which arrives as the serializable "epub" extra, using a GET with a bearer
 * token, writes the response body to the Epub's file, and reports the outcome. On a 200 response
 * it first posts a progress notification, then stores the X-Garvira-Password header in the app
 * preferences under the document id, then streams the body to disk. Every handled path ends in
 * notifyDownloadResult. That method rewrites the notification when one was posted and broadcasts
 * DownloadDone or DownloadFailure with the epub attached. android.app.IntentService queues
 * requests and handles them one at a time on a worker thread.
 */
package com.garvira.android.utils.Download;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.garvira.android.Application;
import com.garvira.android.LaunchActivity;
import com.garvira.android.R;
import com.garvira.android.models.Epub;
import com.garvira.android.utils.session.ApiConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class IntentService extends android.app.IntentService {

    public IntentService(String name) {
        super(name);
    }
    /**
     * This is the no-argument constructor the system uses to create the service; it names the
     * worker thread DownloadService.
     */
    public IntentService() {
        super("DownloadService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Epub epub = (Epub) intent.getExtras().getSerializable("epub");
        NotificationCompat.Builder builder = null;
        try {
            URL url = new URL(epub.getURL());
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setDoInput(true);
            urlConnection.setRequestMethod("GET");
            urlConnection.setRequestProperty("Authorization", "Bearer " + ApiConfig.accessToken);
            urlConnection.connect();

            // Any status other than 200, including other 2xx codes, counts as failure and posts no
            // notification.
            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                builder = createProgressNotification(epub);
                InputStream inputStream = urlConnection.getInputStream();

                // commit() writes synchronously before the body is read, so the key stays stored
                // even if the copy below fails.
                String downloadKey = urlConnection.getHeaderField("X-Garvira-Password");
                String downloadKeyName = epub.getDocument().id;
                Application.preferences.edit().putString(downloadKeyName, downloadKey).commit();

                File newFile = epub.file();
                boolean exists = newFile.exists();
                if (!exists) {
                    exists = newFile.createNewFile();
                }
                if (exists) {

                    // FileOutputStream without append truncates an existing file, so a re-download
                    // replaces the old bytes instead of adding to them.
                    FileOutputStream fileOutputStream = new FileOutputStream(newFile);
                    try {
                        // The body is copied in 4096-byte chunks. read returns -1 only at end of
                        // stream, and a short read of, say, 1500 bytes writes exactly those 1500.
                        byte[] buffer = new byte[1024 * 4];
                        int bufferLength = 0;
                        while ((bufferLength = inputStream.read(buffer)) != -1) {
                            fileOutputStream.write(buffer, 0, bufferLength);
                        }
                        fileOutputStream.flush();
                    } finally {
                        // The nested finally blocks still close the input stream and disconnect
                        // even if closing the file throws.
                        try {
                            fileOutputStream.close();
                        } finally {
                            inputStream.close();
                            urlConnection.disconnect();
                        }
                    }

                    /* Notify download finished */
                    notifyDownloadResult(builder, "DownloadDone", epub);
                } else {
                    notifyDownloadResult(builder, "DownloadFailure", epub);
                }

            } else {
                notifyDownloadResult(null, "DownloadFailure", epub);
            }

        } catch (IOException e) {
            // builder is still null when the exception comes before the 200 check, so in that case
            // only the broadcast goes out.
            e.printStackTrace();
            notifyDownloadResult(builder, "DownloadFailure", epub);
        }
    }

    /**
     * Tapping the notification opens LaunchActivity with url "book/<book id>". FLAG_ONE_SHOT lets
     * the PendingIntent fire once, and FLAG_UPDATE_CURRENT replaces the extras of a matching
     * pending one. Notification id 0 is shared with notifyDownloadResult, so the result replaces
     * this notification.
     */
    private NotificationCompat.Builder createProgressNotification(Epub epub){
        Intent intent = new Intent(this, LaunchActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("url", "book/" + epub.getLibraryItem().book.id);
        intent.putExtras(bundle);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .a("Book download")
                .b("Downloading " + epub.getLibraryItem().book.getShortTitleOrLong())
                .a(R.drawable.icon_small)
                .setLargeIcon(BitmapFactory.decodeResource(Application.instance.getApplicationContext().getResources(), R.drawable.icon))
                .a(pendingIntent)
                .b(true);
        // This shows a determinate bar at 0 out of a maximum of 100.
        notificationBuilder.setProgress(100, 0, false);
        NotificationManager nm = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(0, notificationBuilder.a());
        return notificationBuilder;
    }

    private void notifyDownloadResult(NotificationCompat.Builder builder, String action, Epub epub){
        if(builder != null){
            // Calling setProgress with 0 and 0 and indeterminate false removes the bar. The text
            // then reads, for example, "Download of <title> complete" for DownloadDone and
            // "Download of <title> failed" for any other action.
            builder.setProgress(0,0,false);
            builder.b("Download of " + epub.getLibraryItem().book.getShortTitleOrLong() + ("DownloadDone".equals(action) ? " complete" : " failed"));
            NotificationManager nm = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
            nm.notify(0, builder.a());
        }
        Intent finishedIntent = new Intent(action);
        // Receivers get the same epub back under the "epub" key, which is the key onHandleIntent
        // reads.
        if(epub != null){
            Bundle bundle = new Bundle();
            bundle.putSerializable("epub", epub);
            finishedIntent.putExtras(bundle);
        }
        sendBroadcast(finishedIntent);
    }

}
