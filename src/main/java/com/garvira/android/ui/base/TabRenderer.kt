/*
 * Builds the tabs of a TabLayout from props the provider maps out of app state, and shows one
 * fragment for the selected tab in a container. Each render removes the old listener and tabs,
 * then re-adds the tabs. It keeps the previous selection if it is still present and replaces the
 * fragment unless that tab stays selected. Selecting a tab records it, logs the screen to Firebase
 * Analytics, collapses the app bar and swaps the fragment. Reselecting scrolls the fragment's root
 * view to the top instead. clear, refresh and each ON_STOP invalidate the store subscription.
 */
package com.garvira.android.ui.base

import android.content.Context
import android.graphics.drawable.Drawable
import android.text.SpannableString
import android.view.View
import android.widget.ScrollView
import androidx.annotation.IdRes
import androidx.annotation.StringRes
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.RecyclerView
import app.auth.AppComponent
import com.garvira.android.extensions.addEmojiSpans
import com.garvira.android.extensions.addReadmojiSpans
import com.garvira.android.extensions.findAppCompatActivity
import com.garvira.android.extensions.tabSequence
import com.garvira.android.flux.connect
import com.garvira.android.flux.states.AppState
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.tabs.TabLayout
import com.google.firebase.analytics.FirebaseAnalytics

class TabRenderer(owner: LifecycleOwner, private val provider: Provider) : AppComponent {

	interface TabType

	/**
	 * getTabTextResId throws NotImplementedError by default, so each implementation must override
	 * it or getTabText.
	 */
	interface Props {
		val tabTypes: List<TabType>

		fun createFragment(tabRenderer: TabRenderer, tabType: TabType): Fragment
		fun onTabSelected(tabType: TabType) { }

		fun isReselectIgnored(tabType: TabType): Boolean = false

		@StringRes
		fun getTabTextResId(tabType: TabType): Int {
			throw NotImplementedError("You must override either ${this::getTabTextResId.name} or ${this::getTabText.name}!")
		}
		
		fun getTabText(tabType: TabType, context: Context): CharSequence = context.getString(getTabTextResId(tabType))
		fun getTabIcon(tabType: TabType, context: Context): Drawable? = null
	}

	/**
	 * With no tab types, renderTabs hides the layout and returns before createFragment could be
	 * called.
	 */
	object EmptyProps : Props {
		override val tabTypes = emptyList<TabType>()

		override fun createFragment(tabRenderer: TabRenderer, tabType: TabType) = throw IllegalStateException()
	}

	interface Provider {
		val fragmentManager: FragmentManager
		val tabLayout: TabLayout
		@get:IdRes
		val tabContainerId: Int

		val appBarLayout: AppBarLayout?
			get() = null
		
		val defaultTabType: TabType

		fun buildTabRendererProps(state: AppState): Props
	}

	/**
	 * Bound to the props of one render; each render installs a new listener.
	 */
	private inner class TabSelectionListener(private val props: Props) : TabLayout.OnTabSelectedListener {
		override fun onTabUnselected(tab: TabLayout.Tab?) { }

		/**
		 * Only the fragment's root view is checked. A root that is not a scroll view or a
		 * RecyclerView gets a freshly created fragment instead.
		 */
		override fun onTabReselected(tab: TabLayout.Tab?) {
			val tabType = tab?.tag as? TabType ?: return

			if (props.isReselectIgnored(tabType)) return

			provider.appBarLayout?.setExpanded(false, true)

			val fragmentView = currentFragment?.view
			if (fragmentView is NestedScrollView) {
				fragmentView.scrollTo(0, 0)
			} else if (fragmentView is RecyclerView) {
				fragmentView.layoutManager?.let {
					it.scrollToPosition(0)
				}
			} else if (fragmentView is ScrollView) {
				fragmentView.scrollTo(0, 0)
			} else {
				replaceFragment(tabType, props)
			}
		}

		/**
		 * The tag is the TabType set in renderTabs; tabs without one are ignored.
		 */
		override fun onTabSelected(tab: TabLayout.Tab?) {
			val tabType = tab?.tag as? TabType ?: return

			// Recording the selection lets the next render keep this tab.
			selectedTabType = tabType

			val context = provider.tabLayout.context

			context.findAppCompatActivity()?.let {
				FirebaseAnalytics.getInstance(it).setCurrentScreen(it, "Tab: $tabType", null)
			}

			props.onTabSelected(tabType)

			provider.appBarLayout?.setExpanded(false, true)

			replaceFragment(tabType, props)
		}
	}

