package app.resources;

import com.garvira.android.R;

/** The app's menu resources under the names the code uses; a camel-case name points at the lower-case file. */
public final class ResourceMenus {
    public static final int feed_item_comment_cell_options_menu = R.menu.feed_item_comment_cell_options_menu;
    // The bookstore, book, author, search, import and purchase screens
    public static final int bookCell = R.menu.book_cell;
    public static final int bookMenu = R.menu.book_menu;
}
