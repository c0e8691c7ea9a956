package app.resources;

import com.garvira.android.R;

/** The app's plurals resources under the names the code uses; each field is the R.plurals of the same name. */
public final class PluralIds {
    public static final int pagesReadQuantity = R.plurals.pagesReadQuantity;
    public static final int contributionsQuantity = R.plurals.contributionsQuantity;
}
