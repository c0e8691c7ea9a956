/*
 * Gives code without a Context the application's context from MainApplication.
 */
package com.garvira.android.extensions

import android.content.Context
import com.garvira.android.app.MainApplication

fun getAppContext(): Context = MainApplication.app.applicationContext
