// A stand-in for the app's API server, used here because the real one can't be had: its routes,
// written from the app's Retrofit interfaces (GarviraApiService, TermsOfUseService) and the
// requests that call them.
package stubserver

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.net.URLDecoder
import java.util.Locale

/** One request: the path has no leading slash and no query. */
class Call(
    val method: String,
    val path: String,
    val query: Map<String, List<String>>,
    val headers: Map<String, String>,
    val body: String?,
) {
    fun header(name: String) = headers.entries.firstOrNull { it.key.equals(name, ignoreCase = true) }?.value

    /** The body's bytes as sent (an uploaded file). */
    var bytes: ByteArray? = null

    val bearer: String? get() = header("Authorization")?.removePrefix("Bearer ")?.trim()?.takeIf { it.isNotEmpty() }

    /** The body as a JSON object; anything else reads as an empty object. */
    val json: JsonObject by lazy {
        runCatching { JsonParser.parseString(body ?: "") }.getOrNull()?.takeIf { it.isJsonObject }?.asJsonObject
            ?: JsonObject()
    }

    companion object {
        /** Splits "/users/u1?limit=2" into path and query. */
        fun of(method: String, target: String, headers: Map<String, String>, body: String?): Call {
            val raw = target.substringBefore('?')
            val query = target.substringAfter('?', "").split('&').filter { it.isNotEmpty() }
                .groupBy({ decode(it.substringBefore('=')) }, { decode(it.substringAfter('=', "")) })
            val path = raw.split('/').filter { it.isNotEmpty() }.joinToString("/") { decode(it) }
            return Call(method.uppercase(), path, query, headers, body)
        }

        private fun decode(s: String) = URLDecoder.decode(s, "UTF-8")
    }
}

/** A reply: status, a body that Gson writes as JSON (none when null), extra headers. */
class Reply(val status: Int, val body: Any? = null, val headers: Map<String, String> = emptyMap())

/** NONE: the token is not looked at; OPTIONAL: a token sent must be valid; REQUIRED: a valid token is needed. */
enum class Access { NONE, OPTIONAL, REQUIRED }

internal class Route(val method: String, pattern: String, val access: Access, val handle: (Call, Map<String, String>, UserRecord?) -> Reply) {
    private val parts = pattern.split('/')

    /** How many segments are fixed; maxByOrNull keeps the first listed of equals. */
    val literals = parts.count { !it.startsWith('{') }

    fun match(path: String): Map<String, String>? {
        val segments = path.split('/')
        if (segments.size != parts.size) return null
        val params = mutableMapOf<String, String>()
        parts.zip(segments).forEach { (part, segment) ->
            if (part.startsWith('{')) params[part.trim('{', '}')] = segment else if (part != segment) return null
        }
        return params
    }
}

fun apiError(status: Int, code: String, field: String? = null) = Reply(status, mapOf("code" to code, "field" to field))

/** What DragonstoneRequest reads as a revoked session: a 403 whose "error" extra is "Invalid token". */
val invalidToken = Reply(403, mapOf("code" to "invalid-token", "error" to "Invalid token"))

class Api(private val data: Data, private val gson: Gson = Gson()) {

    private val views = Views(data)

    private val routes: List<Route> by lazy { coreRoutes + AuthRoutes(data, views).routes + BookRoutes(data, views).routes +
        LibraryRoutes(data, views).routes + FeedRoutes(data, views).routes + SearchRoutes(data, views).routes +
        EducationRoutes(data, views).routes + AudioRoutes(data, views).routes + DictionaryRoutes(data, views).routes }

