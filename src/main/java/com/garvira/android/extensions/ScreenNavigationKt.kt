package com.garvira.android.extensions

import android.app.Activity
import android.app.ActivityManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import androidx.annotation.IdRes
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.navigation.NavDeepLinkBuilder
import androidx.navigation.NavDestination
import androidx.navigation.NavOptions
import androidx.navigation.Navigator
import androidx.navigation.findNavController
import androidx.navigation.fragment.FragmentNavigator
import androidx.navigation.fragment.FragmentNavigatorExtras
import androidx.navigation.fragment.findNavController
import com.garvira.android.features.admin.AdminSearchDialogFragment
import com.garvira.android.features.author.AuthorFragment
import com.garvira.android.features.book.BookFragment
import com.garvira.android.features.book.BookReviewFragment
import com.garvira.android.features.book.CourseSelectorFragment
import com.garvira.android.features.book.RequestFormDialogFragment
import com.garvira.android.features.book.TeacherBuyBookCalloutDialogFragment
import com.garvira.android.features.bookpurchase.RedeemMediumEmployeeDialogFragment
import com.garvira.android.features.bookpurchase.RedeemPublisherCreditsDialogFragment
import com.garvira.android.features.bookpurchase.RedeemSimonSchusterDialogFragment
import com.garvira.android.features.books.fragments.DownloadedBooksFragment
import com.garvira.android.features.courses.CourseFragment
import com.garvira.android.features.courses.CreateClassroomFragment
import com.garvira.android.features.feed.fragments.FeedItemFragment
import com.garvira.android.features.feed.fragments.PostToFeedFragment
import com.garvira.android.features.group.activities.GroupFragment
import com.garvira.android.features.group.activities.GroupMembersFragment
import com.garvira.android.features.login.SetPasswordDialogFragment
import com.garvira.android.features.more.AccountSettingsFragment
import com.garvira.android.features.more.AddPaymentCardDialogFragment
import com.garvira.android.features.more.AppSettingsFragment
import com.garvira.android.features.more.GeneralAccountSettingsFragment
import com.garvira.android.features.more.PaymentSettingsFragment
import com.garvira.android.features.more.ThirdPartySoftwareFragment
import com.garvira.android.features.notifications.fragments.NotificationsFragment
import com.garvira.android.features.quote.QuoteFragment
import com.garvira.android.features.reactions.ReactionTarget
import com.garvira.android.features.reactions.ReactionsPickerBottomSheetDialogFragment
import com.garvira.android.features.readaloud.ReadAloudDiscoverDialogFragment
import com.garvira.android.features.readaloud.ReadAloudFragment
import com.garvira.android.features.reader.activities.ReaderActivity
import com.garvira.android.features.reader.activities.ReaderFeedActivity
import com.garvira.android.features.reader.activities.ReaderTocActivity
import com.garvira.android.features.schools.SchoolFragment
import com.garvira.android.features.search.SearchFragment
import com.garvira.android.features.shelves.ShelfFragment
import com.garvira.android.features.user.DownloadPurchaseInvoiceDialogFragment
import com.garvira.android.features.user.UserPurchaseListFragment
import com.garvira.android.features.user.fragments.UserFragment
import com.garvira.android.flux.states.AppState
import com.garvira.android.flux.states.HomeTab
import com.garvira.android.flux.states.StoreRef
import com.garvira.android.models.BookstoreTarget
import com.garvira.android.models.FeedType
import com.garvira.android.models.Price
import com.garvira.android.models.QuoteRef
import com.garvira.android.models.ReadingContext
import com.garvira.android.models.Shelf
import com.garvira.android.models.UserReport
import com.garvira.android.tabbar.TabbarMainActivity
import com.garvira.android.ui.HostActivity
import tw.geothings.rekotlin.StoreType
import app.analytics.AnalyticsTracker
import app.analytics.formMetadata
import app.resources.AnimIds
import app.resources.MiscResourceIds
import app.resources.StringIds
import app.resources.ViewIds
import org.koin.core.component.KoinComponent
import kotlin.reflect.KClass
import kotlin.reflect.full.primaryConstructor

