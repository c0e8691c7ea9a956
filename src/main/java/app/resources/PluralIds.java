package app.resources;

import com.garvira.android.R;

/** The app's plurals resources under the names the code uses; each field is the R.plurals of the same name. */
public final class PluralIds {
    public static final int pagesReadQuantity = R.plurals.pagesReadQuantity;
    public static final int contributionsQuantity = R.plurals.contributionsQuantity;
    // The reader
    public static final int searchResults = R.plurals.searchResults;
    public static final int in_n_books = R.plurals.in_n_books;
    public static final int in_n_days = R.plurals.in_n_days;
    public static final int deleteBooksTitle = R.plurals.deleteBooksTitle;
    public static final int deleteBooksMessage = R.plurals.deleteBooksMessage;
    public static final int group_books_count = R.plurals.group_books_count;
    public static final int group_members_count = R.plurals.group_members_count;
    public static final int inactiveStudentsCount = R.plurals.inactiveStudentsCount;
}