    private val coreRoutes = listOf(
        // Sign-in with username or email; with an email in the body it is a sign-up.
        Route("POST", "auth/password", Access.NONE) { call, _, _ -> if (call.json.str("email") != null) signUp(call) else signIn(call) },
        Route("POST", "auth/password/reset", Access.NONE) { call, _, _ -> resetPassword(call) },
        // Logout: the session token comes in the Authorization header.
        Route("DELETE", "auth", Access.NONE) { call, _, _ -> call.bearer?.let(data.tokens::remove); Reply(204) },
        Route("GET", "apps/{product}/terms-of-use-version", Access.NONE) { _, _, _ -> Reply(200, mapOf("version" to data.termsOfUseVersion)) },
        Route("POST", "terms-of-use/{version}", Access.REQUIRED) { _, p, me -> acceptTermsOfUse(p.getValue("version"), me!!) },
        Route("GET", "country", Access.OPTIONAL) { call, _, _ -> country(call) },
        // Whether a username is taken (200) or free (404), as sign-up checks it.
        Route("GET", "users/lookup", Access.OPTIONAL) { call, _, _ -> usernameLookup(call) },
        Route("GET", "users/{id}", Access.REQUIRED) { _, p, me -> data.user(p.getValue("id"), me)?.let { Reply(200, views.user(it, me)) } ?: notFound() },
        Route("GET", "users/{id}/statistics/{range}", Access.REQUIRED) { _, p, _ -> readingStatistics(p.getValue("id"), p.getValue("range")) },
        // HEAD gives only the unread count, in X-Garvira-Count.
        Route("GET", "users/{id}/notifications", Access.REQUIRED) { call, p, me -> notifications(call, p.getValue("id"), me!!) },
        Route("PUT", "users/{id}/notifications/read", Access.REQUIRED) { call, p, me -> markNotificationsRead(call, p.getValue("id"), me!!) },
        Route("POST", "emails/subscriptions/newsletters", Access.REQUIRED) { _, _, me -> data.newsletterSubscribers += me!!.id; Reply(204) },
        Route("PUT", "batch", Access.OPTIONAL) { call, _, _ -> batch(call) },
        // The home store, and a store by slug.
        Route("GET", "stores/root", Access.OPTIONAL) { _, _, _ -> Reply(200, mapOf("homeStoreId" to data.homeStoreId)) },
        Route("GET", "stores/lookup", Access.OPTIONAL) { call, _, _ ->
            data.stores.values.firstOrNull { it.slug == call.query["slug"]?.firstOrNull() }?.let { Reply(200, storeJson(it)) } ?: apiError(404, "not-found", "slug")
        },
        Route("GET", "stores/{id}", Access.OPTIONAL) { _, p, _ -> data.stores[p["id"]]?.let { Reply(200, storeJson(it)) } ?: apiError(404, "not-found", "id") },
        Route("GET", "stores/{id}/footer/forms", Access.OPTIONAL) { call, p, _ -> storeFooterForms(call, p.getValue("id")) },
    )

    /** Answers one request; the caller holds the lock on the data. */
    fun handle(call: Call): Reply {
        val head = call.method == "HEAD"
        val method = if (head) "GET" else call.method
        // Of the routes that match, the one with the most fixed segments ("forms/search" before "forms/{id}").
        val (route, params) = routes.filter { it.method == method }
            .mapNotNull { route -> route.match(call.path)?.let { route to it } }
            .maxByOrNull { (route, _) -> route.literals } ?: return apiError(404, "not-found")
        // An admin acting as another user (X-Garvira-Switch-User) is that user.
        val me = data.userForToken(call.bearer)?.let { caller ->
            call.header("X-Garvira-Switch-User")?.takeIf { caller.id in data.appAdminIds }?.let(data.users::get) ?: caller
        }
        val reply = when {
            data.requiredClientFeatures.isNotEmpty() -> apiError(412, "missing-features")
            route.access != Access.NONE && call.bearer != null && me == null -> invalidToken
            route.access == Access.REQUIRED && me == null -> invalidToken
            else -> route.handle(call, params, me)
        }
        return if (head) Reply(reply.status, null, reply.headers) else reply
    }

    // ---- auth

    private fun signIn(call: Call): Reply {
        val login = call.json.str("username") ?: return apiError(406, "missing", "username")
        val password = call.json.str("password") ?: return apiError(406, "missing", "password")
        val user = data.findUser(login) ?: return apiError(404, "not-found", "username")
        if (user.password == null || user.password != password) return apiError(403, "wrong-password", "password")
        return Reply(200, authResult(user))
    }

