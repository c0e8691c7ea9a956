package app.resources;

import com.garvira.android.R;

/** The app's id resources under the names the code uses; each field is the R.id of the same name. */
public final class ViewIds {
    public static final int search_close_btn = R.id.search_close_btn;
    public static final int search_plate = R.id.search_plate;
    public static final int search_src_text = R.id.search_src_text;
}
