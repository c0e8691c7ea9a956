// A stand-in for the app's API server, used here because the real one can't be had: the sign-ins
// through providers, the education invite codes and the account updates.
//
// No provider is asked anything. A provider's token (Google's id token, Facebook's access token,
// the authorization code of Apple, Microsoft and the publishers' OAuth, the Harlequin, Esidoc and
// GAR tokens) of the form "<provider>:<email>", e.g. "google:alice@example.org", stands for that
// provider's verified identity with that email: signing in finds the user linked to it, else the
// user with that email (and links it), else creates one. Any other token is refused (400
// invalid-grant). The CNED sign-in sends a username and password instead: they are checked against
// the stand-in's CNED directory (Data.cnedAccounts), whose email then names the identity.
package stubserver

internal class AuthRoutes(private val data: Data, private val views: Views) {

    val routes = listOf(
        // Sign-ins; for Facebook and Simon & Schuster PUT signs in and POST connects, for Google
        // and Microsoft the reverse, as GarviraApiService has them.
        signIn("POST", "google", "idToken"),
        signIn("POST", "microsoft", "code"),
        signIn("POST", "apple", "code"),
        signIn("PUT", "facebook", "accessToken"),
        signIn("PUT", "simonschuster", "code"),
        signIn("POST", "harpercollins", "code"),
        signIn("POST", "millsandboon", "code"),
        signIn("POST", "clever", "code"),
        signIn("POST", "harlequin", "token"),
        signIn("POST", "esidoc", "token"),
        signIn("POST", "gar", "token"),
        connect("PUT", "google", "idToken"),
        connect("PUT", "microsoft", "code"),
        connect("POST", "facebook", "accessToken"),
        connect("POST", "simonschuster", "code"),
        Route("DELETE", "auth/simonschuster", Access.REQUIRED) { _, _, me -> unlink(me!!, "simonschuster") },
        Route("POST", "auth/cned", Access.NONE) { call, _, _ -> cned(call) },
        // The token that opens Harlequin's authorization page for a client.
        Route("POST", "auth/harlequin/token", Access.NONE) { call, _, _ ->
            if (call.json.str("clientId").isNullOrEmpty()) apiError(406, "missing", "clientId") else ok(mapOf("token" to data.newToken()))
        },
        Route("PUT", "auth/one-time", Access.NONE) { call, _, _ -> oneTime(call) },
        Route("DELETE", "auth/one-time", Access.REQUIRED) { call, _, me ->
            val token = call.param("token")
            if (token != null && data.oneTimeTokens[token] == me!!.id) data.oneTimeTokens.remove(token)
            Reply(204)
        },
        Route("PUT", "auth/password", Access.REQUIRED) { call, _, me -> updatePassword(call, me!!) },
        Route("GET", "education/codes/lookup", Access.OPTIONAL) { call, _, _ ->
            call.param("code")?.let(::invite)?.let { Reply(200, it) } ?: notFound("code")
        },
        Route("POST", "education/codes/redeem", Access.REQUIRED) { call, _, me -> redeem(call.json.str("code"), me!!) },
        Route("PUT", "users/{id}", Access.REQUIRED) { call, p, me -> updateUser(call, p.getValue("id"), me!!) },
        Route("DELETE", "users/{id}", Access.REQUIRED) { _, p, me -> deleteUser(p.getValue("id"), me!!) },
    )

    // ---- providers

    private fun signIn(method: String, provider: String, tokenField: String) = Route(method, "auth/$provider", Access.NONE) { call, _, _ ->
        val email = verifiedEmail(call.json.str(tokenField), provider) ?: return@Route apiError(400, "invalid-grant", tokenField)
        val terms = call.json.str("termsOfUseVersion")
        val accountType = call.json.str("accountType")
        if (accountType != null && accountType !in listOf("student", "teacher")) return@Route apiError(406, "invalid", "accountType")
        if (terms != null && terms != data.termsOfUseVersion) return@Route apiError(406, "invalid", "termsOfUseVersion")
        val known = data.identities["$provider:$email"]?.let(data.users::get)
            ?: data.users.values.firstOrNull { it.email.equals(email, ignoreCase = true) }
        val user = known ?: data.addUser(UserRecord(data.newId("u"), freeUsername(email), email.substringBefore('@'), null, email,
            null, accountType, Data.featuresFor(accountType), listOfNotNull(terms).toMutableList()))
        link(user, provider, email)
        Reply(if (known == null) 201 else 200, data.authResult(user))
    }

    /** Links the provider's identity to the signed-in user; the session stays the one in use. */
    private fun connect(method: String, provider: String, tokenField: String) = Route(method, "auth/$provider", Access.REQUIRED) { call, _, me ->
        val email = verifiedEmail(call.json.str(tokenField), provider) ?: return@Route apiError(400, "invalid-grant", tokenField)
        val owner = data.identities["$provider:$email"]
        if (owner != null && owner != me!!.id) return@Route apiError(409, "already-used", tokenField)
        link(me!!, provider, email)
        ok(mapOf("id" to me.id, "token" to call.bearer, "accountDeletionCancelled" to false))
    }

    private fun unlink(me: UserRecord, provider: String): Reply {
        data.identities.entries.removeIf { it.key.startsWith("$provider:") && it.value == me.id }
        me.connections -= provider
        return Reply(204)
    }

    private fun link(user: UserRecord, provider: String, email: String) {
        data.identities["$provider:$email"] = user.id
        user.connections += provider
    }

    /** The email a "<provider>:<email>" token stands for, lower case; null for any other token. */
    private fun verifiedEmail(token: String?, provider: String): String? =
        token?.takeIf { it.startsWith("$provider:") }?.substringAfter(':')?.trim()?.lowercase()?.takeIf { EMAIL.matches(it) }

