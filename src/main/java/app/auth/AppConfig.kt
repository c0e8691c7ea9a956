/*
 * Holds the app's network and sign-in settings in one singleton, and builds two Retrofit clients
 * from them: the main API client with the full interceptor chain and the auth client with only
 * retry and inspection interceptors. Base URLs, the user agent and publisherKey are derived from
 * BuildConfig build type and flavor through buildFlavor and publisherType, which throw
 * IllegalStateException for any unmapped value, so every getter built on them throws too. Secrets
 * are read lazily from SecretStore and fail on first read if absent. The create…Provider methods
 * turn string resources into AuthRequestInput values for the sign-in flows.
 */
package app.auth

import android.app.Application
import android.net.Uri
import android.os.Build
import app.config.AppConfigHolder
import app.config.BaseAppConfig
import app.http.interceptors.CacheInterceptor
import app.http.interceptors.ErrorInterceptor
import app.http.interceptors.LoggingInterceptor
import app.http.interceptors.RetryInterceptor
import app.net.interceptors.AuthInterceptor
import app.net.interceptors.LocaleHeaderInterceptor
import app.net.interceptors.SwitchUserInterceptor
import app.oauth.AuthRequestInput
import app.resources.StringIds
import app.security.SecretKeys
import app.security.SecretStore
import com.garvira.android.BuildConfig
import com.facebook.stetho.okhttp3.StethoInterceptor
import com.garvira.android.app.MainApplication
import com.garvira.android.extensions.getAppContext
import com.garvira.android.extensions.appVersionCode
import com.garvira.android.extensions.appVersionName
import com.garvira.android.network.models.AuthProvider
import com.google.gson.GsonBuilder
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.io.File
import java.util.concurrent.TimeUnit

object AppConfig : BaseAppConfig(), AppComponent {
    /**
     * createRetrofit appends these with addInterceptor after its six fixed interceptors, so they
     * run after LocaleHeaderInterceptor in the application chain.
     */
    override val networkInterceptors: List<Interceptor> = listOf(
        StethoInterceptor(), SwitchUserInterceptor()
    )

    /**
     * Resolved from MainApplication.app on every read rather than captured once.
     */
    override val application: Application
        get() = MainApplication.app

    /**
     * The first read fetches the value from SecretStore, and checkNotNull throws
     * IllegalStateException when the key is missing. Kotlin's lazy caches no exception, so a later
     * read tries again.
     */
    override val clientIdValue: String by lazy {
        checkNotNull(SecretStore.get(SecretKeys.clientIdKey))
    }

    /**
     * Same lazy, fail-on-missing pattern as clientIdValue, but kept private.
     */
    private val clientSecretValue: String by lazy {
        checkNotNull(SecretStore.get(SecretKeys.clientSecretKey))
    }

    /**
     * Returns a new array on every call, so a caller that changes it affects no other caller.
     */
    override fun getFeatureFlags(): Array<String> = arrayOf(
        "acl",
        "activity-comments-most-recent-first",
        "adult-rules",
        "archived-courses",
        "audio-annotations",
        "count-header-with-relation",
        "data-feedback",
        "education-codes-title-firstlast",
        "education-courses-multi-teacher",
        "education-courses-optional-school",
        "education-statistics-timestamps",
        "education-statistics-v2",
        "end-trial",
        "filtered-highlights",
        "filtered-highlights-by-acl",
        "form-pings-last-progress",
        "free-prices",
        "kill-accessible-forms",
        "me-on-me",
        "multi-prices",
        "name-split",
        "optional-reading-objectives",
        "password-requirements",
        "payment-intent-setup",
        "pdf-audio-forms",
        "reader-context",
        "reader-context-activated",
        "reader-custom-fonts",
        "reader-stats-by-date",
        "reader-watch-session",
        "reading-group-shelf-patch",
        "redeem-by-code",
        "review-edit",
        "school-credits",
        "search-sentences-form",
        "sentences-pings-on-seg",
        "stores-content-form",
        "stores-footer-forms-list",
        "stores-footer-unified-forms",
        "stores-header-show-split",
        "stripe-sca",
        "terms-of-use",
        "translation-bookmarks",
    )

    /**
     * Same lazy, fail-on-missing read from SecretStore as the client credentials.
     */
    private val apiKey: String by lazy {
        checkNotNull(SecretStore.get(SecretKeys.apiKeyKey))
    }

    /**
     * Read from the store's current auth state on every access, so it follows sign-in and
     * sign-out; it is null whenever that state holds no token.
     */
    override val authToken: String?
        get() = store.state.auth.token

    /**
     * Lowercased enum name, for example PrivacyScope.EDUCATION gives "education".
     */
    override val publisherKey: String
        get() = publisherType.name.lowercase()

    override val cacheDirectory: File
        get() = MainApplication.app.cacheDir

    /**
     * Builds a new GsonBuilder on every read, so adding adapters to one result never changes what
     * another caller gets. serializeNulls makes null fields appear in the JSON output instead of
     * being dropped.
     */
    override val gson: GsonBuilder
        get() = GsonBuilder()
            .registerTypeAdapterFactory(BatchResponseAdapterFactory.create())
            .serializeNulls()

