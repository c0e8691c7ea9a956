package app.resources;

import com.garvira.android.R;

/** The app's styleable resources under the names the code uses; each field is the R.styleable of the same name. */
public final class StyleableIds {
}
