/*
 * Background push registration: the id returned by com.google.android.gms.b.a_2 for the sender key
 * is posted for the current user and stored through DeviceUtils.
 */
package com.garvira.android;

import android.os.AsyncTask;

import com.garvira.android.utils.DeviceUtils;

import java.io.IOException;

class RegisterDeviceTask extends AsyncTask {
	final Application application;

	RegisterDeviceTask(Application application) {
		this.application = application;
	}

	@Override
	protected Object doInBackground(Object[] params) {
		String msg;
		// An IOException skips both posting and storing; the returned message describes either
		// outcome.
		try {
			String regid = com.google.android.gms.b.a_2.a(application).a("YOUR_GCM_SENDER_ID");
			msg = "Device registered, registration ID=" + regid;
			Application.postDeviceToken(regid);
			DeviceUtils.storeRegistrationId(application, regid);
		} catch (IOException ex) {
			msg = "Error :" + ex.getMessage();
		}

		return msg;
	}
}
