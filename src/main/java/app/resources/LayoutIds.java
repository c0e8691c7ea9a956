package app.resources;

import com.garvira.android.R;

/** The app's layout resources under the names the code uses; each field is the R.layout of the same name. */
public final class LayoutIds {
    // The reader
    public static final int readerSearchPanel = R.layout.reader_search_panel;
}
