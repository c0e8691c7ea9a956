/*
 * Process-wide application object. onCreate stores the instance and the private preferences file
 * in static fields, then initialises image utilities, the analytics client, crash reporting with
 * Twitter, the push configuration and the epub directories. The static helpers read those fields,
 * so they work only after onCreate has run. The fetch callbacks write currentUser and
 * postDeviceToken reads it, while the saved access token tells LaunchActivity whether a user is
 * logged in. logout clears the session and returns to the login screen.
 */
package com.garvira.android;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import b.a.a.a.e;

import com.batch.android.Batch;
import com.batch.android.Config;
import com.crashlytics.android.Crashlytics;
import com.garvira.android.login.LoginActivity;
import com.garvira.android.models.Epub;
import com.garvira.android.models.User;
import com.garvira.android.utils.DeviceUtils;
import com.garvira.android.utils.ImageUtils;
import com.garvira.android.utils.MemoryCache;
import com.garvira.android.utils.session.ApiConfig;
import com.mixpanel.android.mpmetrics.u;
import com.twitter.sdk.android.Twitter;
import com.twitter.sdk.android.core.TwitterAuthConfig;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Application extends android.app.Application {
    public static Application instance;
    public static SharedPreferences preferences;
    public static User currentUser;
	public static u mixpanel;

    @Override
	public void onCreate()
	{
		super.onCreate();
		// Set first, so static helpers and callbacks can reach the application.
		Application.instance = this;
		Application.preferences = getSharedPreferences("garviraPref", MODE_PRIVATE);

		ImageUtils.init();
		mixpanel = u.a(this, getString(R.string.mixpanel_token));

        String consumerKey = DeviceUtils.getKey(2790, 2818);
        String consumerSecret = DeviceUtils.getKey(3100, 3160);
		TwitterAuthConfig twitterConfig = new TwitterAuthConfig(consumerKey, consumerSecret);
		// e.a receives the crash reporting and Twitter kits; the Twitter config has to be built
		// before this call.
		e.a(this, new Crashlytics(), new Twitter(twitterConfig));

		Batch.setConfig(new Config(getString(R.string.batch_key)));

        Epub.createDirectories();
	}

	public static boolean isMainProcess() {
		// Finds this process's entry by pid and compares its name with the package name; a
		// differently named process, or no matching entry, gives false.
		ActivityManager manager = (ActivityManager) instance.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
		int pid = android.os.Process.myPid();
		for (ActivityManager.RunningAppProcessInfo process : processes) {
			if (process.pid == pid) {
				return (process.processName.equals("com.garvira.android"));
			}
		}
		return false;
	}

	public void registerForPush() {
		// Registration runs on an AsyncTask, off the main thread, and only when
		// DeviceUtils.isPushAvailable allows it.
		if (DeviceUtils.isPushAvailable(getApplicationContext())) {
			new RegisterDeviceTask(this).execute(null, null, null);
		}
	}

	public static void postDeviceToken(String token)
	{
		// Without a loaded user the token is not handed on here; RegisterDeviceTask still stores
		// it locally.
		if (Application.currentUser != null) {
			new PostDeviceTokenCallback(token);
		}
	}

	public static void identifyUser(User currentUser) {
		// A null user is ignored. A failure in the properties step is caught and does not stop the
		// three calls after it.
		if (currentUser != null) {
			JSONObject userInformation = new JSONObject();
			try {
				userInformation.put("source", "Android");
				userInformation.put("username", currentUser.username);
				mixpanel.a(userInformation);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			mixpanel.a(currentUser.username);
			mixpanel.c().a(currentUser.username);
			mixpanel.c().b("YOUR_GCM_SENDER_ID");
		}
	}

	public static void fetchCurrentUser() {
		new FetchCurrentUserCallback();
	}

	public static void fetchUser(final DeferredAction callback) {
		new FetchUserCallback(callback);
	}

	public static void setStringPreference(String key, String value) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(key, value);
		// apply() updates memory at once and writes to disk in the background.
		editor.apply();
	}

	public static void setBooleanPreference(String key, boolean value) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean(key, value);
		editor.apply();
	}

	public static void removePreference(String key) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.remove(key);
		editor.apply();
	}

	public static void saveAccessToken(String accessToken) {
		setStringPreference("accessToken", accessToken);
	}

	public static String getAccessToken() {
		return preferences.getString("accessToken", null);
	}

	/**
	 * NEW_TASK is needed to start an activity from the application context, and CLEAR_TASK removes
	 * every existing activity, so back navigation cannot return to the ended session.
	 */
	public static void logout() {
		mixpanel.a("Logout", null);
		removePreference("accessToken");
		ApiConfig.logout();
		Epub.removeAllDocuments();

		Intent intent = new Intent(instance.getApplicationContext(), LoginActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		instance.startActivity(intent);
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
		// Frees cached data when the system reports low memory.
		MemoryCache.getInstance().clear();
	}
}
