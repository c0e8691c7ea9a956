package app.resources;

import com.garvira.android.R;

/** The app's color resources under the names the code uses; each field is the R.color of the same name. */
public final class ColorIds {
    public static final int statusBar = R.color.statusBar;
}