fun Context.openGroup(groupId: String, args: GroupMembersFragment.Args? = null) {
  navigateWithFallback(
      ViewIds.groupDestination,
      GroupFragment::class,
      Bundle().apply {
        putGroupId(groupId)
        // Null args are passed on as they are; how the fragment treats them is up to
        // putGroupMembersArgs.
        putGroupMembersArgs(args)
      })
}

fun Context.navigateToHomeTab(homeTab: HomeTab) {
  // Without an AppCompat activity the tab switch is silently dropped.
  val controller = findAppCompatActivity()?.navController() ?: return
  // Single-top keeps a reselected tab from stacking a second copy of the same destination.
  controller.navigate(
      homeTab.menuItemId,
      null,
      NavOptions.Builder()
          .setLaunchSingleTop(true)
          .setEnterAnim(androidx.navigation.ui.R.anim.nav_default_enter_anim)
          .setExitAnim(androidx.navigation.ui.R.anim.nav_default_exit_anim)
          .setPopEnterAnim(androidx.navigation.ui.R.anim.nav_default_pop_enter_anim)
          .setPopExitAnim(androidx.navigation.ui.R.anim.nav_default_pop_exit_anim)
          .build())
}

fun Context.bringTabbarToFront() {
  val activityManager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
  // Matches tasks by the fully qualified class name of their base activity, so only a task started
  // at TabbarMainActivity counts.
  val tabbarTask =
      activityManager.appTasks.find {
        it.taskInfo.baseIntent.component?.className == TabbarMainActivity::class.qualifiedName
      }
  when (tabbarTask) {
    // No such task exists, so a new TabbarMainActivity is started instead of reusing one.
    null -> {
      @Suppress("DEPRECATION")
      val intent =
          Intent(this, TabbarMainActivity::class.java)
              .apply { addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET) }
      startActivity(intent)
    }
    else -> tabbarTask.moveToFront()
  }
}

/**
 * Picks how a destination opens from the activity that hosts this context. The tab bar navigates
 * in place. The reader activities either host the fragment alone or deep-link back into the tab
 * bar. Any other context gets a standalone HostActivity.
 */
private fun Context.navigateWithFallback(
    @IdRes id: Int,
    fragmentClass: KClass<out Fragment>,
    args: Bundle? = null,
    allowFragment: Boolean = false,
    navigatorExtras: Navigator.Extras? = null) {
  when (val activity = findAppCompatActivity()) {
    is TabbarMainActivity -> {
      // The default enter and exit animations are set only when no navigator extras are given.
      // With extras, the options are null, so the extras' transitions run without a competing
      // animation.
      val options =
          if (navigatorExtras == null) {
            NavOptions.Builder()
                .setEnterAnim(AnimIds.defaultEnter)
                .setExitAnim(AnimIds.defaultExit)
                .build()
          } else null
      activity.navController().navigate(id, args, options, navigatorExtras)
    }
    is ReaderActivity,
    is ReaderFeedActivity,
    is ReaderTocActivity ->
        if (allowFragment) {
          HostActivity.start(this, fragmentClass, args)
        } else {
          // Without allowFragment, the destination opens through the main graph inside
          // TabbarMainActivity, not inside the reader's own task.
          createDeepLinkPendingIntent(id, args).send()
        }
    else -> HostActivity.start(this, fragmentClass, args)
  }
}

fun Context.openNotifications() {
  navigateWithFallback(
      ViewIds.notificationsDestination, NotificationsFragment::class, null)
}

fun Context.openPaymentSettings() {
  navigateWithFallback(
      ViewIds.paymentSettingsDestination, PaymentSettingsFragment::class, null)
}

fun Context.openPostToFeed(feedType: FeedType, feedItemId: String? = null) {
  navigateWithFallback(
      ViewIds.postToFeedDestination,
      PostToFeedFragment::class,
      Bundle().apply {
        putFeedType(feedType)
        putFeedItemId(feedItemId)
      })
}

