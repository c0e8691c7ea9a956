package app.crashreport

import android.util.Log

import androidx.annotation.RestrictTo

import config.Settings

import org.json.JSONArray
import org.json.JSONException

import reporting.CrashFiles
import reporting.CrashStore
import reporting.Report

import sdk.FeatureManager
import sdk.GraphRequest
import sdk.GraphResponse

import kotlin.math.min

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
class CrashHandler private constructor(
    private val previousHandler: Thread.UncaughtExceptionHandler?
) : Thread.UncaughtExceptionHandler {
    /**
     * Installs at most one handler per process; the instance field records whether that has
     * happened.
     */
    companion object Installer {
        private val TAG = CrashHandler::class.java.canonicalName
        private var instance: CrashHandler? = null

        @Synchronized
        fun enable() {
            // Saved reports are sent on every call while the feature is on, even when the handler
            // is already installed.
            if (FeatureManager.isEnabled()) {
                sendSavedReports()
            }
            if (instance != null) {
                Log.w(TAG, "Already enabled!")
                return
            }
            // The existing default handler is kept so every crash still reaches it after this one
            // runs.
            val currentHandler = Thread.getDefaultUncaughtExceptionHandler()
            instance = CrashHandler(currentHandler)
            Thread.setDefaultUncaughtExceptionHandler(instance)
        }

        private fun sendSavedReports() {
            if (Settings.isCrashReportingDisabled()) return
            val reportFiles = CrashFiles.list()
            val reports = reportFiles.map { Report.Factory.fromFile(it) }
                .filter { it.isValid }
                .sortedWith(ReportComparator.instance)

            // at most 5 reports are sent at once
            val reportArray = JSONArray().apply {
                for (index in 0 until min(reports.size, 5)) {
                    put(reports[index])
                }
            }

            CrashFiles.upload(
                "crash_reports",
                reportArray,
                ReportCallback(reports)
            )
        }

        private class ReportCallback(
            private val reports: List<Report>
        ) : GraphRequest.Callback {
            override fun onCompleted(response: GraphResponse) {
                try {
                    val error = response.error
                    // Report files are deleted only when the request had no error and the body
                    // says success is true. Otherwise they stay on disk for the next enable().
                    if (error == null) {
                        val jsonObject = response.jsonObject
                        if (jsonObject != null && jsonObject.getBoolean("success")) {
                            reports.forEach { report ->
                                report.delete()
                            }
                        }
                    }
                } catch (ignored: JSONException) {
                }
            }
        }

        private class ReportComparator : Comparator<Report> {
            override fun compare(x: Report, y: Report) = x.compareTo(y)

            companion object {
                val instance = ReportComparator()
            }
        }
    }

    /**
     * Only reportable throwables are saved and sent, but every throwable is then passed on to the
     * previous handler. This keeps its normal crash behaviour.
     */
    override fun uncaughtException(t: Thread, e: Throwable) {
        val isReportable = CrashFiles.isReportable(e)
        if (isReportable) {
            CrashStore.save(e)
            Report.Factory.create(e, Report.Type.CrashReport).send()
        }
        previousHandler?.uncaughtException(t, e)
    }
}