    override val signingKeys: Array<String>
        get() = arrayOf(
            "YOUR_SIGNING_KEY_1",
            "YOUR_SIGNING_KEY_2",
        )

    /**
     * User agent: product name, optional test marker, app version name and code,
     * and the Android release.
     */
    override val userAgentValue: String by lazy {
        // Example: the education flavor in a test build with version name 2.3.1, version code 120
        // on Android 14 gives "ReaderAppEdTest/2.3.1-120 (Android 14)".
        val name = when(publisherType) {
            PrivacyScope.PUBLIC -> "ReaderApp"
            PrivacyScope.EDUCATION -> "ReaderAppEd"
        }
        "$name${if (isTestBuild) "Test" else ""}/${getAppContext().appVersionName}-${getAppContext().appVersionCode} (Android ${Build.VERSION.RELEASE})"
    }

    /**
     * Example: version name 2.3.1 with code 120 gives "2.3.1 (120)".
     */
    val deviceLabel: String by lazy {
        "${getAppContext().appVersionName} (${getAppContext().appVersionCode})"
    }

    /**
     * Each call builds a new OkHttpClient, with its own dispatcher and connection pool. OkHttp's
     * own retry on connection failure is turned off, so RetryInterceptor is the only retry step in
     * this chain. Interceptors run in the order added: auth, retry, logging, cache, error, locale,
     * then networkInterceptors.
     */
    fun createRetrofit(): Retrofit {
        val okHttpClientBuilder = OkHttpClient.Builder()
            .connectTimeout(connectTimeout.toLong(), TimeUnit.SECONDS)
            .readTimeout(readTimeout.toLong(), TimeUnit.SECONDS)
            .addInterceptor(AuthInterceptor())
            .addInterceptor(RetryInterceptor())
            .addInterceptor(LoggingInterceptor())
            .addInterceptor(CacheInterceptor())
            .addInterceptor(ErrorInterceptor())
            .addInterceptor(LocaleHeaderInterceptor())
            .apply {
                networkInterceptors.forEach {
                    addInterceptor(it)
                }
            }
            .retryOnConnectionFailure(false)

        // The dispatcher exists only after build(). With OkHttp's default limit of 64, maxOf
        // raises maxRequests to 500. The per-host limit is left as it is.
        val client = okHttpClientBuilder.build()

        // Allow at least 500 concurrent requests.
        client.dispatcher().maxRequests = maxOf(client.dispatcher().maxRequests, 500)

        // baseUrl is resolved at this call, so the build type decides the host.
        return Retrofit.Builder()
            .client(client)
            .baseUrl(baseUrl)
            .addConverterFactory(GsonConverterFactory.create(gson.create()))
            .build()
    }

    /**
     * Unlike createRetrofit, this client has no auth, logging, cache, error or locale
     * interceptors, and it targets webBaseUrl instead of baseUrl.
     */
    fun createAuthRetrofit(): Retrofit {
        val okHttpClientBuilder = OkHttpClient.Builder()
            .connectTimeout(connectTimeout.toLong(), TimeUnit.SECONDS)
            .readTimeout(readTimeout.toLong(), TimeUnit.SECONDS)
            .addInterceptor(RetryInterceptor())
            .addInterceptor(StethoInterceptor())
            .retryOnConnectionFailure(false)

        // The Gson of the config that Platform.loadPlatform installed.
        val gsonBuilder = AppConfigHolder.config.gson.create()

        // In a release build, webBaseUrl also depends on the flavor, so the two flavors reach
        // different hosts.
        return Retrofit.Builder()
            .client(okHttpClientBuilder.build())
            .baseUrl(webBaseUrl)
            .addConverterFactory(GsonConverterFactory.create(gsonBuilder))
            .build()
    }

    // True when JUnit is on the classpath.
    val isTestBuild: Boolean by lazy {
        // Runs only on the first read. The lookup result is then cached for the life of the
        // process.
        try {
            Class.forName("org.junit.Assert")
            true
        } catch (ignored: ClassNotFoundException) {
            false
        }
    }

    /**
     * Evaluated on every read. Any BUILD_TYPE other than the three listed throws, as do baseUrl,
     * webBaseUrl and isEducationPreRelease, which read it.
     */
    val buildFlavor: BuildType
        get() = when (BuildConfig.BUILD_TYPE) {
            "debug" -> BuildType.Debug
            "release" -> BuildType.Release
            "staging" -> BuildType.Staging
            else -> throw IllegalStateException()
        }

    val baseUrl: String
        get() = when (buildFlavor) {
            // Staging shares the debug host, the API server that the setting names.
            BuildType.Debug, BuildType.Staging -> BuildConfig.API_BASE_URL
            // The release API host is the same for both flavors. Only webBaseUrl splits by
            // publisherType.
            BuildType.Release -> "https://api.example"
        }

