package app.resources;

import com.garvira.android.R;

/** The app's dimen resources under the names the code uses; each field is the R.dimen of the same name. */
public final class DimenIds {
}
