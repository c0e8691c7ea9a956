/*
 * Sends analytics and log events to Amplitude, when a client is given, and to a backend event
 * service through dragonstoneClient. trackEvent, the log family and endTiming all pass through
 * postEvent, which adds device, app and network details to each event. Some of those details are
 * gathered once at construction and others on every call. Timing works by calling startTiming and
 * then endTiming or cancelTiming, all sharing one synchronized map of start times keyed by event
 * name.
 */
package app.analytics

import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.os.Build
import android.os.SystemClock
import android.provider.Settings
import android.telephony.TelephonyManager
import android.util.Log
import app.api.GarviraApiService
import app.auth.AppConfig
import app.auth.TrackingIdStore
import com.amplitude.api.AmplitudeClient
import com.amplitude.api.Identify
import com.garvira.android.extensions.filterNonNullValues
import com.garvira.android.extensions.stackTraceToString
import com.garvira.android.models.EpochTimestamp
import com.garvira.android.models.EvenfallEvent
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import timber.log.Timber
import java.util.Locale

class AnalyticsTracker(
  context: Context,
  private val dragonstoneClient: GarviraApiService?,
  private val trackingIdProvider: TrackingIdStore,
  val amplitudeClient: AmplitudeClient?,
  private val onAnalyticsEvent: ((Action) -> Unit)? = null,
  private var isDisabled: Boolean = false
) {

  private val connectivityManager: ConnectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
  /**
   * Start times are in uptime milliseconds, keyed by event name. Every access locks the map
   * itself, so a timing may start and end on different threads. A second startTiming for the same
   * name overwrites the first.
   */
  private val metricStartTimes = mutableMapOf<String, Long>()
  private var userId: String? = null

  fun setDisabled(disabled: Boolean) {
    this.isDisabled = disabled
  }

  /**
   * Forwards to Amplitude only when the id changes, and passing null clears it there.
   */
  fun setUserId(userId: String?) {
    if (this.userId != userId) {
      this.userId = userId
      amplitudeClient?.setUserId(userId)
    }
  }

  /**
   * A null name unsets the Amplitude property instead of setting it. The stored value is also
   * written into every posted event's metadata, with "<anonymous>" used when it is null.
   */
  fun setUsername(username: String?) {
    if (this.username != username) {
      this.username = username
      amplitudeClient?.identify(if (username != null) Identify().set("username", username) else Identify().unset("username"))
    }
  }

  private var username: String? = null

  fun setUserProperty(userProperty: UserProperty, value: String?) {
    amplitudeClient?.identify(
      if (value != null) Identify().set(userProperty.amplitudeName, value)
      else Identify().unset(userProperty.amplitudeName)
    )
  }

  /**
   * Amplitude receives the raw metadata as JSON, while the backend gets each value flattened by
   * formatValue. The listener is invoked last, after both sends.
   */
  fun trackEvent(event: Action, timestamp: EpochTimestamp = EpochTimestamp.now) {
    if (isDisabled) return
    Timber.d("${event.requireName()} ${event.getMetadata()      ?: ""}")
    postEvent(
      EvenfallEvent.Type.ANALYTICS,
      event.requireName(),
      timestamp,
      null,
      null,
      event.getMetadata()?.mapValues { formatValue(it.value) },
    )
    amplitudeClient?.logEvent(event.requireName(), event.getMetadata()?.let { JSONObject(it) }, null, timestamp.milliseconds, false)
    onAnalyticsEvent?.invoke(event)
  }

  fun trackNamedEvent(eventName: String, metadata: Map<String, Any?>? = null, timestamp: EpochTimestamp = EpochTimestamp.now) {
    trackEvent(
      Action.MapAction(eventName, metadata),
      timestamp
    )
  }

  fun cancelTiming(eventName: String) {
    synchronized(metricStartTimes) {
      metricStartTimes.remove(eventName)
    }
  }

  /**
   * Returns the elapsed milliseconds, or -1 when no start was recorded. A second call for the same
   * name also returns -1, because the start is removed here. Both times must come from the same
   * clock as startTiming, which is uptime by default. For example, a start of 1000 and an end of
   * 1250 give 250, posted as the "duration" metric. This path has no isDisabled check.
   */
  fun endTiming(
    eventName: String,
    endTime: Long = SystemClock.uptimeMillis(),
    metadata: Map<String, String>? = null,
    additionalMetrics: Map<String, Number>? = null,
    timestamp: EpochTimestamp = EpochTimestamp.now,
    silent: Boolean = false
  ): Long {
    val startTime: Long? = synchronized(metricStartTimes) { metricStartTimes.remove(eventName) }
    if (startTime == null) {
      if (!silent) Timber.w("No start time for ended metric $eventName!")
      return -1
    }
    val duration = endTime - startTime
    Timber.i("metric/$eventName: %s (%s, %s)", duration, additionalMetrics, metadata)
    // Any "duration" key already in additionalMetrics is replaced, because the pair on the right
    // of + wins.
    postEvent(
      type = EvenfallEvent.Type.ANALYTICS,
      name = eventName,
      timestamp = timestamp,
      throwable = null,
      metrics = additionalMetrics.orEmpty() + ("duration" to duration),
      metadata = metadata,
    )
    return duration
  }

  fun startTiming(eventName: String, timestamp: Long = SystemClock.uptimeMillis()) {
    synchronized(metricStartTimes) {
      metricStartTimes[eventName] = timestamp
    }
  }

  fun logError(
    eventName: String,
    throwable: Throwable? = null,
    metrics: Map<String, Number>? = null,
    metadata: Map<String, String?>? = null,
    timestamp: EpochTimestamp = EpochTimestamp.now,
  ) = log(LogLevel.ERROR, eventName, throwable, metrics, metadata, timestamp)

  fun logInfo(eventName: String,
              throwable: Throwable? = null,
              metrics: Map<String, Number>? = null,
              metadata: Map<String, String?>? = null,
              timestamp: EpochTimestamp = EpochTimestamp.now) = log(LogLevel.INFO, eventName, throwable, metrics, metadata, timestamp)

  enum class LogLevel(val evenfallType: EvenfallEvent.Type, val timberPriority: Int) {
    ERROR(EvenfallEvent.Type.ERROR, Log.ERROR),
    WARNING(EvenfallEvent.Type.WARNING, Log.WARN),
    INFO(EvenfallEvent.Type.INFO, Log.INFO)
  }

  enum class UserProperty(val amplitudeName: String) {
    ACCOUNT_TYPE("account_type"),
    FORM_FACTOR("form_factor"),
    THEME("theme")
  }

  /**
   * Common path for logError, logWarning and logInfo: it logs locally, then posts with the level's
   * event type. The throwable goes to Timber here and into the "exception" metadata in postEvent.
   */
  fun log(logLevel: LogLevel,
          eventName: String,
          throwable: Throwable? = null,
          metrics: Map<String, Number>? = null,
          metadata: Map<String, String?>? = null,
          timestamp: EpochTimestamp = EpochTimestamp.now) {
    if (isDisabled) return
    Timber.log(logLevel.timberPriority, throwable, "${logLevel.evenfallType}/$eventName ${metadata ?: ""}")
    postEvent(logLevel.evenfallType, eventName, timestamp, throwable, metrics, metadata)
  }

  fun logWarning(
    eventName: String,
    throwable: Throwable? = null,
    metrics: Map<String, Number>? = null,
    metadata: Map<String, String?>? = null,
    timestamp: EpochTimestamp = EpochTimestamp.now,
  ) = log(LogLevel.WARNING, eventName, throwable, metrics, metadata, timestamp)

  /**
   * Flattens values for the backend. Collections and arrays become comma-separated, so listOf("a",
   * "b") gives "a, b", and booleans become "True" or "False". Null stays null and is later dropped
   * by postEvent.
   */
  private fun formatValue(value: Any?): String? {
    return when (value) {
      null -> null
      is String -> value
      is Iterable<*> -> value.joinToString(", ")
      is Array<*> -> value.joinToString(", ")
      is Boolean -> if (value) "True" else "False"
      else -> value.toString()
    }
  }

  /**
   * Read on every event so the network state is current. With no active network only networkType
   * "NONE" is set, and the subtype is added only for mobile connections. Any exception yields
   * networkType "UNKNOWN" plus the error text.
   */
  private fun getNetworkProperties(): Map<String, String> {

    val properties = mutableMapOf<String, String>()

    try {

      // Fetch the active network info.

      val info = connectivityManager.activeNetworkInfo

      // Check to see if there is no active network.

      if (info == null) {
        properties["networkType"] = "NONE"
      } else {
        properties["networkType"] = info.typeName
        if (info.type == ConnectivityManager.TYPE_MOBILE) {
          properties["networkSubtype"] = info.subtypeName
        }
        properties["networkState"] = info.state.toString()
        properties["networkRoaming"] = if (info.isRoaming) "true" else "false"
      }

    } catch (exception: Throwable) {

      // Something went wrong trying to fetch network info.

      properties["networkType"] = "UNKNOWN"
      properties["networkError"] = exception.toString()
    }

    // Return the properties.

    return properties
  }

  /**
   * Computed once at construction. Manufacturer takes priority over brand, "???" fills any missing
   * part, and the id falls back to "unknown".
   */
  @SuppressLint("HardwareIds")
  private val device = EvenfallEvent.Device(
    id = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: "unknown",
    type = "${Build.MANUFACTURER ?: Build.BRAND ?: "???"} ${Build.MODEL ?: "???"}",
  )

  private val applicationId = context.packageName ?: "unknown"

  /**
   * A null installer and a failed lookup both become "unknown".
   */
  private val installer: String = try {
    context.packageManager.getInstallerPackageName(context.packageName)
  } catch (exception: Throwable) {
    Timber.e(exception, "Failed to retrieve installer package name")
    null
  } ?: "unknown"

  private val mobileOperator: String = try {
    (context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager).networkOperatorName
  } catch (exception: Throwable) {
    Timber.e(exception, "Failed to retrieve mobile operator name")
    null
  } ?: "unknown"

  /**
   * Formats the system WebView package version as "name (code)", using the long version code on
   * Android P and later. If the package is absent the value is "unknown".
   */
  private val chromiumEngineVersion = try {
    val info = context.packageManager.getPackageInfo("com.google.android.webview", 0)
    val versionCode: Number? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info?.longVersionCode else info?.versionCode
    "${info?.versionName} ($versionCode)"
  } catch (ex: PackageManager.NameNotFoundException) {
    "unknown"
  }

  /**
   * Does nothing without a backend client. Caller metadata, with null values removed, is added
   * first, so the fixed keys below overwrite any caller entries with the same names, such as
   * "username".
   */
  private fun postEvent(
    type: EvenfallEvent.Type,
    name: String,
    timestamp: EpochTimestamp,
    throwable: Throwable?,
    metrics: Map<String, Number>?,
    metadata: Map<String, String?>?,
  ) {
    if (dragonstoneClient == null) return
    val event = EvenfallEvent(
      app = EvenfallEvent.App(
        platform = "android",
        userAgent = AppConfig.userAgentValue
      ),
      device = device,
      timestamp = timestamp,
      trackingId = trackingIdProvider.trackingId,
      type = type,
      name = name,
      metadata = mutableMapOf<String, String?>().apply {
        metadata?.filterNonNullValues()?.let { putAll(it) }

        put("applicationId", applicationId)
        put("installer", installer)
        put("androidVersion", Build.VERSION.RELEASE ?: "unknown")
        putAll(getNetworkProperties())
        put("language", Locale.getDefault().toString())
        put("mobileOperator", mobileOperator)
        put("chromiumEngineVersion", chromiumEngineVersion)

        throwable?.let { put("exception", it.stackTraceToString()) }
        put("username", username ?: "<anonymous>")
      },
      metrics = metrics ?: emptyMap()
    )
    dragonstoneClient.postEvenfallEvent(event).enqueue(callback)
  }

  /**
   * Delivery is fire-and-forget: failures are only logged, and every completed response, including
   * an HTTP error status, is ignored.
   */
  private val callback = object : Callback<Void> {
    override fun onFailure(call: Call<Void>, t: Throwable) {
      Timber.e(t, "Failed to post event to Evenfall!")
    }

    override fun onResponse(call: Call<Void>, response: Response<Void>) {
    }
  }
}
