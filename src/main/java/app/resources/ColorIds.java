/*
 * Gathers the app's color resource ids as public static final int constants read from R.color,
 * grouped by comments. Each field holds an id, not a color value; turning it into a color needs a
 * Context or Resources, for example ContextCompat.getColor. Several groups are sets of one name
 * ending in Black, Gray, Sepia and White, in Dark and Light, or in a plain and a _dark_theme form.
 */
package app.resources;

import com.garvira.android.R;

/** The app's color resources under the names the code uses; each field is the R.color of the same name. */
public final class ColorIds {
    /**
     * Each initializer names an R.color field, so renaming or removing a color resource breaks the
     * build here until this line changes too.
     */
    public static final int statusBar = R.color.statusBar;
    public static final int defaultBackground = R.color.defaultBackground;
    /**
     * The accent set has only Dark, Sepia and White, with no Black or Gray.
     */
    public static final int accentDark = R.color.accentDark;
    public static final int accentSepia = R.color.accentSepia;
    public static final int accentWhite = R.color.accentWhite;
    /**
     * Background, card, divider and toolbarIcon each come in Black, Gray, Sepia and White, so code
     * choosing by one of those names finds a match in each of the four sets.
     */
    public static final int backgroundBlack = R.color.backgroundBlack;
    public static final int backgroundGray = R.color.backgroundGray;
    public static final int backgroundSepia = R.color.backgroundSepia;
    public static final int backgroundWhite = R.color.backgroundWhite;
    /**
     * buttonIcon and selectable come only as Dark and Light, not in the four-name sets.
     */
    public static final int buttonIconDark = R.color.buttonIconDark;
    public static final int buttonIconLight = R.color.buttonIconLight;
    public static final int cardBlack = R.color.cardBlack;
    public static final int cardGray = R.color.cardGray;
    public static final int cardSepia = R.color.cardSepia;
    public static final int cardWhite = R.color.cardWhite;
    public static final int circleButtonBackground = R.color.circleButtonBackground;
    /**
     * These fields keep the snake_case names of their resources, unlike the camelCase fields
     * above.
     */
    public static final int color_app_base_black = R.color.color_app_base_black;
    public static final int color_app_borders_gray = R.color.color_app_borders_gray;
    public static final int color_app_borders_gray_dark_theme = R.color.color_app_borders_gray_dark_theme;
    /**
     * Each switch thumb and track id has a partner ending in _dark_theme; these are separate
     * resources, so both must exist.
     */
    public static final int color_on_off_switch_thumb_enabled = R.color.color_on_off_switch_thumb_enabled;
    public static final int color_on_off_switch_thumb_enabled_dark_theme = R.color.color_on_off_switch_thumb_enabled_dark_theme;
    public static final int color_on_off_switch_track_enabled = R.color.color_on_off_switch_track_enabled;
    public static final int color_on_off_switch_track_enabled_dark_theme = R.color.color_on_off_switch_track_enabled_dark_theme;
    public static final int color_select_switch_thumb_enabled = R.color.color_select_switch_thumb_enabled;
    public static final int color_select_switch_thumb_enabled_dark_theme = R.color.color_select_switch_thumb_enabled_dark_theme;
    public static final int color_select_switch_track_enabled = R.color.color_select_switch_track_enabled;
    public static final int color_select_switch_track_enabled_dark_theme = R.color.color_select_switch_track_enabled_dark_theme;
    public static final int color_white = R.color.color_white;
    public static final int dividerBlack = R.color.dividerBlack;
    public static final int dividerGray = R.color.dividerGray;
    public static final int dividerSepia = R.color.dividerSepia;
    public static final int dividerWhite = R.color.dividerWhite;
    /**
     * The highlight ids point at highlight* resources, which are separate from the
     * feed_highlight_* ids further down.
     */
    public static final int highlightBlue = R.color.highlightBlue;
    public static final int highlightGreen = R.color.highlightGreen;
    public static final int highlightRed = R.color.highlightRed;
    public static final int highlightYellow = R.color.highlightYellow;
    public static final int iconWhite = R.color.iconWhite;
    public static final int navigationIcon = R.color.navigationIcon;
    /**
     * Secondary text has only Sepia and White ids, while text has Dark, Sepia and White.
     */
    public static final int secondaryTextSepia = R.color.secondaryTextSepia;
    public static final int secondaryTextWhite = R.color.secondaryTextWhite;
    public static final int selectableDark = R.color.selectableDark;
    public static final int selectableLight = R.color.selectableLight;
    public static final int textDark = R.color.textDark;
    public static final int textSepia = R.color.textSepia;
    public static final int textWhite = R.color.textWhite;
    public static final int toolbarIconBlack = R.color.toolbarIconBlack;
    public static final int toolbarIconGray = R.color.toolbarIconGray;
    public static final int toolbarIconSepia = R.color.toolbarIconSepia;
    public static final int toolbarIconWhite = R.color.toolbarIconWhite;
    /**
     * The seekbar stroke ids use lowercase black, gray, sepia and white in both the field and the
     * resource names.
     */
    public static final int progress_seekbar_black_theme_stroke = R.color.progress_seekbar_black_theme_stroke;
    public static final int progress_seekbar_gray_theme_stroke = R.color.progress_seekbar_gray_theme_stroke;
    public static final int progress_seekbar_sepia_theme_stroke = R.color.progress_seekbar_sepia_theme_stroke;
    public static final int progress_seekbar_white_theme_stroke = R.color.progress_seekbar_white_theme_stroke;
    public static final int user_profile_thumb_border_active = R.color.user_profile_thumb_border_active;
    public static final int defaultIconTint = R.color.defaultIconTint;
    public static final int defaultTitleText = R.color.defaultTitleText;
    public static final int headerIconTint = R.color.headerIconTint;
    public static final int separatorColor = R.color.separatorColor;
    /**
     * title_text and body_text are fields of their own, distinct from defaultTitleText and from
     * bodyText below; each points at its own resource.
     */
    public static final int title_text = R.color.title_text;
    public static final int body_text = R.color.body_text;
    public static final int success = R.color.success;
    public static final int error = R.color.error;
    public static final int passwordToggle = R.color.passwordToggle;
    // The reader
    public static final int colorPeekDefault = R.color.colorPeekDefault;
    /**
     * The peek ids are Default, Gray and White, three in all.
     */
    public static final int colorPeekGray = R.color.colorPeekGray;
    public static final int colorPeekWhite = R.color.colorPeekWhite;
    public static final int darkIcon = R.color.darkIcon;
    public static final int lightIcon = R.color.lightIcon;
    public static final int section_spacer_background = R.color.section_spacer_background;
    /**
     * Bar colors come as Top and Bottom pairs, one pair for the below-goal bar and one for the
     * default bar.
     */
    public static final int belowGoalBarBottomColor = R.color.belowGoalBarBottomColor;
    public static final int belowGoalBarTopColor = R.color.belowGoalBarTopColor;
    public static final int chart_label_color = R.color.chart_label_color;
    public static final int defaultBarBottomColor = R.color.defaultBarBottomColor;
    public static final int defaultBarTopColor = R.color.defaultBarTopColor;
    public static final int goalLegendColor = R.color.goalLegendColor;
    public static final int goalLineColor = R.color.goalLineColor;
    /**
     * gray2, gray4 and green3 keep their resources' names as they stand.
     */
    public static final int gray2 = R.color.gray2;
    public static final int gray4 = R.color.gray4;
    public static final int green3 = R.color.green3;
    public static final int grid_color = R.color.grid_color;
    public static final int legend_text_color = R.color.legend_text_color;