    private fun signUp(call: Call): Reply {
        val body = call.json
        val email = body.str("email")!!.trim()
        val username = body.str("username")?.trim() ?: ""
        val password = body.str("password") ?: ""
        val accountType = body.str("accountType")
        val terms = body.str("termsOfUseVersion")
        when {
            !USERNAME.matches(username) -> return apiError(406, "invalid", "username")
            !EMAIL.matches(email) -> return apiError(406, "invalid", "email")
            password.length < 8 -> return apiError(406, "not-strong-enough", "password")
            accountType != null && accountType !in listOf("student", "teacher") -> return apiError(406, "invalid", "accountType")
            terms != null && terms != data.termsOfUseVersion -> return apiError(406, "invalid", "termsOfUseVersion")
            data.users.values.any { it.email.equals(email, ignoreCase = true) } -> return apiError(409, "already-used", "email")
            data.users.values.any { it.username.equals(username, ignoreCase = true) } -> return apiError(409, "already-used", "username")
        }
        val name = body.get("name")?.takeIf { it.isJsonObject }?.asJsonObject
        val user = data.addUser(UserRecord(data.newId("u"), username, name?.str("first") ?: username, name?.str("last"),
            email, password, accountType, Data.featuresFor(accountType), listOfNotNull(terms).toMutableList()))
        return Reply(201, authResult(user))
    }

    private fun authResult(user: UserRecord) = data.authResult(user)

    private fun resetPassword(call: Call): Reply {
        val login = call.json.str("email") ?: call.json.str("username") ?: return apiError(406, "missing", "email")
        val user = data.findUser(login)?.takeIf { it.email != null } ?: return apiError(404, "not-found", "email")
        return Reply(200, mapOf("email" to user.email))
    }

    private fun usernameLookup(call: Call): Reply {
        val username = call.query["username"]?.firstOrNull()?.trim() ?: return apiError(406, "missing", "username")
        return if (data.users.values.any { it.username.equals(username, ignoreCase = true) }) Reply(200)
        else apiError(404, "not-found", "username")
    }

    private fun acceptTermsOfUse(version: String, me: UserRecord): Reply {
        if (version != data.termsOfUseVersion) return apiError(404, "not-found", "version")
        if (version !in me.acceptedTermsOfUse) me.acceptedTermsOfUse += version
        return Reply(204)
    }

    // ---- users, country, forms

    /** The region of Accept-Language ("fr-CA" gives CA), else US. */
    private fun country(call: Call): Reply {
        val tag = call.header("Accept-Language")?.substringBefore(',')?.substringBefore(';')?.trim()
        val code = tag?.let(Locale::forLanguageTag)?.country?.takeIf { it.isNotEmpty() } ?: "US"
        return Reply(200, mapOf("code" to code, "name" to Locale("", code).getDisplayCountry(Locale.ENGLISH)))
    }

    // ---- reading statistics, notifications

    /** The statistics of the days "from_to" (yyyy-MM-dd, both included): one entry a form read, and the days read. */
    private fun readingStatistics(id: String, range: String): Reply {
        if (id !in data.users) return apiError(404, "not-found", "id")
        val (from, to) = range.split('_').takeIf { it.size == 2 } ?: return apiError(406, "invalid", "range")
        val readings = data.readings.filter { it.userId == id && it.day in from..to }
        return Reply(200, mapOf(
            "reading" to readings.groupBy { it.formId }.map { (formId, list) ->
                mapOf("formId" to formId, "pagesRead" to list.sumOf { it.pages }, "readingTimeSeconds" to list.sumOf { it.seconds })
            },
            "readingDays" to readings.map { it.day }.distinct().size,
            "startedForms" to readings.map { it.formId }.distinct().size,
        ))
    }

    /** The user's own notifications created before "before", newest first; the unread count in X-Garvira-Count. */
    private fun notifications(call: Call, id: String, me: UserRecord): Reply {
        if (id != me.id) return apiError(403, "forbidden", "id")
        val before = call.query["before"]?.firstOrNull()?.toDoubleOrNull() ?: Double.MAX_VALUE
        val limit = call.query["limit"]?.firstOrNull()?.toIntOrNull() ?: 20
        val mine = data.notifications.filter { it.recipientId == me.id && it.created < before }.sortedByDescending { it.created }
        val body = mine.take(limit).map { mapOf("id" to it.id, "type" to it.type, "created" to it.created, "user" to it.userId) }
        return Reply(200, body, mapOf("X-Garvira-Count" to mine.count { !it.read }.toString()))
    }

