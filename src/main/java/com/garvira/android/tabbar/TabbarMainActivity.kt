/*
 * Hosts the main screen: a navigation host whose start destination depends on sign-in, a bottom
 * tab bar and an audiobook mini player. onCreate inflates the graph, then handles the launching
 * intent (form shortcuts, login gating, deep links), then subscribes to the store through connect
 * with three selectors. Auth changes rebuild the graph, daily-goal props may dispatch a success
 * dialog, and audio state toggles the mini player. Bar and mini player visibility is recomputed on
 * destination change, focus change and audio change, all reading the shared isAudioBookActive
 * flag.
 */
package com.garvira.android.tabbar

import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import androidx.lifecycle.Lifecycle
import androidx.navigation.NavDestination
import androidx.navigation.fragment.NavHostFragment
import androidx.navigation.ui.NavigationUI
import androidx.navigation.ui.setupWithNavController
import com.garvira.android.app.GarviraMessagingService
import com.garvira.android.app.MainApplication
import com.garvira.android.extensions.bringReaderToFront
import com.garvira.android.extensions.getFormId
import com.garvira.android.extensions.navController
import com.garvira.android.extensions.hasBottomNavigationView
import com.garvira.android.extensions.hideKeyboard
import com.garvira.android.extensions.putStoreRef
import com.garvira.android.extensions.screenName
import com.garvira.android.extensions.shouldShowMiniPlayer
import com.garvira.android.features.login.LoginActivity
import com.garvira.android.features.reader.activities.ReaderActivity
import com.garvira.android.flux.actions.AuthActions
import com.garvira.android.flux.actions.FeedbackAction
import com.garvira.android.flux.connect
import com.garvira.android.flux.requests.NotificationsRequests
import com.garvira.android.flux.requests.UserRequests
import com.garvira.android.flux.states.AppState
import com.garvira.android.flux.states.HomeTab
import com.garvira.android.flux.states.StoreRef
import com.garvira.android.models.ReadingStatistics
import com.garvira.android.ui.base.BaseActivity
import com.google.firebase.analytics.FirebaseAnalytics
import app.analytics.AnalyticsTracker.UserProperty
import app.auth.AppConfig
import app.login.flow.TermsOfUseController
import app.auth.PrivacyScope
import app.resources.BooleanResources
import app.resources.MiscResourceIds
import app.resources.StyleIds
import app.resources.ViewIds
import databinding.TabbarMainBinding

class TabbarMainActivity : BaseActivity() {

  /**
   * Lazy, so every use of viewBinding in this class shares the one binding inflated on first
   * access.
   */
  override val viewBinding by lazy { TabbarMainBinding.inflate(layoutInflater) }

  /**
   * Readable outside the class but set only by checkLoginAndResolveLink; a logged-out
   * education-only launch returns before assigning, so it keeps its previous value.
   */
  var deepLink: Uri = if (AppConfig.publisherType == PrivacyScope.EDUCATION) Uri.parse("gloseed://home") else Uri.parse("garvira://home")
    private set

  /**
   * Mirrors the latest AudioPlayingSelector result; it stays false until the first emission, so
   * the mini player stays hidden before then.
   */
  private var isAudioBookActive = false

