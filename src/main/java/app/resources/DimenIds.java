package app.resources;

import com.garvira.android.R;

/** The app's dimen resources under the names the code uses; each field is the R.dimen of the same name. */
public final class DimenIds {
    public static final int emojiSizeRatio = R.dimen.emojiSizeRatio;
    public static final int emojiVerticalOffsetRatio = R.dimen.emojiVerticalOffsetRatio;
    public static final int readmojiAnimatedTextSizeRatio = R.dimen.readmojiAnimatedTextSizeRatio;
    public static final int readmojiStaticTextSizeRatio = R.dimen.readmojiStaticTextSizeRatio;
    public static final int readmojiInsetRatio = R.dimen.readmojiInsetRatio;
    public static final int readmojiVerticalOffsetRatio = R.dimen.readmojiVerticalOffsetRatio;
    public static final int user_profile_thumb_border_size = R.dimen.user_profile_thumb_border_size;
    public static final int user_profile_thumb_size = R.dimen.user_profile_thumb_size;
    public static final int avatarSize = R.dimen.avatarSize;
    // The reader
    public static final int readerLeftMargin = R.dimen.readerLeftMargin;
    public static final int readerRightMargin = R.dimen.readerRightMargin;
    public static final int itemSpacing = R.dimen.itemSpacing;
    public static final int chart_text_size = R.dimen.chart_text_size;
    public static final int views_H = R.dimen.views_H;
    public static final int views_W = R.dimen.views_W;
    // The bookstore, book, author, search, import and purchase screens
    public static final int authorAvatarSize = R.dimen.authorAvatarSize;
}