fun Context.openQuote(
    from: QuoteFragment.Origin,
    quoteId: String? = null,
    ref: QuoteRef? = null,
    draft: String? = null,
    readingContext: ReadingContext?,
    tab: QuoteFragment.TabType? = null,
    report: UserReport? = null
) {
  // allowFragment lets a quote opened from the reader show in a HostActivity without leaving the
  // reader task.
  navigateWithFallback(
      ViewIds.quoteDestination,
      QuoteFragment::class,
      Bundle().apply {
        putQuoteOrigin(from)
        putQuoteId(quoteId)
        putQuoteRef(ref)
        putDraft(draft)
        putReadingContext(readingContext)
        putQuoteTabType(tab)
        putUserReport(report)
      },
      allowFragment = true)
}

fun Context.openReadAloud(
    readAloudId: String,
    readingContext: ReadingContext?,
    autoplay: Boolean = false,
    openComments: Boolean = false
) {
  navigateWithFallback(
      ViewIds.readAloudDestination,
      ReadAloudFragment::class,
      ReadAloudFragment.argsFor(readAloudId, readingContext, autoplay, openComments))
}

fun Context.openSchool(schoolId: String, tab: SchoolFragment.TabType? = null) {
  navigateWithFallback(
      ViewIds.schoolDestination,
      SchoolFragment::class,
      Bundle().apply {
        putSchoolId(schoolId)
        putSchoolTab(tab)
      })
}

fun Context.openSearch(tab: SearchFragment.SearchTab? = null) {
  // Analytics tracker resolved through Koin
  object : KoinComponent {
    val value: AnalyticsTracker = getKoin().get(AnalyticsTracker::class, null, null)
  }.value.trackNamedEvent("Open Search")
  val appCompatActivity = findAppCompatActivity()
  // The shared element is the search view inside the tab container. If either view is missing,
  // extras stay null and the navigation runs without a transition.
  val extras =
      appCompatActivity
          ?.findViewById<View>(ViewIds.searchTabsContainer)
          ?.findViewById<View>(ViewIds.searchViewId)
          ?.let { FragmentNavigatorExtras(it to "searchView") }
  // This goes to the nav controller directly with no fallback, so nothing happens without an
  // AppCompat activity.
  findAppCompatActivity()?.navController()?.navigate(
      ViewIds.searchDestination,
      Bundle().apply { putSearchTab(tab) },
      null,
      extras)
}

fun Context.openShelf(shelfId: String?, slug: Shelf.Slug? = null, title: String? = null) {
  // shelfId may be null, in which case the slug and title are what the fragment receives.
  navigateWithFallback(
      ViewIds.shelfDestination,
      ShelfFragment::class,
      Bundle().apply {
        putShelfId(shelfId)
        putShelfSlug(slug)
        putShelfTitle(title)
      })
}

/** A shelf of a user's, by id or by slug (all books, course books, ...). */
fun Context.openUserShelf(userId: String?, shelfId: String? = null, slug: Shelf.Slug? = null) {
  navigateWithFallback(
      ViewIds.shelfDestination,
      ShelfFragment::class,
      Bundle().apply {
        putUserId(userId)
        putShelfId(shelfId)
        putShelfSlug(slug)
      })
}

fun Context.openThirdPartySoftware() {
  navigateWithFallback(
      ViewIds.thirdPartySoftwareDestination, ThirdPartySoftwareFragment::class, null)
}

fun Context.openUser(userId: String, tab: UserFragment.UserTab? = null) {
  navigateWithFallback(
      ViewIds.userDestination,
      UserFragment::class,
      Bundle().apply {
        putUserId(userId)
        putUserTab(tab)
      })
}

fun Context.openUserPurchaseList(userId: String) {
  navigateWithFallback(
      ViewIds.userPurchaseListDestination,
      UserPurchaseListFragment::class,
      Bundle().apply { putUserId(userId) })
}

fun Context.openGroupMembers(groupId: String, args: GroupMembersFragment.Args? = null) {
  navigateWithFallback(
      ViewIds.groupMembersDestination,
      GroupMembersFragment::class,
      Bundle().apply {
        putGroupId(groupId)
        putGroupMembersArgs(args)
      })
}

fun Context.openAddPaymentCard(addCard: Boolean = true) {
  navigateOrShowDialog(
      ViewIds.addPaymentCardDialog,
      AddPaymentCardDialogFragment::class,
      AddPaymentCardDialogFragment.argsFor(addCard))
}

