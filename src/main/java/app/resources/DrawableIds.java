package app.resources;

import com.garvira.android.R;

/** The app's drawable resources under the names the code uses; each field is the R.drawable of the same name. */
public final class DrawableIds {
    public static final int eduUpIndicator = R.drawable.edu_up_indicator;
    public static final int defaultUpIndicator = R.drawable.default_up_indicator;
    public static final int headerIcon = R.drawable.header_icon;
    public static final int statusSuccess = R.drawable.status_success;
    public static final int statusError = R.drawable.status_error;
    public static final int icon_first_place = R.drawable.icon_first_place;
    public static final int icon_second_place = R.drawable.icon_second_place;
    public static final int icon_third_place = R.drawable.icon_third_place;
    public static final int icon_smallRank_starry = R.drawable.icon_small_rank_starry;
    public static final int miniPlayerPlay = R.drawable.mini_player_play;
    public static final int miniPlayerPause = R.drawable.mini_player_pause;
    public static final int offline_illustration = R.drawable.offline_illustration;
    public static final int empty_shelves_illustration = R.drawable.empty_shelves_illustration;
    public static final int icBack = R.drawable.ic_back;
    public static final int icClose = R.drawable.ic_close;
    // The bookstore, book, author, search, import and purchase screens
    public static final int avatarPlaceholder = R.drawable.avatar_placeholder;
    public static final int deleteIcon = R.drawable.delete_icon;
    public static final int downloadIcon = R.drawable.download_icon;
    public static final int ic_collapse = R.drawable.ic_collapse;
    public static final int ic_expand = R.drawable.ic_expand;
    public static final int pinIcon = R.drawable.pin_icon;
    public static final int recentSearchesEmptyImage = R.drawable.recent_searches_empty_image;
    public static final int requestIcon = R.drawable.request_icon;
    public static final int reviewIcon = R.drawable.review_icon;
}
