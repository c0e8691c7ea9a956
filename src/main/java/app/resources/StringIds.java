package app.resources;

import com.garvira.android.R;

/** The app's string resources under the names the code uses; each field is the R.string of the same name. */
public final class StringIds {
    public static final int emailChooserTitle = R.string.emailChooserTitle;
    public static final int APPLE_AUTH_URI = R.string.APPLE_AUTH_URI;
    public static final int APPLE_CLIENT_ID = R.string.APPLE_CLIENT_ID;
    public static final int APPLE_REDIRECT_URI = R.string.APPLE_REDIRECT_URI;
    public static final int APPLE_WEB_REDIRECT_URI = R.string.APPLE_WEB_REDIRECT_URI;
    public static final int MICROSOFT_AUTH_URI = R.string.MICROSOFT_AUTH_URI;
    public static final int MICROSOFT_CLIENT_ID = R.string.MICROSOFT_CLIENT_ID;
    public static final int MICROSOFT_REDIRECT_URI = R.string.MICROSOFT_REDIRECT_URI;
    public static final int HARPERCOLLINS_AUTH_URI = R.string.HARPERCOLLINS_AUTH_URI;
    public static final int HARPERCOLLINS_CLIENT_ID = R.string.HARPERCOLLINS_CLIENT_ID;
    public static final int HARPERCOLLINS_REDIRECT_URI = R.string.HARPERCOLLINS_REDIRECT_URI;
    public static final int MILLSANDBOON_AUTH_URI = R.string.MILLSANDBOON_AUTH_URI;
    public static final int MILLSANDBOON_CLIENT_ID = R.string.MILLSANDBOON_CLIENT_ID;
    public static final int MILLSANDBOON_REDIRECT_URI = R.string.MILLSANDBOON_REDIRECT_URI;
    public static final int SIMON_SCHUSTER_AUTH_URI = R.string.SIMON_SCHUSTER_AUTH_URI;
    public static final int SIMON_SCHUSTER_CLIENT_ID = R.string.SIMON_SCHUSTER_CLIENT_ID;
    public static final int SIMON_SCHUSTER_REDIRECT_URI = R.string.SIMON_SCHUSTER_REDIRECT_URI;
    public static final int googleServerClientId = R.string.googleServerClientId;
    public static final int tokenRevokedMessage = R.string.tokenRevokedMessage;
    public static final int assetsChannelName = R.string.assetsChannelName;
    public static final int socialChannelName = R.string.socialChannelName;
    public static final int audioBooksChannelName = R.string.audioBooksChannelName;
    public static final int endBookChannelName = R.string.endBookChannelName;
    public static final int errorEmailAlreadyUsed = R.string.errorEmailAlreadyUsed;
    public static final int errorUsernameAlreadyUsed = R.string.errorUsernameAlreadyUsed;
    public static final int errorGeneric = R.string.errorGeneric;
    public static final int errorInvalidUsername = R.string.errorInvalidUsername;
    public static final int errorInvalidEmail = R.string.errorInvalidEmail;
    public static final int errorPasswordTooWeak = R.string.errorPasswordTooWeak;
    public static final int errorForbidden = R.string.errorForbidden;
    public static final int errorNotFound = R.string.errorNotFound;
}
