package app.resources;

import com.garvira.android.R;

/** The app's string resources under the names the code uses; each field is the R.string of the same name. */
public final class StringIds {
    public static final int emailChooserTitle = R.string.emailChooserTitle;
    public static final int errorEmailAlreadyUsed = R.string.errorEmailAlreadyUsed;
    public static final int errorUsernameAlreadyUsed = R.string.errorUsernameAlreadyUsed;
    public static final int errorGeneric = R.string.errorGeneric;
    public static final int errorInvalidUsername = R.string.errorInvalidUsername;
    public static final int errorInvalidEmail = R.string.errorInvalidEmail;
    public static final int errorPasswordTooWeak = R.string.errorPasswordTooWeak;
    public static final int errorForbidden = R.string.errorForbidden;
    public static final int errorNotFound = R.string.errorNotFound;
}