    /** core: the developer style gallery */
    public static final int separator = R.color.separator;
    // Profile, friends, statistics, shelves, settings and their cells.
    public static final int avatarPlaceholder = R.color.avatarPlaceholder;
    /**
     * There are two Google tint ids, one for a button and one for a cell.
     */
    public static final int googleButtonTint = R.color.googleButtonTint;
    public static final int googleCellTint = R.color.googleCellTint;
    public static final int highlight = R.color.highlight;
    public static final int unreadBackground = R.color.unreadBackground;
    // The generic components, extensions and dialogs
    public static final int clickableText = R.color.clickableText;
    /**
     * iconTint is a separate id from defaultIconTint and headerIconTint above.
     */
    public static final int iconTint = R.color.iconTint;
    public static final int emphasis = R.color.emphasis;
    public static final int bottom_sheet_background = R.color.bottom_sheet_background;
    // reader
    public static final int maxAmount = R.color.maxAmount;
    public static final int dialogBackground = R.color.dialogBackground;
    // feed: begin
    public static final int privacyIconTint = R.color.privacyIconTint;
    /**
     * privacyIconTint and linkText keep their resources' names, as the fields before them do.
     */
    public static final int linkText = R.color.linkText;
    /**
     * The field name divider differs from its resource, feed_divider, so ColorIds.divider resolves
     * to that feed color; dividerBlack to dividerWhite above are separate resources.
     */
    public static final int divider = R.color.feed_divider;
    /**
     * The four feedHighlight fields map onto snake_case resources: feedHighlightYellow is
     * R.color.feed_highlight_yellow, and green, blue and red follow the same pattern.
     */
    public static final int feedHighlightYellow = R.color.feed_highlight_yellow;
    public static final int feedHighlightGreen = R.color.feed_highlight_green;
    public static final int feedHighlightBlue = R.color.feed_highlight_blue;
    public static final int feedHighlightRed = R.color.feed_highlight_red;
    // feed: end
    public static final int syncingTextColor = R.color.syncingTextColor;
    /**
     * background is a resource of its own, distinct from defaultBackground and from the four
     * background* set members.
     */
    public static final int background = R.color.background;
    public static final int headerText = R.color.headerText;
    public static final int detailsText = R.color.detailsText;
    // The bookstore, book, author, search, import and purchase screens
    public static final int activeTint = R.color.activeTint;
    /**
     * bodyText and body_text are two fields pointing at two resources of those names.
     */
    public static final int bodyText = R.color.bodyText;
    public static final int inactiveTint = R.color.inactiveTint;
    public static final int noResultsText = R.color.noResultsText;
}