    /** A free username made from the email's local part. */
    private fun freeUsername(email: String): String {
        val base = email.substringBefore('@').replace(Regex("[^A-Za-z0-9._-]"), "").take(24).padEnd(2, '0')
        return generateSequence(1) { it + 1 }.map { if (it == 1) base else "$base$it" }
            .first { name -> data.users.values.none { it.username.equals(name, ignoreCase = true) } }
    }

    private fun cned(call: Call): Reply {
        val username = call.json.str("username").orEmpty()
        val account = data.cnedAccounts.firstOrNull { it.username.equals(username, ignoreCase = true) }
            ?: return apiError(404, "not-found", "username")
        if (account.password != call.json.str("password")) return apiError(403, "wrong-password", "password")
        val email = account.email.lowercase()
        val user = data.identities["cned:$email"]?.let(data.users::get)
            ?: data.users.values.firstOrNull { it.email.equals(email, ignoreCase = true) }
            ?: data.addUser(UserRecord(data.newId("u"), freeUsername(email), email.substringBefore('@'), null, email,
                null, "student", Data.featuresFor("student")))
        link(user, "cned", email)
        return Reply(200, data.authResult(user))
    }

    private fun oneTime(call: Call): Reply {
        val userId = call.json.str("token")?.let(data.oneTimeTokens::remove) ?: return apiError(403, "invalid-token", "token")
        return data.users[userId]?.let { Reply(200, data.authResult(it)) } ?: notFound("token")
    }

    private fun updatePassword(call: Call, me: UserRecord): Reply {
        val password = call.json.str("password") ?: return apiError(406, "missing", "password")
        if (password.length < 8) return apiError(406, "not-strong-enough", "password")
        me.password = password
        return ok(mapOf("id" to me.id, "token" to call.bearer, "accountDeletionCancelled" to false))
    }

    // ---- education codes

    /** The invite a teacher's or student's code of a course or school stands for. */
    private fun invite(code: String): Map<String, Any?>? {
        val course = data.courses.values.firstOrNull { code.equals(it.teacherCode, true) || code.equals(it.studentCode, true) }
        val school = data.schools.values.firstOrNull { code.equals(it.teacherCode, true) || code.equals(it.studentCode, true) }
        val type = when {
            course != null -> if (code.equals(course.teacherCode, true)) "teacher" else "student"
            school != null -> if (code.equals(school.teacherCode, true)) "teacher" else "student"
            else -> return null
        }
        return mapOf("code" to code, "action" to mapOf(
            "type" to type,
            "course" to course?.let { mapOf("courseId" to it.id, "name" to it.name) },
            "school" to school?.let { views.school(it, null) },
        ))
    }

    /** Joins the course or school of the code, as what the code says; the account must be of that type. */
    private fun redeem(code: String?, me: UserRecord): Reply {
        val invite = code?.let(::invite) ?: return notFound("code")
        @Suppress("UNCHECKED_CAST") val action = invite["action"] as Map<String, Any?>
        val type = action["type"] as String
        if (me.accountType != type) return apiError(403, "account-type-mismatch", "code")
        val course = data.courses.values.firstOrNull { code.equals(it.teacherCode, true) || code.equals(it.studentCode, true) }
        val school = course?.schoolId?.let(data.schools::get)
            ?: data.schools.values.firstOrNull { code.equals(it.teacherCode, true) || code.equals(it.studentCode, true) }
        if (type == "teacher") {
            course?.teacherIds?.add(me.id)
            school?.teacherIds?.add(me.id)
        } else {
            course?.studentIds?.add(me.id)
            school?.studentIds?.add(me.id)
        }
        return ok(mapOf("courseId" to course?.id, "schoolId" to school?.id))
    }

    // ---- account

    /** The fields sent change; "email": null removes the email; the others are checked as at sign-up. */
    private fun updateUser(call: Call, id: String, me: UserRecord): Reply {
        if (data.user(id, me) !== me) return forbidden("id")
        val body = call.json
        body.str("username")?.let {
            val username = it.trim()
            if (!USERNAME.matches(username)) return apiError(406, "invalid", "username")
            if (data.users.values.any { u -> u !== me && u.username.equals(username, true) }) return apiError(409, "already-used", "username")
        }
        if (body.has("email") && !body.get("email").isJsonNull) {
            val email = body.str("email")?.trim() ?: return apiError(406, "invalid", "email")
            if (!EMAIL.matches(email)) return apiError(406, "invalid", "email")
            if (data.users.values.any { u -> u !== me && u.email.equals(email, true) }) return apiError(409, "already-used", "email")
        }
        body.str("password")?.let { if (it.length < 8) return apiError(406, "not-strong-enough", "password") }
        // Checked; now applied.
        body.str("username")?.let { me.username = it.trim() }
        if (body.has("email")) me.email = body.str("email")?.trim()
        body.str("password")?.let { me.password = it }
        body.obj("name")?.let { name -> name.str("first")?.let { me.first = it }; me.last = name.str("last") }
        body.obj("readingObjectives")?.let { me.readingObjective = it.str("pageCount")?.toIntOrNull() }
        if (body.has("paymentMethodId")) me.paymentMethodId = body.str("paymentMethodId")
        body.str("deviceToken")?.let { me.deviceToken = it }
        return ok()
    }

    /** Deletion is pending: the sessions end, and signing in again within the grace time cancels it. */
    private fun deleteUser(id: String, me: UserRecord): Reply {
        if (data.user(id, me) !== me) return forbidden("id")
        me.deletionPending = true
        data.tokens.values.removeIf { it == me.id }
        return ok()
    }

    companion object {
        private val USERNAME = Regex("[A-Za-z0-9._-]{2,30}")
        private val EMAIL = Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")
    }
}