/**
 * The pending intent always targets TabbarMainActivity with the main graph, whatever activity
 * builds it, so resId must be a destination in that graph.
 */
@Suppress("DEPRECATION")
fun Context.createDeepLinkPendingIntent(@IdRes resId: Int, args: Bundle? = null): PendingIntent {
  return NavDeepLinkBuilder(this)
      .setGraph(MiscResourceIds.mainGraph)
      .setComponentName(TabbarMainActivity::class.java)
      .setDestination(resId)
      .setArguments(args)
      .createPendingIntent()
}

fun Context.openAdminSearch(mode: AdminSearchDialogFragment.Mode) {
  navigateOrShowDialog(
      ViewIds.adminSearchDialog,
      AdminSearchDialogFragment::class,
      AdminSearchDialogFragment.create(mode))
}

/**
 * Search and post-to-feed are the only destinations shown without the bottom navigation view.
 */
val NavDestination.hasBottomNavigationView
  get() = (id != ViewIds.searchDestination && id != ViewIds.postToFeedDestination)

fun Context.openDownloadPurchaseInvoice(purchaseId: String) {
  navigateOrShowDialog(
      ViewIds.downloadPurchaseInvoiceDialog,
      DownloadPurchaseInvoiceDialogFragment::class,
      DownloadPurchaseInvoiceDialogFragment.createArguments(purchaseId))
}

/**
 * Unlike navController(), this returns null instead of throwing. IllegalArgumentException covers
 * an activity without the main nav host view; IllegalStateException covers a view with no
 * NavController set.
 */
fun Activity.findNavControllerOrNull() =
    try {
      findNavController(ViewIds.mainNavHost)
    } catch (e: IllegalArgumentException) {
      null
    } catch (e: IllegalStateException) {
      null
    }

fun Context.openReactions(reactionTarget: ReactionTarget) {
  navigateOrShowDialog(
      ViewIds.reactionsPickerDialog,
      ReactionsPickerBottomSheetDialogFragment::class,
      Bundle().apply { putReactionTarget(reactionTarget) })
}

/**
 * Throws when the activity has no main nav host; use findNavControllerOrNull() where that can happen.
 */
fun Activity.navController() = findNavController(ViewIds.mainNavHost)

fun Context.openReadAloudDiscover() {
  navigateOrShowDialog(
      ViewIds.readAloudDiscoverDialog, ReadAloudDiscoverDialogFragment::class)
}

/** Name of fragment e.g. BookshelfFragment */
val NavDestination.screenName: String
  get() = if (this is FragmentNavigator.Destination) className.split('.').last() else toString()

fun Context.openRedeemMediumEmployee(formId: String, price: Price.Store.MediumEmployee) {
  navigateOrShowDialog(
      ViewIds.redeemMediumEmployeeDialog,
      RedeemMediumEmployeeDialogFragment::class,
      RedeemMediumEmployeeDialogFragment.argsFor(formId, price))
}

/**
 * The mini player follows the bottom navigation rule exactly.
 */
val NavDestination.shouldShowMiniPlayer: Boolean
  get() = hasBottomNavigationView

fun Context.openRedeemPublisherCredits(formId: String, price: Price.Store.PublisherCredits) {
  navigateOrShowDialog(
      ViewIds.redeemPublisherCreditsDialog,
      RedeemPublisherCreditsDialogFragment::class,
      RedeemPublisherCreditsDialogFragment.argsFor(formId, price))
}

@Suppress("DEPRECATION")
fun Context.bringReaderToFront() {
  val activityManager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
  // numActivities exists only from API 23, so older versions move the reader task forward
  // unconditionally. Newer ones skip a task that has no activities left.
  activityManager.appTasks
      .find { it.taskInfo.baseIntent.component?.className == ReaderActivity::class.qualifiedName }
      ?.takeIf { Build.VERSION.SDK_INT < 23 || it.taskInfo.numActivities >= 1 }
      ?.moveToFront()
}

fun Context.openRedeemSimonSchuster(formId: String, price: Price.Store.SimonSchuster) {
  navigateOrShowDialog(
      ViewIds.redeemSimonSchusterDialog,
      RedeemSimonSchusterDialogFragment::class,
      RedeemSimonSchusterDialogFragment.argsFor(formId, price))
}

