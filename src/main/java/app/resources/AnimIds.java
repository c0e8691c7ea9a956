package app.resources;

import com.garvira.android.R;

/** The app's anim resources under the names the code uses; each field is the R.anim of the same name. */
public final class AnimIds {
    /** Navigation's default enter animation. */
    public static final int defaultEnter = R.anim.nav_default_enter_anim;
    /** Navigation's default exit animation. */
    public static final int defaultExit = R.anim.nav_default_exit_anim;
}