  override fun onCreate(savedInstanceState: Bundle?) {
    // Set before super.onCreate so that views inflated afterwards use this theme.
    setTheme(StyleIds.Theme_Garvira)
    super.onCreate(savedInstanceState)
    // A launcher start that is not the task root finishes at once, so the existing stack shows
    // instead of a second main screen; test builds skip this.
    if (!isTaskRoot && intent.hasCategory(Intent.CATEGORY_LAUNCHER) && intent.action == Intent.ACTION_MAIN && !AppConfig.isTestBuild) {
      finish()
      return
    }

    // Only a fresh launcher start, with no extras and no saved state, calls bringReaderToFront;
    // recreation with saved state does not.
    if(intent.hasCategory(Intent.CATEGORY_LAUNCHER) && intent.action == Intent.ACTION_MAIN && intent.extras == null && savedInstanceState == null) {
      bringReaderToFront()
    }

    // Registered globally here and cleared in onDestroy, but only while it still points at this
    // instance.
    MainApplication.app.tabbarActivity = this

    // hide the bottom bar and the mini player while a text field has focus
    viewBinding.rootLayout.viewTreeObserver.addOnGlobalFocusChangeListener { _, newFocus -> updateBottomBarVisibility(newFocus) }

    viewBinding.spyView.setListener(MainApplication.app.spyViewsListener)

    // opens the terms of use while the signed-in user hasn't accepted the current version
    TermsOfUseController().bind(this)

    // The graph must exist before the destination listener, handleIntent and
    // setupWithNavController use navController().
    setupNavGraph(store.state.auth.id)

    navController().addOnDestinationChangedListener { _, destination, arguments -> onDestinationChanged(destination, arguments) }

    // Runs after the graph is set, because a store deep link rewrites that graph's start
    // destination.
    handleIntent(intent)

    val bottomNavigationView = viewBinding.bottomNavigationView
    val navController = navController()

    bottomNavigationView.setupWithNavController(navController)
    // Replaces the item listener that setupWithNavController installed; onTabSelected adds the
    // login check and then navigates through NavigationUI itself.
    viewBinding.bottomNavigationView.setOnNavigationItemSelectedListener { onTabSelected(it) }

    // rebuild the navigation graph when the auth state changes
    connect(
      store = store,
      lifecycleOwner = this,
      propsSelector = AuthStateSelector.instance
    ) { newState, oldState ->
      if (oldState != null && newState.id != oldState.id) {
        // oldState is null on the first emission. The graph already matches that state, so only
        // a later change of the signed-in user rebuilds it (other auth fields leave the screens be).
        setupNavGraph(newState.id)
      }
    }

    // show dialog when user finished daily goal
    connect(
      store = store,
      lifecycleOwner = this,
      propsSelector = PropsSelector.instance
    ) { props, _ ->
      if (props.canShowDailyGoalSuccessDialog) {
        // Today's success wins over yesterday's, and both need reading stats enabled; when
        // canShowDailyGoalSuccessDialog is false nothing is dispatched.
        if (props.showDailyGoalSuccess && props.readingStatsAreEnabled) {
          store.dispatch(FeedbackAction.ShowDailyReadingProgramSuccessDialog())
        } else if (props.showDailyGoalSuccessFromYesterday && props.readingStatsAreEnabled) {
          store.dispatch(FeedbackAction.ShowDailyReadingProgramSuccessDialog(isReachedYesterday = true))
        }
      }
    }

    // show / hide the audio book mini player
    connect(
      store = store,
      lifecycleOwner = this,
      propsSelector = AudioPlayingSelector.instance
    ) { isPlaying, _ ->
      isAudioBookActive = isPlaying
      // A null current destination counts as not allowed, so the mini player is GONE even while
      // audio plays.
      viewBinding.audioBookMiniPlayer.visibility = if (isPlaying && navController().currentDestination?.shouldShowMiniPlayer == true) View.VISIBLE else View.GONE
    }

    // User Properties
    eventReporter.setUserProperty(
      UserProperty.FORM_FACTOR,
      if (resources.getBoolean(BooleanResources.isPhone)) "Phone" else "Tablet"
    )


  }

  override fun onDestroy() {
    // The identity check keeps an older instance being destroyed from unregistering a newer one
    // that already registered itself.
    if (MainApplication.app.tabbarActivity === this) {
      MainApplication.app.tabbarActivity = null
    }
    super.onDestroy()
  }

  override fun onNewIntent(intent: Intent?) {
    super.onNewIntent(intent)
    // A null intent is ignored after super has run.
    intent ?: return

    // Unlike onCreate, any launcher MAIN intent calls bringReaderToFront here, whatever its
    // extras.
    if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && intent.action == Intent.ACTION_MAIN) {
      bringReaderToFront()
    }