fun Context.openAccountSettings() {
  navigateWithFallback(
      ViewIds.accountSettingsDestination, AccountSettingsFragment::class, null)
}

fun Context.openRequestForm(formId: String) {
  navigateOrShowDialog(
      ViewIds.requestFormDialog,
      RequestFormDialogFragment::class,
      RequestFormDialogFragment.argsFor(formId))
}

fun Context.openAppSettings() {
  navigateWithFallback(ViewIds.appSettingsDestination, AppSettingsFragment::class, null)
}

fun Context.openSetPassword(email: String? = null) {
  navigateOrShowDialog(
      ViewIds.setPasswordDialog,
      SetPasswordDialogFragment::class,
      SetPasswordDialogFragment.argsFor(email))
}

fun Context.openAuthor(authorId: String, tab: AuthorFragment.TabType? = null) {
  navigateWithFallback(
      ViewIds.authorDestination,
      AuthorFragment::class,
      Bundle().apply {
        putAuthorId(authorId)
        putAuthorTab(tab)
      })
}

fun Context.openTeacherBuyBookCallout(formId: String, courseId: String) {
  navigateOrShowDialog(
      ViewIds.teacherBuyBookCalloutDialog,
      TeacherBuyBookCalloutDialogFragment::class,
      TeacherBuyBookCalloutDialogFragment.argsFor(formId, courseId))
}

fun Context.openBook(
    formId: String,
    tab: BookFragment.Tab? = null,
    extras: Navigator.Extras? = null,
    sourceName: String? = null
) {
  val analytics = object : KoinComponent {
    val value: AnalyticsTracker = getKoin().get(AnalyticsTracker::class, null, null)
  }.value
  val properties = mutableMapOf<String, Any?>()
  if (tab != null) {
    properties["tab"] = tab.label
  }
  // The store state is cast to AppState; a store holding another state type throws
  // ClassCastException here.
  val form = (object : KoinComponent {
    val value: StoreType<*> = getKoin().get(StoreType::class, null, null)
  }.value.state as AppState).forms.objects[formId]
  // A form not yet loaded into state is still tracked, only without its properties.
  if (form != null) {
    properties.putAll(formMetadata(form))
  }
  analytics.trackNamedEvent("Open Book Page", properties)
  // Passing extras disables the default animations in navigateWithFallback.
  navigateWithFallback(
      ViewIds.bookDestination,
      BookFragment::class,
      BookFragment.argsFor(formId, tab, sourceName),
      navigatorExtras = extras)
}

fun Toolbar.setToolbarBackNavigation(fragment: Fragment) {
  setNavigationOnClickListener(fragment::navigateUpOrFinish)
}

private fun Fragment.navigateUpOrFinish(
    @Suppress("unused_parameter") onNavigationClickView: View
) {
  // In the tab bar, back pops the nav stack. Any other host is finished outright, and a detached
  // fragment does nothing.
  when (activity) {
    is TabbarMainActivity -> findNavController().navigateUp()
    else -> activity?.finish()
  }
}

/**
 * Up from a screen of a graph of its own (the book purchase steps). At the graph's start, where
 * there is nothing to go up to, the hosting activity finishes.
 */
fun Fragment.navigateUpFrom() {
  if (!findNavController().navigateUp()) activity?.finish()
}

fun Context.openBookReview(bookId: String, formId: String) {
  navigateWithFallback(
      ViewIds.bookReviewDestination,
      BookReviewFragment::class,
      Bundle().apply {
        putBookId(bookId)
        putFormId(formId)
      })
}

fun Fragment.sendFeedbackEmail(subject: String? = null, text: String? = null) {
  val intent = Intent(Intent.ACTION_SEND)
  // The rfc822 type narrows the chooser to email apps.
  intent.type = "message/rfc822"
  val appState = object : KoinComponent {
    val value: StoreType<*> = getKoin().get(StoreType::class, null, null)
  }.value.state as AppState
  intent.putExtra(Intent.EXTRA_EMAIL, arrayOf(appState.auth.contactEmail))
  // Subject and text are added only when non-null, so the email app's own defaults stay otherwise.
  subject?.also { intent.putExtra(Intent.EXTRA_SUBJECT, subject) }
  text?.also { intent.putExtra(Intent.EXTRA_TEXT, text) }
  startActivity(Intent.createChooser(intent, getString(StringIds.emailChooserTitle)))
}

