package fensatix

import android.os.Handler
import android.os.Looper
import androidx.annotation.VisibleForTesting
import com.facebook.FacebookSdk
import com.facebook.internal.instrument.ExceptionAnalyzer
import com.facebook.internal.instrument.InstrumentData
import java.util.Collections
import java.util.WeakHashMap

/**
 * Tracks objects that threw while shielding was enabled.
 */
object FensaTix {

    /**
     * Weak keys let shielded objects be garbage-collected; recording them never keeps them alive.
     */
    private val shielded = Collections.newSetFromMap(WeakHashMap<Any, Boolean>())
    private var enabled: Boolean = false

    /**
     * Enables crash shield.
     */
    @JvmStatic
    fun enable() {
        enabled = true
    }

    /**
     * True if the given object was shielded due to a crash.
     *
     * @see enable
     */
    @JvmStatic
    fun isShielded(o: Any): Boolean {
        return shielded.contains(o)
    }

    @JvmStatic
    fun reportCrash(e: Throwable?, o: Any) {
        // Before enable(), crashes are neither recorded nor reported.
        if (!enabled) return

        // Recorded before reporting, so isShielded is already true if reporting throws.
        shielded.add(o)

        if (FacebookSdk.getAutoLogAppEventsEnabled()) {
            ExceptionAnalyzer.execute(e)
            InstrumentData.Builder.build(e, InstrumentData.Type.CrashShield)
                    .save()
        }

        // Runs whenever shielding is enabled, even when the reporting branch is skipped.
        rethrowOnMainThread(e)
    }

    @VisibleForTesting
    @JvmStatic
    fun rethrowOnMainThread(throwable: Throwable?) {
        if (isRethrowEnabled) {
            // Posts to the main thread and rethrows there.
            Handler(Looper.getMainLooper()).post {
                throw RuntimeException(throwable) // wrapping to preserve useful stack trace
            }
        }
    }

    @VisibleForTesting
    @JvmStatic
    val isRethrowEnabled: Boolean
        get() = false
}