    handleIntent(intent)
  }

  override fun onResume() {
    super.onResume()

    // Fetched on every resume, and skipped while signed out because auth.id is null.
    store.state.auth.id?.let { userId ->
      store.dispatch(NotificationsRequests.FetchUnreadCount(userId = userId))
    }

    // Requests statistics for both today's and yesterday's ranges in one dispatch, keyed by the
    // current user's id.
    store.state.currentUser?.id?.let { userId ->
      store.dispatch(
        UserRequests.FetchReadingStatistics(
          userId = userId,
          dateRanges = listOf(
            ReadingStatistics.Companion.getTodayRange(),
            ReadingStatistics.Companion.getYesterdayRange()
          )
        )
      )
    }

    eventReporter.setUserProperty(
      UserProperty.THEME,
      when (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) {
        // The mask isolates the night bits; only UI_MODE_NIGHT_YES reports Dark, while NIGHT_NO
        // and undefined both report Light.
        Configuration.UI_MODE_NIGHT_YES -> "Dark"
        else -> "Light"
      }
    )
  }

  override fun onStart() {
    super.onStart()
    // Paired with unbind in onStop, so the mini player is bound only while the activity is
    // started.
    viewBinding.audioBookMiniPlayer.bind(this)
  }

  override fun onStop() {
    super.onStop()
    viewBinding.audioBookMiniPlayer.unbind()
  }

  /**
   * Changes each view only on destinations that show it and leaves the rest as
   * onDestinationChanged set them. For example, focusing an EditText hides both views; moving
   * focus elsewhere shows the bar, and the mini player only if audio is active.
   */
  private fun updateBottomBarVisibility(newFocus: View?) {
    if (lifecycle.currentState >= Lifecycle.State.CREATED) {
      navController().currentDestination?.takeIf { it.hasBottomNavigationView }?.let {
        viewBinding.bottomNavigationView.visibility = if (newFocus is EditText) View.GONE else View.VISIBLE
      }
    }

    if (lifecycle.currentState >= Lifecycle.State.CREATED) {
      navController().currentDestination?.takeIf { it.shouldShowMiniPlayer }?.let {
        viewBinding.audioBookMiniPlayer.visibility = if (newFocus is EditText || !isAudioBookActive) View.GONE else View.VISIBLE
      }
    }
  }

  private fun onDestinationChanged(destination: NavDestination, arguments: Bundle?) {
    // The logged screen name appends the arguments bundle's string form, and "null" when there are
    // none.
    FirebaseAnalytics.getInstance(this).setCurrentScreen(this, "${destination.screenName} $arguments", null)
    if (window != null) {
      window.hideKeyboard()
    }
    // Recomputed from the destination's flags alone, which resets any focus-based hiding from
    // updateBottomBarVisibility.
    viewBinding.bottomNavigationView.visibility = if (destination.hasBottomNavigationView) View.VISIBLE else View.GONE
    viewBinding.audioBookMiniPlayer.visibility = if (destination.shouldShowMiniPlayer && isAudioBookActive) View.VISIBLE else View.GONE
  }

  // Logged-out users of builds that require login are sent to the login screen instead of the deep link
  private fun checkLoginAndResolveLink(intent: Intent) {
    // Both starts LoginActivity and dispatches RequestLogin with no next target, and it returns
    // before deepLink is touched.
    if (AppConfig.publisherType.isEducationOnly && store.state.auth.id == null) {
      val intent = Intent(this, LoginActivity::class.java)
      startActivity(intent)
      store.dispatch(AuthActions.RequestLogin(next = null, activity = this))
      return
    }

    deepLink = resolveIntentUri(intent)
  }

  private fun resolveIntentUri(intent: Intent): Uri {
    // Starts from the intent's extras, or an empty bundle, and adds the data URI under "url" so
    // deepLinkFromExtras sees links delivered as data too.
    var intentExtras = intent.extras ?: Bundle()
    if(intent.data != null) {
      intentExtras.putString("url", intent?.data.toString())
    }

    return GarviraMessagingService.deepLinkFromExtras(
      context = this,
      extras = intentExtras
    )
  }

  private fun setupNavGraph(authId: String?) {
    // Home is the start when signed in or in education-only builds; a signed-out user of any other
    // build starts at the store.
    val destinationId = when {
      (authId != null || AppConfig.publisherType.isEducationOnly) -> ViewIds.homeDestination
      else -> ViewIds.storeDestination
    }

    // Requires a NavHostFragment under ViewIds.navHostFragment; the cast throws otherwise.
    val navHostFragment = supportFragmentManager.findFragmentById(ViewIds.navHostFragment) as NavHostFragment
    val graph = navHostFragment.navController.navInflater.inflate(MiscResourceIds.navGraph)
    graph.setStartDestination(destinationId)
    // A freshly inflated graph is assigned, replacing the current navigation, so a user change
    // lands on the new start destination.
    navHostFragment.navController.graph = graph
  }

  private fun handleIntent(intent: Intent) {
    val formId = intent.getFormId()

    // The reader opens for a form shortcut, and intent handling still continues below.
    if (formId != null && intent.action == "FORM_SHORTCUT") {
      ReaderActivity.start(this, formId)
    }

    checkLoginAndResolveLink(intent)

    // For example, a "store/abc" link starts the graph at the store with StoreRef.Id("abc"); with
    // no path segment the ref is null.
    if (deepLink.host == "store") {
      val graph = navController().graph
      graph.setStartDestination(ViewIds.storeDestination)
      val args = Bundle()
      args.putStoreRef(deepLink.lastPathSegment?.let { StoreRef.Id(it) })

      navController().setGraph(graph, args)
    }
  }

  private fun onTabSelected(item: MenuItem): Boolean {
    // An unknown menu id throws; tracking runs before the auth check, so even a blocked tab logs
    // its event.
    val tab = HomeTab.fromMenuItemId(item.itemId) ?: error("Check failed.")
    eventReporter.trackNamedEvent("Show ${tab.analyticsName}")
    if (tab.requiresAuthentication && store.state.auth.token == null) {
      store.dispatch(AuthActions.RequestLogin())
      // Returning false leaves the tapped item unselected while login is requested; this check
      // uses the token, not the auth id.
      return false
    }
    return NavigationUI.onNavDestinationSelected(item, navController())
  }

  /**
   * readingStatsAreEnabled is true only when the current user has a page-count objective, and
   * false when there is no current user.
   */
  data class Props(
    val showDailyGoalSuccess: Boolean,
    val showDailyGoalSuccessFromYesterday: Boolean,
    val readingStatsAreEnabled: Boolean,
    val canShowDailyGoalSuccessDialog: Boolean
  ) {

    companion object {
      fun fromState(state: AppState): Props {
        return Props(
          showDailyGoalSuccess = state.shouldShowDailyGoalSuccess(),
          showDailyGoalSuccessFromYesterday = state.shouldShowDailyGoalSuccessFromYesterday(),
          readingStatsAreEnabled = state.currentUser?.readingObjectives?.pageCount != null,
          canShowDailyGoalSuccessDialog = state.preferences.canShowDailyGoalSuccessDialog
        )
      }
    }
  }
}
