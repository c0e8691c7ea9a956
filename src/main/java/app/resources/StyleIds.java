package app.resources;

import com.garvira.android.R;

/** The app's style resources under the names the code uses; each field is the R.style of the same name. */
public final class StyleIds {
    public static final int Theme_Garvira = R.style.Theme_Garvira;
}
