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

    // Profile, friends, statistics, shelves, settings and their cells.
    public static final int courses = R.plurals.courses;
    public static final int coursesCount = R.plurals.coursesCount;
    public static final int groups = R.plurals.groups;
    public static final int students = R.plurals.students;
    public static final int teachers = R.plurals.teachers;
    // The generic components, extensions and dialogs
    public static final int teacher = R.plurals.teacher;
    public static final int days = R.plurals.days;
    public static final int hours = R.plurals.hours;
    public static final int minutes = R.plurals.minutes;
    public static final int seconds = R.plurals.seconds;
    // reader
    public static final int assetCount = R.plurals.assetCount;
    // feed: begin
    public static final int colorHighlightCount = R.plurals.color_highlight_count;
    public static final int course_forms_count = R.plurals.course_forms_count;
    public static final int course_students_count = R.plurals.course_students_count;
    // feed: end
    public static final int group_books_count = R.plurals.group_books_count;
    public static final int group_members_count = R.plurals.group_members_count;
    public static final int inactiveStudentsCount = R.plurals.inactiveStudentsCount;
    // The bookstore, book, author, search, import and purchase screens
    public static final int purchase_item_credits = R.plurals.purchase_item_credits;
    public static final int redeemCreditsMessage = R.plurals.redeemCreditsMessage;
}
