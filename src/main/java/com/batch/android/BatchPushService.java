/*
 * Turns an incoming push intent into a system notification. onHandleIntent runs each queued intent
 * on the IntentService worker thread. It reads the JSON under the com.batch extra, drops silent
 * pushes and hands the rest to showNotification, and it always releases the wake lock in its
 * finally block. showNotification drops repeated push ids through wasAlreadyShown, which keeps a
 * persisted list of ids, and pushes tagged for another install through isForThisInstall. It then
 * resolves the title, icon and tap intent, and builds the notification by one of three paths.
 * getNotificationType turns the stored notification type setting into default sound, vibrate and
 * light flags, or into a sentinel that suppresses display.
 */
package com.batch.android;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ba;
import android.support.v4.app.bb;
import android.support.v4.app.cb;

import com.batch.android.a.k;
import com.batch.android.a.l;
import com.batch.android.a.m;
import com.batch.android.a.q;
import com.batch.android.a.s;
import com.batch.android.a.v;
import com.batch.android.b.c_2;

import java.util.EnumSet;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *	A service that handles the push
 *	It's from this service that notifications are shown
 */
public class BatchPushService extends IntentService
{
    private static final String TITLE_KEY         = "title";
    private static final String MSG_KEY           = "msg";
    /**
     * Extra that holds the push payload as a JSON string; without it nothing is shown.
     */
    private static final String BATCH_KEY         = "com.batch";

    private static final String LINK_KEY          = "l";      // L is an action link
    private static final String ID_KEY            = "i";      // i is the push id
    private static final String DEVICE_ID_KEY     = "di";      // di is the receiving device install id
    /**
     * Payload flag: when it is present and true, the push is handled but no notification is built.
     */
    private static final String SILENT_KEY        = "s";

    /**
     * Storage key for the list of push ids already shown, read and written only by
     * wasAlreadyShown.
     */
    private static final String ALREADY_SHOWN_KEY = "push_already_shown";
    /**
     * Passed to the k constructor when no stored id list can be read.
     */
    private static final int    MAX_SHOWN_IDS     = 20;


    /**
     *	super()
     */
    public BatchPushService()
    {
        // IntentService uses this name for its worker thread.
        super("BatchPushService");
    }