fun Context.openBookstoreTarget(target: BookstoreTarget) {
  val activity = findAppCompatActivity() ?: return
  // Returns before any branch when no AppCompat activity is found, even for author and form
  // targets that would not need it.
  when (target) {
    is BookstoreTarget.Author -> {
      openAuthor(target.authorId)
    }
    is BookstoreTarget.Form -> {
      openBook(target.formId)
    }
    is BookstoreTarget.Href -> {
      // These three branches call navController() directly, which throws if the activity has no
      // main nav host.
      activity.navController().navigate(
          ViewIds.bookstoreTargetDestination,
          Bundle().apply { putUrl(target.href) })
    }
    is BookstoreTarget.Store -> {
      activity.navController().navigate(
          ViewIds.bookstoreTargetDestination,
          Bundle().apply {
            putStoreRef(StoreRef.Id(target.storeId))
          })
    }
    is BookstoreTarget.StoreSlug -> {
      activity.navController().navigate(
          ViewIds.bookstoreTargetDestination,
          Bundle().apply {
            putStoreRef(StoreRef.Slug(target.storeSlug))
          })
    }
    is BookstoreTarget.Unknown -> {
      // Ignore this
    }
  }
}

fun Context.openCourse(courseId: String, tab: CourseFragment.Tab? = null) {
  navigateWithFallback(
      ViewIds.courseDestination,
      CourseFragment::class,
      CourseFragment.argsFor(courseId, tab))
}

/**
 * Dialog counterpart of navigateWithFallback. The tab bar shows the dialog as a graph destination.
 * Elsewhere it is built and shown by hand, and when no AppCompat activity is found nothing is
 * shown.
 */
private fun Context.navigateOrShowDialog(
    @IdRes id: Int,
    fragmentClass: KClass<out DialogFragment>,
    args: Bundle? = null
) {
  when (val activity = findAppCompatActivity()) {
    is TabbarMainActivity -> activity.navController().navigate(id, args)
    else ->
        activity?.let { appCompatActivity ->
          // Outside the tab bar the dialog is created from its no-arg constructor and shown directly
          fragmentClass.primaryConstructor?.call()?.let {
            // Arguments are set before show() so the dialog already has them when it is attached.
            it.arguments = args
            it.show(appCompatActivity.supportFragmentManager, null)
          }
        }
  }
}

fun Context.openCourseSelector(formId: String) {
  navigateWithFallback(
      ViewIds.courseSelectorDestination,
      CourseSelectorFragment::class,
      Bundle().apply { putFormId(formId) })
}

fun Context.webSearch(query: String) {
  val intent = Intent(Intent.ACTION_WEB_SEARCH)
  intent.putExtra("query", query)
  // Starts only when an activity resolves the intent, which avoids ActivityNotFoundException on
  // devices without web search.
  if (intent.resolveActivity(packageManager) != null) {
    startActivity(intent)
  }
}

fun Context.openCreateClassroom(
    mode: CreateClassroomFragment.Mode = CreateClassroomFragment.Mode.Create,
    schoolId: String? = null,
    classroomId: String? = null
) {
  navigateWithFallback(
      ViewIds.createClassroomDestination,
      CreateClassroomFragment::class,
      Bundle().apply {
        putCreateMode(mode)
        putSchoolId(schoolId)
        putCourseId(classroomId)
      })
}

fun Context.openDownloadedBooks() {
  navigateWithFallback(
      ViewIds.downloadedBooksDestination,
      DownloadedBooksFragment::class,
      null)
}

fun Context.openFeedItem(feedItemId: String, report: UserReport? = null) {
  navigateWithFallback(
      ViewIds.feedItemDestination,
      FeedItemFragment::class,
      Bundle().apply {
        putFeedItemId(feedItemId)
        putUserReport(report)
      })
}

fun Context.openGeneralAccountSettings() {
  navigateWithFallback(
      ViewIds.generalAccountSettingsDestination,
      GeneralAccountSettingsFragment::class,
      null)
}
