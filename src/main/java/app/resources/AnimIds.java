package app.resources;

import com.garvira.android.R;

/** The app's anim resources under the names the code uses; each field is the R.anim of the same name. */
public final class AnimIds {
}
