package app.auth

import com.google.firebase.crashlytics.FirebaseCrashlytics

interface Logger {
    fun log(message: String)

    companion object {
        private val crashlyticsLogger = object : Logger {
            override fun log(message: String) {
                // Crashlytics needs the Firebase app, which a build without Firebase's settings doesn't have.
                if (com.google.firebase.FirebaseApp.getApps(com.garvira.android.extensions.getAppContext()).isEmpty()) return
                FirebaseCrashlytics.getInstance().log(message)
            }
        }

        // Every caller shares one logger, which forwards messages to Crashlytics only.
        fun getLogger(): Logger {
            return crashlyticsLogger
        }
    }
}
