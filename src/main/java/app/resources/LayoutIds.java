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
    // reader
    public static final int sheet_form = R.layout.sheet_form;

    // Profile, friends, statistics, shelves, settings and their cells.
    public static final int fragmentUserPurchaseList = R.layout.fragment_user_purchase_list;
    public static final int fragment_filter_books_bottom_sheet = R.layout.fragment_filter_books_bottom_sheet;
    public static final int fragment_third_party_software = R.layout.fragment_third_party_software;
    // The generic components, extensions and dialogs
    public static final int me___include_list_empty = R.layout.me___include_list_empty;
    public static final int include_content_host = R.layout.include_content_host;
    // feed: begin
    public static final int me___feed_item_context_header = R.layout.me_feed_item_context_header;
    public static final int activityQuoteShare = R.layout.activity_quote_share;
    public static final int fragmentPostToFeed = R.layout.fragment_post_to_feed;
    // feed: end
    public static final int fragmentSchool = R.layout.fragment_school;
    public static final int recyclerview = R.layout.fragment_epoxy_recycler;
    // The bookstore, book, author, search, import and purchase screens
    public static final int fragmentAllSearchResults = R.layout.fragment_all_search_results;
    public static final int fragmentAuthor = R.layout.fragment_author;
    public static final int fragmentBook = R.layout.fragment_book;
}
