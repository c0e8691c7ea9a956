/*
 * Fetch callback for fetchUser: it ignores cached results and runs the deferred action once a
 * fresh user is stored and identified, or on error.
 */
package com.garvira.android;

import com.a.a.x;
import com.garvira.android.models.User;

final class FetchUserCallback extends User.Fetch {
	final DeferredAction callback;

	FetchUserCallback(DeferredAction callback) {
		this.callback = callback;
	}

	@Override
	public void onSuccess(Object object, boolean fromCache) {
		onUserFetched((User) object, fromCache);
	}

	public void onUserFetched(final User user, boolean fromCache) {
		// Because cached results are skipped, callback runs only after a network result.
		if (!fromCache) {
			Application.currentUser = user;
			Application.identifyUser(user);
			callback.run();
		}
	}

	@Override
	public void onError(x error) {
		callback.run();
	}
}
