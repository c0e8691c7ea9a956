/*
 * Hosts one fragment chosen by class. start puts the fragment's qualified class name into the
 * intent along with the caller's extras. createFragment reads that name back, builds the fragment
 * by reflection and passes it the remaining extras as its arguments.
 */
package com.garvira.android.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.Fragment
import com.garvira.android.ui.base.ToolbarActivity
import kotlin.reflect.KClass
import kotlin.reflect.full.createInstance

class HostActivity : ToolbarActivity() {
	companion object {
		fun start(
			context: Context,
			fragmentClass: KClass<out Fragment>,
			bundle: Bundle?
		) {
			val intent = Intent(context, HostActivity::class.java)
			intent.putExtra(EXTRA_FRAGMENT, fragmentClass.qualifiedName)
			bundle?.let {
				intent.putExtras(it)
			}
			context.startActivity(intent)
		}

		private const val EXTRA_FRAGMENT = "host_activity_fragment"
	}

	override fun createFragment(): Fragment {
		// Missing extras or a missing class name throw IllegalStateException.
		val extras = intent.extras ?: throw IllegalStateException()
		val bundle = Bundle(extras)
		val fragmentName = bundle.getString(EXTRA_FRAGMENT) ?: throw IllegalStateException()
		// The class name is removed, so the fragment's arguments hold only the caller's extras.
		bundle.remove(EXTRA_FRAGMENT)
		val klass: Class<*> = Class.forName(fragmentName)
		// createInstance needs a constructor that can be called without arguments. check then
		// throws IllegalStateException if the class is not a Fragment.
		val fragment = klass.kotlin.createInstance()
		check(fragment is Fragment)
		fragment.arguments = bundle
		return fragment
	}
}
