/*
 * Gathers drawable resource ids under the field names the rest of the code reads, so callers use
 * DrawableIds instead of R.drawable directly. Each field copies one R.drawable id when the class
 * is initialised; the class has no methods and no other state. Most names are the resource name in
 * camel or snake case, but a few differ from their file name. Some pairs of similar-sounding
 * fields point at two distinct drawables.
 */
package app.resources;

import com.garvira.android.R;

/** The app's drawable resources under the names the code uses; each field is the R.drawable of the same name. */
public final class DrawableIds {
    /**
     * Camel-case fields such as this one point at the snake-case file of the same words, here
     * edu_up_indicator.
     */
    public static final int eduUpIndicator = R.drawable.edu_up_indicator;
    public static final int defaultUpIndicator = R.drawable.default_up_indicator;
    public static final int headerIcon = R.drawable.header_icon;
    public static final int statusSuccess = R.drawable.status_success;
    public static final int statusError = R.drawable.status_error;
    public static final int icon_first_place = R.drawable.icon_first_place;
    public static final int icon_second_place = R.drawable.icon_second_place;
    public static final int icon_third_place = R.drawable.icon_third_place;
    /**
     * The field mixes case, but the resource it reads is icon_small_rank_starry, all lower case
     * with underscores.
     */
    public static final int icon_smallRank_starry = R.drawable.icon_small_rank_starry;
    /**
     * miniPlayerPlay and miniPlayerPause are separate drawables from ic_play_vector and
     * ic_pause_vector in the audio group, so replacing one set leaves the other unchanged.
     */
    public static final int miniPlayerPlay = R.drawable.mini_player_play;
    public static final int miniPlayerPause = R.drawable.mini_player_pause;
    /**
     * offline_illustration and offline further down are two distinct drawables. So are
     * empty_shelves_illustration here and emptyShelfIllustration below.
     */
    public static final int offline_illustration = R.drawable.offline_illustration;
    public static final int empty_shelves_illustration = R.drawable.empty_shelves_illustration;
    public static final int icBack = R.drawable.ic_back;
    public static final int icClose = R.drawable.ic_close;

    /** core: the developer style gallery's sample icons */
    public static final int sampleIcon = R.drawable.sample_icon;
    public static final int sampleAccessoryIcon = R.drawable.sample_accessory_icon;
    // Profile, friends, statistics, shelves, settings and their cells.
    public static final int emptyClassrooms = R.drawable.empty_classrooms;
    public static final int emptyShelfIllustration = R.drawable.empty_shelf_illustration;
    public static final int emptyUploadsIllustration = R.drawable.empty_uploads_illustration;
    public static final int filter_books_empty = R.drawable.filter_books_empty;
    /**
     * googleClassroomIcon and microsoftIcon are separate from ic_google_classroom_icon and
     * ic_microsoft_classroom_icon further down, so each brand has two drawable files.
     */
    public static final int googleClassroomIcon = R.drawable.google_classroom_icon;
    public static final int libraryStatusRead = R.drawable.library_status_read;
    public static final int libraryStatusReading = R.drawable.library_status_reading;
    public static final int libraryStatusWantsToRead = R.drawable.library_status_wants_to_read;
    public static final int microsoftIcon = R.drawable.microsoft_icon;
    public static final int noFriendsIllustration = R.drawable.no_friends_illustration;
    public static final int noGroupsImage = R.drawable.no_groups_image;
    public static final int noPurchases = R.drawable.no_purchases;
    public static final int offline = R.drawable.offline;
    public static final int reading_activity_empty = R.drawable.reading_activity_empty;
    public static final int reading_activity_empty_form = R.drawable.reading_activity_empty_form;
    // The generic components, extensions and dialogs
    public static final int popup_background = R.drawable.popup_background;
    // reader
    public static final int publisherCoin = R.drawable.publisher_coin;
    public static final int ic_book_shortcut = R.drawable.ic_book_shortcut;
    // audio: the audiobook player, its sheets and notification, read-alouds.
    public static final int ic_notification = R.drawable.ic_notification;
    public static final int ic_play_vector = R.drawable.ic_play_vector;
    public static final int ic_pause_vector = R.drawable.ic_pause_vector;
    public static final int audiobookPrevious = R.drawable.audiobook_previous;
    public static final int audiobookNext = R.drawable.audiobook_next;
    public static final int audiobookRewind = R.drawable.audiobook_rewind;
    public static final int audiobookFastForward = R.drawable.audiobook_fast_forward;
    // feed: begin
    public static final int privacyMe = R.drawable.ic_privacy_me;
    public static final int privacyFriends = R.drawable.ic_privacy_friends;
    public static final int privacyEverybody = R.drawable.ic_privacy_everybody;
    public static final int privacyClassmates = R.drawable.ic_privacy_classmates;
    public static final int privacySchoolmates = R.drawable.ic_privacy_schoolmates;
    public static final int privacyCourse = R.drawable.ic_privacy_course;
    public static final int privacySchool = R.drawable.ic_privacy_school;
    /**
     * This field's name differs from its resource: avatarPlaceholder reads
     * R.drawable.default_avatar, so a search of the drawables for avatar_placeholder finds
     * nothing.
     */
    public static final int avatarPlaceholder = R.drawable.default_avatar;
    // feed: end
    public static final int emptyCoursesIllustration = R.drawable.empty_courses_illustration;
    public static final int ic_google_classroom_icon = R.drawable.ic_google_classroom_icon;
    public static final int ic_microsoft_classroom_icon = R.drawable.ic_microsoft_classroom_icon;
    /**
     * group_placeholder and groupPlaceholder both hold R.drawable.group_placeholder, so replacing
     * that one file changes what both names show.
     */
    public static final int group_placeholder = R.drawable.group_placeholder;
    public static final int groupPlaceholder = R.drawable.group_placeholder;
    /**
     * emptyCoursesImage and emptyCoursesIllustration point at different drawables,
     * empty_courses_image and empty_courses_illustration.
     */
    public static final int emptyCoursesImage = R.drawable.empty_courses_image;
    // The bookstore, book, author, search, import and purchase screens
    public static final int deleteIcon = R.drawable.delete_icon;
    public static final int downloadIcon = R.drawable.download_icon;
    public static final int ic_collapse = R.drawable.ic_collapse;
    public static final int ic_expand = R.drawable.ic_expand;
    public static final int pinIcon = R.drawable.pin_icon;
    public static final int recentSearchesEmptyImage = R.drawable.recent_searches_empty_image;
    public static final int requestIcon = R.drawable.request_icon;
    public static final int reviewIcon = R.drawable.review_icon;
}
