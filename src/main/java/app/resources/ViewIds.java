package app.resources;

import com.garvira.android.R;

/** The app's id resources under the names the code uses; each field is the R.id of the same name. */
public final class ViewIds {
}
