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
    // The bookstore, book, author, search, import and purchase screens
    public static final int purchase_item_credits = R.plurals.purchase_item_credits;
    public static final int redeemCreditsMessage = R.plurals.redeemCreditsMessage;
}
