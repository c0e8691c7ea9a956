package app.resources;

import com.garvira.android.R;

/** The app's layout resources under the names the code uses; each field is the R.layout of the same name. */
public final class LayoutIds {
    // The reader
    public static final int readerSearchPanel = R.layout.reader_search_panel;
    public static final int appFragmentExplore = R.layout.app_fragment_explore;
    public static final int fragmentFeed = R.layout.fragment_feed;
    public static final int audioBookMiniPlayer = R.layout.audio_book_mini_player;
    public static final int fragmentUserReadingStats = R.layout.fragment_user_reading_stats;
    public static final int stats_user_total_contributions_widget = R.layout.stats_user_total_contributions_widget;
    public static final int widget_user_readings = R.layout.widget_user_readings;
    // reader (wave 3)
    public static final int sheet_form = R.layout.sheet_form;
}
