package app.resources;

import com.garvira.android.R;

/** The app's bool resources under the names the code uses; each field is the R.bool of the same name. */
public final class BooleanResources {
    public static final int isPhone = R.bool.isPhone;
}
