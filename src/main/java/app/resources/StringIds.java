package app.resources;

import com.garvira.android.R;

/** The app's string resources under the names the code uses; each field is the R.string of the same name. */
public final class StringIds {
    public static final int emailChooserTitle = R.string.emailChooserTitle;
}
