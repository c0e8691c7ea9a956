/*
 * Gathers the app's dimen resource ids as public static final int constants read from R.dimen,
 * grouped by comments. Each field is an id; the size itself comes from Resources, for example
 * getDimension for a float or getDimensionPixelSize for whole pixels.
 */
package app.resources;

import com.garvira.android.R;

/** The app's dimen resources under the names the code uses; each field is the R.dimen of the same name. */
public final class DimenIds {
    /**
     * The six ids ending in Ratio are dimen resources like the rest, so their values are still
     * read through Resources.
     */
    public static final int emojiSizeRatio = R.dimen.emojiSizeRatio;
    public static final int emojiVerticalOffsetRatio = R.dimen.emojiVerticalOffsetRatio;
    public static final int readmojiAnimatedTextSizeRatio = R.dimen.readmojiAnimatedTextSizeRatio;
    public static final int readmojiStaticTextSizeRatio = R.dimen.readmojiStaticTextSizeRatio;
    public static final int readmojiInsetRatio = R.dimen.readmojiInsetRatio;
    public static final int readmojiVerticalOffsetRatio = R.dimen.readmojiVerticalOffsetRatio;
    /**
     * The thumb border size and the thumb size are separate resources.
     */
    public static final int user_profile_thumb_border_size = R.dimen.user_profile_thumb_border_size;
    public static final int user_profile_thumb_size = R.dimen.user_profile_thumb_size;
    public static final int avatarSize = R.dimen.avatarSize;
    // The reader
    public static final int readerLeftMargin = R.dimen.readerLeftMargin;
    public static final int readerRightMargin = R.dimen.readerRightMargin;
    /**
     * itemSpacing here and item_spacing below are two fields pointing at two resources of those
     * names.
     */
    public static final int itemSpacing = R.dimen.itemSpacing;
    public static final int chart_text_size = R.dimen.chart_text_size;
    /**
     * views_H and views_W keep their resources' names as they stand.
     */
    public static final int views_H = R.dimen.views_H;
    public static final int views_W = R.dimen.views_W;

    // Profile, friends, statistics, shelves, settings and their cells.
    public static final int bottom_sheet_landscape_peek_height = R.dimen.bottom_sheet_landscape_peek_height;
    public static final int item_spacing = R.dimen.item_spacing;
    public static final int list_vertical_padding = R.dimen.list_vertical_padding;
    public static final int loadingSpacerHeight = R.dimen.loadingSpacerHeight;
    public static final int section_spacing = R.dimen.section_spacing;
    public static final int shelfFooterSpacing = R.dimen.shelfFooterSpacing;
    public static final int user_miniature_avatar_size = R.dimen.user_miniature_avatar_size;
    /**
     * This id and bottom_sheet_landscape_peek_height, at the head of this group, are separate
     * resources, so each can be changed without the other.
     */
    public static final int bottom_sheet_peek_height = R.dimen.bottom_sheet_peek_height;
    // The generic components, extensions and dialogs
    public static final int buttonRowSpacing = R.dimen.buttonRowSpacing;
    public static final int imageOffset = R.dimen.imageOffset;
    public static final int thumbnailSize = R.dimen.thumbnailSize;
    public static final int popup_content_width = R.dimen.popup_content_width;
    // reader
    public static final int shortcut_icon_size = R.dimen.shortcut_icon_size;
    // feed: begin
    public static final int privacyVignetteSize = R.dimen.privacyVignetteSize;
    /**
     * spacing is a resource of its own, apart from itemSpacing, item_spacing and section_spacing.
     */
    public static final int spacing = R.dimen.spacing;
    // feed: end
    public static final int group_image_size = R.dimen.group_image_size;
    // The bookstore, book, author, search, import and purchase screens
    public static final int authorAvatarSize = R.dimen.authorAvatarSize;
}