    /**
     * Maps the product flavor. Any flavor other than "gp" or "edu" throws, so userAgentValue,
     * publisherKey and webBaseUrl fail with it.
     */
    val publisherType: PrivacyScope
        get() = when (BuildConfig.FLAVOR) {
            "gp" -> PrivacyScope.PUBLIC
            "edu" -> PrivacyScope.EDUCATION
            else -> throw IllegalStateException()
        }

    val webBaseUrl: String
        get()= when (buildFlavor) {
            BuildType.Debug, BuildType.Staging -> BuildConfig.API_BASE_URL
            BuildType.Release -> when (publisherType) {
                PrivacyScope.EDUCATION -> "https://edu.example"
                PrivacyScope.PUBLIC -> "https://web.example"
            }
        }

    /**
     * True only for the "edu" flavor in a debug or staging build.
     */
    val isEducationPreRelease: Boolean
        get() = publisherType == PrivacyScope.EDUCATION && buildFlavor != BuildType.Release

    /**
     * Seconds. Both client builders pass it with TimeUnit.SECONDS, and readTimeout below uses the
     * same unit.
     */
    override val connectTimeout
        get() = 30

    override val readTimeout
        get()= 30

    /**
     * Each provider method reads its URIs and client id from string resources on every call and
     * returns a new AuthRequestInput. This one alone sets webRedirectUri and asks for
     * response_type code with response_mode form_post.
     */
    fun createAppleProvider() = AuthRequestInput(
        provider = AuthProvider.APPLE,
        uri = Uri.parse(getAppContext().getString(StringIds.APPLE_AUTH_URI)),
        clientId = getAppContext().getString(StringIds.APPLE_CLIENT_ID),
        redirectUri = Uri.parse(getAppContext().getString(StringIds.APPLE_REDIRECT_URI)),
        webRedirectUri = Uri.parse(getAppContext().getString(StringIds.APPLE_WEB_REDIRECT_URI)),
        scopes = listOf("name", "email"),
        extraParams = mapOf(
            "response_type" to "code",
            "response_mode" to "form_post"
        )
    )

    /**
     * Asks for response_mode query, and starts from the single User.Read scope.
     */
    fun createMicrosoftProvider() = AuthRequestInput(
        provider = AuthProvider.MICROSOFT,
        uri = Uri.parse(getAppContext().getString(StringIds.MICROSOFT_AUTH_URI)),
        clientId = getAppContext().getString(StringIds.MICROSOFT_CLIENT_ID),
        redirectUri = Uri.parse(getAppContext().getString(StringIds.MICROSOFT_REDIRECT_URI)),
        scopes = listOf("User.Read"),
        extraParams = mapOf("response_mode" to "query")
    )

    /**
     * copy keeps every field of createMicrosoftProvider and replaces only the scopes, widening
     * them from one to three.
     */
    fun createMicrosoftGraphProvider() = createMicrosoftProvider().copy(
        scopes = listOf("User.Read", "User.Read.All", "Group.Read.All"),
    )

    /**
     * This and the next two builders share one shape: resource-based URIs and client id, the
     * openid, profile and email scopes, and no extraParams.
     */
    fun createHarperCollinsProvider() = AuthRequestInput(
        provider = AuthProvider.HARPERCOLLINS,
        uri = Uri.parse(getAppContext().getString(StringIds.HARPERCOLLINS_AUTH_URI)),
        clientId = getAppContext().getString(StringIds.HARPERCOLLINS_CLIENT_ID),
        redirectUri = Uri.parse(getAppContext().getString(StringIds.HARPERCOLLINS_REDIRECT_URI)),
        scopes = listOf("openid", "profile", "email"),
    )

    fun createMillsAndBoonProvider() = AuthRequestInput(
        provider = AuthProvider.MILLS_AND_BOON,
        uri = Uri.parse(getAppContext().getString(StringIds.MILLSANDBOON_AUTH_URI)),
        clientId = getAppContext().getString(StringIds.MILLSANDBOON_CLIENT_ID),
        redirectUri = Uri.parse(getAppContext().getString(StringIds.MILLSANDBOON_REDIRECT_URI)),
        scopes = listOf("openid", "profile", "email"),
    )

    fun createSimonSchusterProvider() = AuthRequestInput(
        provider = AuthProvider.SIMONSCHUTER,
        uri = Uri.parse(getAppContext().getString(StringIds.SIMON_SCHUSTER_AUTH_URI)),
        clientId = getAppContext().getString(StringIds.SIMON_SCHUSTER_CLIENT_ID),
        redirectUri = Uri.parse(getAppContext().getString(StringIds.SIMON_SCHUSTER_REDIRECT_URI)),
        scopes = listOf("openid", "profile", "email"),
    )

    /**
     * Passes neither scopes nor extraParams, so both keep AuthRequestInput's defaults.
     */
    fun createCleverProvider() = AuthRequestInput(
        provider = AuthProvider.CLEVER,
        uri = Uri.parse(getAppContext().getString(StringIds.CLEVER_AUTH_URI)),
        clientId = getAppContext().getString(StringIds.CLEVER_CLIENT_ID),
        redirectUri = Uri.parse(getAppContext().getString(StringIds.CLEVER_REDIRECT_URI)),
    )
}
