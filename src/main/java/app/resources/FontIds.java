package app.resources;

import com.garvira.android.R;

/** The app's font resources under the names the code uses; each field is the R.font of the same name. */
public final class FontIds {
    public static final int body = R.font.body;
    public static final int bold = R.font.bold;
    public static final int emphasis = R.font.emphasis;
    public static final int font = R.font.font;
    public static final int goal_line_font = R.font.goal_line_font;
    public static final int italic = R.font.italic;
    public static final int primary = R.font.primary;
    public static final int inputFont = R.font.input_font;
}
