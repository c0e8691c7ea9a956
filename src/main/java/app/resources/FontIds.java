package app.resources;

import com.garvira.android.R;

/** The app's font resources under the names the code uses; each field is the R.font of the same name. */
public final class FontIds {
}
