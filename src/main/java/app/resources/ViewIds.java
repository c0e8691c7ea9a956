package app.resources;

import com.garvira.android.R;

/** The app's id resources under the names the code uses; each field is the R.id of the same name. */
public final class ViewIds {
    public static final int audioBookMiniPlayer = R.id.audioBookMiniPlayer;
    public static final int bottomNavigationView = R.id.bottomNavigationView;
    public static final int fragmentContainer = R.id.fragmentContainer;
    public static final int navHostFragment = R.id.navHostFragment;
    public static final int rootLayout = R.id.rootLayout;
    public static final int searchTabsContainer = R.id.searchTabsContainer;
    public static final int searchViewId = R.id.searchViewId;
    public static final int spyView = R.id.spyView;
    public static final int epoxyModelTag = R.id.epoxyModelTag;
    /** The tab bar's nav host: the code names it both mainNavHost and navHostFragment, one view. */
    public static final int mainNavHost = R.id.navHostFragment;
    public static final int accountSettingsDestination = R.id.accountSettingsDestination;
    public static final int addPaymentCardDialog = R.id.addPaymentCardDialog;
    public static final int adminSearchDialog = R.id.adminSearchDialog;
    public static final int appSettingsDestination = R.id.appSettingsDestination;
    public static final int authorDestination = R.id.authorDestination;
    public static final int bookDestination = R.id.bookDestination;
    public static final int bookReviewDestination = R.id.bookReviewDestination;
    public static final int bookstoreTargetDestination = R.id.bookstoreTargetDestination;
    public static final int courseDestination = R.id.courseDestination;
    public static final int courseSelectorDestination = R.id.courseSelectorDestination;
    public static final int createClassroomDestination = R.id.createClassroomDestination;
    public static final int downloadPurchaseInvoiceDialog = R.id.downloadPurchaseInvoiceDialog;
    public static final int downloadedBooksDestination = R.id.downloadedBooksDestination;
    public static final int feedItemDestination = R.id.feedItemDestination;
    public static final int generalAccountSettingsDestination = R.id.generalAccountSettingsDestination;
    public static final int groupDestination = R.id.groupDestination;
    public static final int groupMembersDestination = R.id.groupMembersDestination;
    public static final int homeDestination = R.id.homeDestination;
    public static final int myBooksDestination = R.id.myBooksDestination;
    public static final int myStatsDestination = R.id.myStatsDestination;
    public static final int notificationsDestination = R.id.notificationsDestination;
    public static final int paymentSettingsDestination = R.id.paymentSettingsDestination;
    public static final int postToFeedDestination = R.id.postToFeedDestination;
    public static final int quoteDestination = R.id.quoteDestination;
    public static final int reactionsPickerDialog = R.id.reactionsPickerDialog;
    public static final int readAloudDestination = R.id.readAloudDestination;
    public static final int readAloudDiscoverDialog = R.id.readAloudDiscoverDialog;
    public static final int redeemMediumEmployeeDialog = R.id.redeemMediumEmployeeDialog;
    public static final int redeemPublisherCreditsDialog = R.id.redeemPublisherCreditsDialog;
    public static final int redeemSimonSchusterDialog = R.id.redeemSimonSchusterDialog;
    public static final int requestFormDialog = R.id.requestFormDialog;
    public static final int schoolDestination = R.id.schoolDestination;
    public static final int searchDestination = R.id.searchDestination;
    public static final int setPasswordDialog = R.id.setPasswordDialog;
    public static final int shelfDestination = R.id.shelfDestination;
    public static final int storeDestination = R.id.storeDestination;
    public static final int teacherBuyBookCalloutDialog = R.id.teacherBuyBookCalloutDialog;
    public static final int thirdPartySoftwareDestination = R.id.thirdPartySoftwareDestination;
    public static final int userDestination = R.id.userDestination;
    public static final int userPurchaseListDestination = R.id.userPurchaseListDestination;
    public static final int search_close_btn = R.id.search_close_btn;
    public static final int search_plate = R.id.search_plate;
    public static final int search_src_text = R.id.search_src_text;
}