    private fun markNotificationsRead(call: Call, id: String, me: UserRecord): Reply {
        if (id != me.id) return apiError(403, "forbidden", "id")
        val before = call.json.get("before")?.asDouble ?: return apiError(406, "missing", "before")
        data.notifications.filter { it.recipientId == me.id && it.created < before }.forEach { it.read = true }
        // A body: the call is typed RawResponse, and MarkAsRead takes an empty 2xx for a failure.
        return ok()
    }

    // ---- stores

    /** A store page: a row of forms for each category, leading to the category's own store; a side menu of them and of their authors. */
    private fun storeJson(store: Store): Map<String, Any?> {
        fun categoryStore(category: Category) = data.stores.values.firstOrNull { it.categories == listOf(category) }
        val authorIds = store.categories.flatMap { it.formIds }.mapNotNull(data.forms::get).flatMap { it.authors }.map { it.id }.distinct()
        return mapOf(
            "id" to store.id, "slug" to store.slug,
            "header" to mapOf("title" to mapOf("show" to true, "value" to store.title), "image" to mapOf("show" to false, "value" to "")),
            "contents" to store.categories.map { category ->
                mapOf("type" to "crossline-forms", "header" to mapOf("title" to category.title), "formIds" to category.formIds,
                    "seeAll" to categoryStore(category)?.takeIf { it !== store }?.let { mapOf("type" to "store", "storeId" to it.id) })
            },
            "sidebarSections" to listOf(
                mapOf("type" to "simple", "title" to "Categories", "items" to store.categories.mapNotNull { category ->
                    categoryStore(category)?.let { mapOf("title" to category.title, "target" to mapOf("type" to "store", "storeId" to it.id)) }
                }),
                mapOf("type" to "authors", "title" to "Authors", "authorIds" to authorIds),
            ),
            "footer" to mapOf("title" to "All books"),
        )
    }

    /** A page of the store's form ids, sorted by "title" or "-published" (newest: the last added first), else as listed; the total in X-Garvira-Count. */
    private fun storeFooterForms(call: Call, id: String): Reply {
        val store = data.stores[id] ?: return apiError(404, "not-found", "id")
        val ids = store.categories.flatMap { it.formIds }.distinct()
        val sorted = when (call.query["sort"]?.firstOrNull()) {
            "title" -> ids.sortedBy { data.forms[it]?.title }
            "-published" -> ids.reversed()
            else -> ids
        }
        val offset = call.query["offset"]?.firstOrNull()?.toIntOrNull() ?: 0
        val limit = call.query["limit"]?.firstOrNull()?.toIntOrNull() ?: 20
        return Reply(200, sorted.drop(offset).take(limit), mapOf("X-Garvira-Count" to ids.size.toString()))
    }

    // ---- batch

    /**
     * Runs each `{method, path, body?}` entry (the path may also come as `relativeUrl`) against
     * these routes with the caller's headers, and answers `[{status, headers, body}]` in order.
     */
    private fun batch(call: Call): Reply {
        val entries = runCatching { JsonParser.parseString(call.body ?: "") }.getOrNull()
            ?.takeIf { it.isJsonArray }?.asJsonArray ?: return apiError(400, "invalid", "batch")
        val items = JsonArray()
        for (entry in entries) {
            val obj = entry.takeIf { it.isJsonObject }?.asJsonObject ?: return apiError(400, "invalid", "batch")
            val method = obj.str("method") ?: return apiError(400, "invalid", "method")
            val target = obj.str("path") ?: obj.str("relativeUrl") ?: obj.str("relative_url") ?: return apiError(400, "invalid", "path")
            val sub = Call.of(method, target, call.headers, obj.get("body")?.takeUnless { it.isJsonNull }?.let(gson::toJson))
            val reply = if (sub.path == "batch") apiError(400, "invalid", "path") else handle(sub)
            items.add(JsonObject().apply {
                addProperty("status", reply.status)
                add("headers", gson.toJsonTree(reply.headers))
                add("body", gson.toJsonTree(reply.body))
            })
        }
        return Reply(200, items)
    }

    companion object {
        private val USERNAME = Regex("[A-Za-z0-9._-]{2,30}")
        private val EMAIL = Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")
    }
}

