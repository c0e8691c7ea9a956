package app.resources;

import com.garvira.android.R;

/** The app's dimen resources under the names the code uses; each field is the R.dimen of the same name. */
public final class DimenIds {
    public static final int user_profile_thumb_border_size = R.dimen.user_profile_thumb_border_size;
    public static final int user_profile_thumb_size = R.dimen.user_profile_thumb_size;
}
