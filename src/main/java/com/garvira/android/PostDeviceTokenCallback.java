/*
 * Result handler for posting the device token: a success response, cast to JSONObject, and any
 * non-null error are only written to the debug log.
 */
package com.garvira.android;

import android.util.Log;

import com.a.a.x;
import com.garvira.android.models.User;

import org.json.JSONObject;

final class PostDeviceTokenCallback extends User.PostDeviceToken {
	PostDeviceTokenCallback(String token) {
		super(token);
	}

	@Override
	public void onSuccess(Object session, boolean fromCache) {
		handleSuccess((JSONObject) session, fromCache);
	}

	public void handleSuccess(JSONObject response, boolean fromCache) {
		Log.d("success", response.toString());
	}

	@Override
	public void onError(x volleyError) {
		if (volleyError != null) {
			Log.d("Error", volleyError.toString());
		}
	}
}
