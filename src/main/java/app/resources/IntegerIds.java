package app.resources;

import com.garvira.android.R;

/** The app's integer resources under the names the code uses; each field is the R.integer of the same name. */
public final class IntegerIds {
    // The reader
    public static final int animationDuration = R.integer.animationDuration;
}
