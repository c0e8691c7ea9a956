/*
 * Runs commands on the main thread: inline when already there, otherwise posted to a lazily
 * created main-looper Handler.
 */
package com.garvira.android.extensions

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executor

object MainThreadExecutor : Executor {

    private val handler: Handler by lazy { Handler(Looper.getMainLooper()) }

    override fun execute(command: Runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            command.run()
        } else {
            handler.post(command)
        }
    }

}
