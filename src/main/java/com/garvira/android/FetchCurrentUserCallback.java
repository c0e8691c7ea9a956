/*
 * Fetch callback that stores every result, cached or fresh, as the current user and identifies
 * that user for analytics.
 */
package com.garvira.android;

import com.garvira.android.models.User;

final class FetchCurrentUserCallback extends User.Fetch {
	@Override
	public void onSuccess(Object object, boolean fromCache) {
		onUserFetched((User) object, fromCache);
	}

	public void onUserFetched(final User user, boolean fromCache) {
        Application.currentUser = user;
		Application.identifyUser(user);
	}
}