    /**
     *	This is where the notification is showed
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Any failure here, such as malformed payload JSON or a silent flag that is not a boolean,
        // is passed to q.a and the intent is dropped; the finally block still runs.
        try
        {
            // Get data
            Bundle extras = intent.getExtras();

            // An empty bundle, or one rejected by m.a, ends handling with no notification.
            if (extras != null && !extras.isEmpty() && m.a(getApplicationContext(), intent))
            {
                String bData = extras.getString(BATCH_KEY);

                if (bData != null)
                {
                    JSONObject batchData = new JSONObject(bData);

                    // msg becomes the notification body and title its title; a push without msg is
                    // never shown, while a missing title is later replaced by the app label.
                    String alertText = intent.getStringExtra(MSG_KEY);
                    String overridedMessage = intent.getStringExtra(TITLE_KEY);

                    // Silent pushes are not shown
                    if (alertText != null && !(batchData.has(SILENT_KEY) && batchData.getBoolean(SILENT_KEY)))
                    {
                        // Generate notification
                        this.showNotification(this,
                                              overridedMessage,
                                              alertText,
                                              batchData);
                    }
                }
            }
        }
        catch (Exception e)
        {
            q.a("Error while handing notification", e);
        }
        finally
        {
            // Cancel the wake lock here in any case.
            BatchPushReceiver.completeWakefulIntent(intent);
        }
    }

    /**
     *	Shows the notification if needed
     */
    @SuppressLint("NewApi")
    private void showNotification(Context context, String slidedMessage, String alertMessage, JSONObject batchData) throws JSONException
    {
        // Read once; its label and icon are the fallbacks for the title and the small icon.
        ApplicationInfo appInfo = context.getApplicationInfo();
        String pushId = null;

        // Retrieve the push id if any
        if (batchData.has(ID_KEY))
        {
            // Pushes with no i key skip the duplicate check entirely. For pushes that have one,
            // the check below also records the id, so the same id arriving again is dropped even
            // if this delivery stops early.
            pushId = batchData.getString(ID_KEY);
        }

        // Now check if we should display it
        if (pushId != null && wasAlreadyShown(pushId))
        {
            // Ignore and do not notify
            q.b("Already received notification[" + pushId + "], abording");
        }
        else
        {
            // Check if notification is tagged with device ID
            String inappDeviceId = null;
            // A di key makes the push specific to one install; without it the push is shown on any
            // install.
            if (batchData.has(DEVICE_ID_KEY))
            {
                inappDeviceId = batchData.getString(DEVICE_ID_KEY);
            }

            // If there is a di key and it doesn't corresponds to our install id, ignore
            if (inappDeviceId != null && !isForThisInstall(inappDeviceId))
            {
                q.b("Received notification[" + pushId + "] for another install id[" + inappDeviceId + "], abording");
            }
            else
            {
                // Retrieve the label
                if (slidedMessage == null || slidedMessage.length() == 0)
                {
                    // Attempt to retrieve the message from the application infos
                    try
                    {
                        // Used only when the title extra is missing or empty; if the lookup fails,
                        // the error goes to q.a and nothing is shown.
                        slidedMessage = context.getPackageManager().getApplicationLabel(appInfo).toString();
                    }
                    catch (Exception e)
                    {
                        q.a(false, "Batch.Push : Unable to find label of the application. Did you correctly set your application label in the manifest?");
                        return;
                    }
                }

                // Retrieve the icon
                int iconResource = appInfo.icon;

                // Override icon
                int notifIcon = c_2.l().h();
                // A nonzero value from c_2.l().h() replaces the manifest icon; zero keeps
                // appInfo.icon.
                if (notifIcon != 0)
                {
                    iconResource = notifIcon;
                }

                // With no icon id from either source, the push is abandoned before any intent is
                // built.
                if (iconResource == 0)
                {
                    q.a(false, "Batch.Push : Unable to find icon of the application. Did you correctly set your application icon in the manifest?");
                    return;
                }

                //Large icon
                Bitmap largeIcon = c_2.l().i();

                // Tap target: the app's launch intent by default, or a VIEW intent on the l link.
                Intent notificationIntent;

                // Generate base intent
                if (!batchData.has(LINK_KEY)) {
                    notificationIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
                }
                else {
                    try {
                        String actionDescription = batchData.getString(LINK_KEY);

                        // A blank link is turned into an exception on purpose, so the catch below
                        // falls back to the launch intent, the same as for an unreadable value.
                        if(actionDescription == null || actionDescription.trim().isEmpty()) {
                            throw new NullPointerException("Received scheme is empty");
                        }

                        Uri actionURI = Uri.parse(actionDescription);

                        // Just generate intent
                        notificationIntent = new Intent(Intent.ACTION_VIEW, actionURI);
                    }
                    catch (Exception e) {
                        // Invalid
                        q.a("Error while parsing custom scheme", e);
                        notificationIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
                    }
                }

                // We set some extras
                notificationIntent.putExtra("fromPush", true);

                // We set a push id if we have one to send back
                if (pushId != null)
                {
                    // Extras ride on the tap intent; pushId is added only when the payload had an
                    // i key.
                    notificationIntent.putExtra("pushId", pushId);
                }

                // Generate notification ID
                int notificationID = (int) (Math.random() * Integer.MAX_VALUE);

                // Generate pending intent
                PendingIntent contentIntent = PendingIntent.getActivity(this, notificationID, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                // Now display it depending on the version

                // Prepare options
                int options = getNotificationType(context);

                // Do not display the notification if option is set to none
                if (options == -100)
                {
                    // -100 is the sentinel that getNotificationType returns when ALERT is missing
                    // from the stored setting.
                    q.c(false, "Batch.Push : Not showing notifications since notification type is NONE or does not contains ALERT");
                }
                else
                {
                    // Notification
                    Notification notification;

                    // The builder path is chosen by l.a on the support NotificationCompat class
                    // name; otherwise the framework builder is used from API 11, and the old
                    // constructor below that.
                    if (l.a("android.support.v4.app.NotificationCompat"))
                    {
                        bb builder = new bb(getApplicationContext());
                        builder.b(options); //<- New and better way to set default vibrate/sound/lights preference
                        builder.a(System.currentTimeMillis());
                        builder.c(alertMessage);
                        builder.a(slidedMessage);
                        builder.b(alertMessage);
                        builder.a(iconResource);
                        builder.a(contentIntent);
                        builder.a(true);
                        builder.b(true);

                        if (largeIcon != null) {
                            builder.a(largeIcon);
                        }

                        new ba(builder).a(alertMessage);

                        notification = builder.a();
                    }
                    else if  (Build.VERSION.SDK_INT >= 11)
                    {
                        Notification.Builder builder = new Notification.Builder(getApplicationContext());
                        builder.setWhen(System.currentTimeMillis());


                        builder.setDefaults(options); //<- New and better way to set default vibrate/sound/lights preference
                        builder.setTicker(alertMessage);
                        builder.setContentTitle(slidedMessage);
                        builder.setContentText(alertMessage);
                        builder.setSmallIcon(iconResource);
                        builder.setContentIntent(contentIntent);
                        // Only the first posting alerts, and tapping the notification removes it.
                        builder.setOnlyAlertOnce(true);
                        builder.setAutoCancel(true);

                        if(largeIcon != null) {
                            builder.setLargeIcon(largeIcon);
                        }

                        // BigTextStyle and build() need API 16; the constructor attaches the style
                        // to the builder, so build() includes the expanded text. Older versions
                        // use getNotification().
                        if (Build.VERSION.SDK_INT >= 16)
                        {
                            Notification.BigTextStyle bigtext = new Notification.BigTextStyle(builder);
                            bigtext.bigText(alertMessage);
                            notification = builder.build();
                        }
                        else
                        {
                            notification = builder.getNotification();
                        }
                    }
                    else
                    {
                        q.b(false, "Batch.Push : Android support library is not available, fallback on deprecated notifications. More info at : https://batch.com/");
                        // Before API 11, the deprecated constructor and setLatestEventInfo set
                        // icon, ticker, title, text and tap intent; options are not applied on
                        // this path.
                        notification = new Notification(iconResource, alertMessage, System.currentTimeMillis());
                        notification.setLatestEventInfo(context, slidedMessage, alertMessage, contentIntent);
                    }

                    // Finally, show it

                    if (l.a("android.support.v4.app.NotificationManagerCompat"))
                    {
                        // notificationID is a random value from 0 to Integer.MAX_VALUE - 1, so
                        // each push normally gets its own slot and does not replace an earlier
                        // one. It was also the PendingIntent request code, which keeps each tap
                        // intent and its pushId extra separate.
                        cb.a(getApplicationContext()).a(notificationID, notification);
                    }
                    else
                    {
                        // Fallback that uses the framework NotificationManager with the same id.
                        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                        notificationManager.notify(notificationID, notification);
                    }
                }
            }
        }
    }

    /**
     *	Returns which default notification type to apply to the notification
     */
    private int getNotificationType(Context context)
    {
        // Returns a mask for setDefaults, or -100 to suppress display. -100 cannot collide with a
        // real mask: DEFAULT_SOUND, DEFAULT_VIBRATE and DEFAULT_LIGHTS are 1, 2 and 4, so
        // combinations run from 0 to 7, and DEFAULT_ALL is -1.
        int options;
        v storedValues = v.a(context);
        // No stored value means every default is used.
        String notifTypeString = storedValues.a("push.notiftype");

        if (notifTypeString != null)
        {
            try
            {
                // The value is stored as a combination of type, we must extract them and convert the value to nums
                EnumSet<PushNotificationType> types = PushNotificationType.fromValue(Integer.parseInt(notifTypeString));

                // Nothing to show if it contains only NONE or doesn't contain ALERT
                if ((types.size() == 1 && types.contains(PushNotificationType.NONE)) || !types.contains(PushNotificationType.ALERT))
                {
                    // Any set without ALERT suppresses display, a set holding NONE alone included.
                    options = -100;
                }
                else
                {
                    // Starting from 0, ALERT alone yields no defaults but is still shown; for
                    // example, ALERT, VIBRATE and SOUND give 2 | 1 = 3.
                    options = 0;

                    if (types.contains(PushNotificationType.VIBRATE))
                    {
                        options |= Notification.DEFAULT_VIBRATE;
                    }
                    if (types.contains(PushNotificationType.SOUND))
                    {
                        options |= Notification.DEFAULT_SOUND;
                    }
                    if (types.contains(PushNotificationType.LIGHTS))
                    {
                        options |= Notification.DEFAULT_LIGHTS;
                    }
                }
            }
            catch (Exception e)
            {
                // A non-numeric value or a fromValue failure falls back to DEFAULT_ALL rather than
                // hiding the push.
                q.a("Error while reading notification types. Fallback on ALL", e);
                options = Notification.DEFAULT_ALL;
            }
        }
        else
        {
            options = Notification.DEFAULT_ALL;
        }

        return options;
    }

    //
    //	Prevent double showing
    //

    private boolean wasAlreadyShown(String pushId)
    {
        // Returns true if pushId is already in the stored list; otherwise it adds the id, saves
        // the list and returns false. Checking and recording happen in one call, so it is invoked
        // once per delivery.
        k<String> shownIds = null;

        try
        {
            Object bleh = s.a(getApplicationContext()).b(ALREADY_SHOWN_KEY);

            if (bleh != null)
            {
                // Unchecked cast: a stored object that is not a k throws here and is treated as no
                // list.
                shownIds = (k<String>) bleh;
            }
        }
        catch (Exception e)
        {
            q.a("Error while reading stored ids", e);
            shownIds = null;
        }

        if (shownIds == null)
        {
            // A missing or unreadable list starts fresh, so ids recorded earlier are forgotten.
            shownIds = new k<String>(MAX_SHOWN_IDS);
        }

        boolean wasAlreadyShown = shownIds.contains(pushId);

        if (!wasAlreadyShown)
        {
            shownIds.add(pushId);

            s store = s.a(getApplicationContext());
            // A failed save is only reported; the push is still treated as new, and the same id
            // can show again on a later delivery.
            if (!store.a(ALREADY_SHOWN_KEY, shownIds))
            {
                q.a("Error while saving already shown push ids");
            }
        }

        return wasAlreadyShown;
    }

    /**
     * Exact, case-sensitive comparison with the id from h; a null current id never matches, so the
     * push is dropped.
     */
    private boolean isForThisInstall(String installId)
    {
        h installHelper = new h(getApplicationContext());
        String currentInstallId = installHelper.a();

        return installId.equals(currentInstallId);
    }
}
