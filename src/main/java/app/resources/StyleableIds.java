/*
 * Holds styleable attribute arrays and their attribute indices for the themable views. Each array,
 * such as ThemableButton, is what obtainStyledAttributes takes. The matching int, such as
 * ThemableButton_style, is the index into the returned TypedArray, so the two are used as a pair.
 */
package app.resources;

import com.garvira.android.R;

/** The app's styleable resources under the names the code uses; each field is the R.styleable of the same name. */
public final class StyleableIds {
    public static final int[] ThemableButton = R.styleable.ThemableButton;
    public static final int ThemableButton_style = R.styleable.ThemableButton_style;
    public static final int[] ThemableImageButton = R.styleable.ThemableImageButton;
    public static final int ThemableImageButton_style = R.styleable.ThemableImageButton_style;
    public static final int[] ThemableImageView = R.styleable.ThemableImageView;
    public static final int ThemableImageView_style = R.styleable.ThemableImageView_style;
    public static final int[] ThemableSwitch = R.styleable.ThemableSwitch;
    /**
     * The switch, text view and seek bar index their own attribute names (switchStyle,
     * themableTextStyle, seekBarStyle) rather than style.
     */
    public static final int ThemableSwitch_switchStyle = R.styleable.ThemableSwitch_switchStyle;
    public static final int[] ThemableTextView = R.styleable.ThemableTextView;
    public static final int ThemableTextView_themableTextStyle = R.styleable.ThemableTextView_themableTextStyle;
    public static final int[] ThemableSeekBar = R.styleable.ThemableSeekBar;
    public static final int ThemableSeekBar_seekBarStyle = R.styleable.ThemableSeekBar_seekBarStyle;
}
