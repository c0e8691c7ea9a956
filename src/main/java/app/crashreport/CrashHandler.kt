/*
 * Installs a default uncaught exception handler that saves SDK-related crashes as reports and then
 * passes every crash on to the handler that was installed before it. Enabling also uploads earlier
 * saved reports. It loads them, drops invalid ones, sorts them, and sends at most five. A
 * successful server reply clears those five from storage, and the rest stay until a later enable.
 */
package app.crashreport

import android.util.Log

import androidx.annotation.RestrictTo

import com.facebook.FacebookSdk
import com.facebook.GraphRequest
import com.facebook.GraphResponse
import com.facebook.internal.Utility
import com.facebook.internal.instrument.ExceptionAnalyzer
import com.facebook.internal.instrument.InstrumentData
import com.facebook.internal.instrument.InstrumentUtility

import org.json.JSONArray
import org.json.JSONException

import kotlin.math.min

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
class CrashHandler private constructor(
    private val previousHandler: Thread.UncaughtExceptionHandler?
) : Thread.UncaughtExceptionHandler {
    companion object Installer {
        private val TAG = CrashHandler::class.java.canonicalName
        private var instance: CrashHandler? = null

        @Synchronized
        fun enable() {
            // Saved reports are uploaded on every enable call, before the duplicate check, but
            // only while automatic app event logging is on.
            if (FacebookSdk.getAutoLogAppEventsEnabled()) {
                sendSavedReports()
            }
            // A second install would wrap this handler around itself, so only one instance enters
            // the chain.
            if (instance != null) {
                Log.w(TAG, "Already enabled!")
                return
            }
            // The current handler is kept so that crashes still reach it after this one runs.
            val currentHandler = Thread.getDefaultUncaughtExceptionHandler()
            instance = CrashHandler(currentHandler)
            Thread.setDefaultUncaughtExceptionHandler(instance)
        }

        private fun sendSavedReports() {
            if (Utility.isDataProcessingRestricted) return
            val reportFiles = InstrumentUtility.listExceptionReportFiles()
            val reports = reportFiles.map { InstrumentData.Builder.load(it) }
                .filter { it.isValid }
                .sortedWith(ReportComparator.instance)

            // at most 5 reports are sent at once
            val reportArray = JSONArray().apply {
                // With eight valid reports, indices 0 to 4 are sent and the other three wait for a
                // later enable.
                for (index in 0 until min(reports.size, 5)) {
                    put(reports[index])
                }
            }

            InstrumentUtility.sendReports(
                "crash_reports",
                reportArray,
                ReportCallback(reports.subList(0, min(reports.size, 5)))
            )
        }

        private class ReportCallback(
            private val reports: List<InstrumentData>
        ) : GraphRequest.Callback {
            override fun onCompleted(response: GraphResponse) {
                try {
                    val error = response.error
                    if (error == null) {
                        val jsonObject = response.jsonObject
                        // Reports are cleared only when there is no error and "success" is true.
                        // getBoolean throws JSONException when the key is missing, which is caught
                        // below and leaves the reports saved.
                        if (jsonObject != null && jsonObject.getBoolean("success")) {
                            reports.forEach { report ->
                                report.clear()
                            }
                        }
                    }
                } catch (ignored: JSONException) {
                }
            }
        }

        private class ReportComparator : Comparator<InstrumentData> {
            /**
             * The order comes from InstrumentData's own compareTo.
             */
            override fun compare(x: InstrumentData, y: InstrumentData) = x.compareTo(y)

            companion object {
                val instance = ReportComparator()
            }
        }
    }

    override fun uncaughtException(t: Thread, e: Throwable) {
        // Only SDK-related exceptions are analysed and saved; all others are just forwarded.
        val isReportable = InstrumentUtility.isSDKRelatedException(e)
        if (isReportable) {
            ExceptionAnalyzer.execute(e)
            InstrumentData.Builder.build(e, InstrumentData.Type.CrashReport).save()
        }
        // After saving, the crash goes to the previous handler when one existed, so the usual
        // crash handling still runs.
        previousHandler?.uncaughtException(t, e)
    }
}