	var currentFragment: Fragment? = null
		private set

	var selectedTabType: TabType? = null
		private set

	private var tabSelectionListener: TabLayout.OnTabSelectedListener? = null

	/**
	 * Each mapped Props value is rendered through renderTabs.
	 */
	private val storeSubscription = store.connect(
			owner,
			mapStateToProps = provider::buildTabRendererProps,
			render = { props, _ -> renderTabs(props) })

	init {
		owner.lifecycle.addObserver(LifecycleEventObserver { _, event ->
			if (event == Lifecycle.Event.ON_STOP) {
				storeSubscription.invalidate()
			}
		})
	}

	/**
	 * Resetting selectedTabType makes the next render fall back to defaultTabType and create a new
	 * fragment.
	 */
	fun clear() {
		currentFragment?.let {
			provider.fragmentManager.beginTransaction()
					.remove(it)
					.commitAllowingStateLoss()
		}
		currentFragment = null

		selectedTabType = null

		storeSubscription.invalidate()
	}

	/** Maps the state to tab props again, as after a change the provider's props depend on. */
	fun refresh() {
		storeSubscription.invalidate()
	}

	fun selectTab(tabType: TabType) {
		val tabLayout = provider.tabLayout
		// Tabs are matched by their TabType tag; an unknown type does nothing. A match goes
		// through the listener.
		val tab = tabLayout.tabSequence().find { it?.tag== tabType }
				?: return

		tabLayout.selectTab(tab)
	}

	/**
	 * A new fragment is created each time. commitAllowingStateLoss lets this run after state is
	 * saved, though such a change may be lost on restore.
	 */
	private fun replaceFragment(tabType: TabType, props: Props) {
		val fragment = props.createFragment(this, tabType)

		provider.fragmentManager.beginTransaction()
				.replace(provider.tabContainerId, fragment)
				.commitAllowingStateLoss()

		currentFragment = fragment
	}

	private fun renderTabs(props: Props) {
		val tabLayout = provider.tabLayout
		val context = tabLayout.context

		// The old listener is removed before tabs are rebuilt, so adding and removing tabs cannot
		// trigger its analytics or fragment swap.
		tabSelectionListener?.let {
			tabLayout.removeOnTabSelectedListener(it)
		}
		tabSelectionListener = null

		tabLayout.removeAllTabs()

		if (props.tabTypes.none()) {
			tabLayout.visibility = View.GONE

			selectedTabType = null

			currentFragment?.let {
				provider.fragmentManager.beginTransaction()
						.remove(it)
						.commitAllowingStateLoss()
			}
			currentFragment = null
			return
		}

		val prevTabType = selectedTabType
		// Example: with B previously selected, types [A,B] keep B and [A,C] give A. With nothing
		// selected, defaultTabType is used even when it is not in the list.
		selectedTabType = when (prevTabType) {
			null -> provider.defaultTabType
			in props.tabTypes -> prevTabType
			else -> props.tabTypes.first()
		}

		for (tabType in props.tabTypes) {
			val tab = tabLayout.newTab()
			tab.icon = props.getTabIcon(tabType, context)
			tab.text = SpannableString(props.getTabText(tabType, context)).also {
				it.addEmojiSpans(context)
				it.addReadmojiSpans(tab.view)
			}
			tab.tag = tabType
			// Selection is set while no listener is attached, so the fragment is handled below
			// rather than by onTabSelected.
			tabLayout.addTab(tab, (tabType == selectedTabType))
		}

		val newTabSelectionListener = TabSelectionListener(props)
		tabLayout.addOnTabSelectedListener(newTabSelectionListener)

		tabSelectionListener = newTabSelectionListener

		tabLayout.visibility = View.VISIBLE

		val tabType = selectedTabType ?: return
		// The check is whether the fragment manager holds any fragment, not whether
		// currentFragment is set.
		if (tabType == prevTabType && !provider.fragmentManager.fragments.none()) {
			// Just select the old tab
			return
		}

		replaceFragment(tabType, props)
	}
}
