// A stand-in for the app's API server, used here because the real one can't be had: shelves and the
// forms on them, friends, follows and the requests between users, profile fields, the all-time
// reading statistics and preferences, and the list of purchases.
package stubserver

internal class LibraryRoutes(private val data: Data, private val views: Views) {

    val routes = listOf(
        // ---- shelves
        Route("GET", "users/{id}/shelves", Access.REQUIRED) { call, p, me ->
            owner(p, me) { user ->
                val shelves = data.shelves.values.filter { it.userId == user.id && data.canSee(me, user.id, it.privacy) }
                call.page(if (call.param("sort") == "-modified") shelves.sortedByDescending { it.modified } else shelves, 50, view = views::shelf)
            }
        },
        Route("PUT", "users/{id}/shelves/{slug}", Access.REQUIRED) { call, p, me -> mine(p, me) { slugShelf(it, p)?.let { s -> setShelf(s, call) } ?: notFound("slug") } },
        // HEAD gives the count alone.
        Route("GET", "users/{id}/shelves/{slug}/forms", Access.REQUIRED) { call, p, me ->
            owner(p, me) { user -> slugForms(user, p.getValue("slug"), me, call) }
        },
        Route("PATCH", "users/{id}/shelves/{slug}/forms", Access.REQUIRED) { call, p, me -> mine(p, me) { slugShelf(it, p)?.let { s -> addForms(s, call) } ?: notFound("slug") } },
        Route("DELETE", "users/{id}/shelves/{slug}/forms", Access.REQUIRED) { call, p, me -> mine(p, me) { slugShelf(it, p)?.let { s -> removeForms(s, call) } ?: notFound("slug") } },
        Route("POST", "shelves", Access.REQUIRED) { call, _, me ->
            val title = call.json.str("title")?.trim()?.takeIf { it.isNotEmpty() } ?: return@Route apiError(406, "missing", "title")
            val shelf = ShelfRecord(data.newId("s"), me!!.id, null, title)
            data.shelves[shelf.id] = shelf
            Reply(201, views.shelf(shelf))
        },
        Route("GET", "shelves/{id}", Access.REQUIRED) { _, p, me -> visibleShelf(p, me) { Reply(200, views.shelf(it)) } },
        Route("PUT", "shelves/{id}", Access.REQUIRED) { call, p, me -> ownShelf(p, me) { setShelf(it, call) } },
        Route("DELETE", "shelves/{id}", Access.REQUIRED) { _, p, me ->
            ownShelf(p, me) { if (it.slug != null) forbidden("id") else { data.shelves.remove(it.id); ok() } }
        },
        Route("GET", "shelves/{id}/forms", Access.REQUIRED) { call, p, me -> visibleShelf(p, me) { call.page(sorted(it.formIds, it, call), 50) { id -> id } } },
        Route("PATCH", "shelves/{id}/forms", Access.REQUIRED) { call, p, me -> ownShelf(p, me) { addForms(it, call) } },
        Route("DELETE", "shelves/{id}/forms", Access.REQUIRED) { call, p, me -> ownShelf(p, me) { removeForms(it, call) } },

        // ---- friends, follows, requests
        Route("GET", "users/{id}/friends", Access.REQUIRED) { call, p, me ->
            owner(p, me) { user -> userList(user.friends, user, user.friendsPrivacy, me!!, call) }
        },
        Route("PUT", "users/{id}/friends", Access.REQUIRED) { call, p, me -> mine(p, me) { privacy(call)?.let { v -> it.friendsPrivacy = v; Reply(204) } ?: apiError(406, "invalid", "privacy") } },
        Route("POST", "users/{id}/friends/{friendId}", Access.REQUIRED) { _, p, me -> mine(p, me) { askFriend(it, p.getValue("friendId")) } },
        Route("DELETE", "users/{id}/friends/{friendId}", Access.REQUIRED) { _, p, me ->
            mine(p, me) { it.friends -= p.getValue("friendId"); data.users[p["friendId"]]?.friends?.remove(it.id); ok() }
        },
        Route("GET", "users/{id}/friends/requests", Access.REQUIRED) { _, p, me ->
            mine(p, me) { user ->
                val received = data.invitations.values.filter { it.type == "friend" && it.toUserId == user.id }
                Reply(200, received.map(views::request), mapOf("X-Garvira-Count" to received.size.toString()))
            }
        },
        // HEAD gives the count and the list's privacy alone.
        Route("GET", "users/{id}/following", Access.REQUIRED) { call, p, me ->
            owner(p, me) { user -> userList(user.following, user, user.followingPrivacy, me!!, call) }
        },
        Route("PUT", "users/{id}/following", Access.REQUIRED) { call, p, me -> mine(p, me) { privacy(call)?.let { v -> it.followingPrivacy = v; Reply(204) } ?: apiError(406, "invalid", "privacy") } },
        Route("POST", "users/{id}/following/{friendId}", Access.REQUIRED) { _, p, me ->
            mine(p, me) { user ->
                val other = data.users[p["friendId"]]?.takeIf { it !== user } ?: return@mine notFound("friendId")
                if (user.following.add(other.id)) data.notifications += NotificationRecord(data.newId("n"), other.id, "follow", now(), user.id)
                ok()
            }
        },
        Route("DELETE", "users/{id}/following/{friendId}", Access.REQUIRED) { _, p, me -> mine(p, me) { it.following -= p.getValue("friendId"); ok() } },
        // Followers are seen as the friends list is.
        Route("GET", "users/{id}/followers", Access.REQUIRED) { call, p, me ->
            owner(p, me) { user -> userList(data.users.values.filter { user.id in it.following }.map { it.id }, user, user.friendsPrivacy, me!!, call) }
        },
        Route("GET", "invitations", Access.REQUIRED) { call, _, me -> call.page(invitationsFor(me!!), 20, view = views::request) },
        // An accepted invitation is answered with no body.
        Route("POST", "invitations/{token}", Access.REQUIRED) { _, p, me -> accept(p.getValue("token"), me!!).let { if (it.status == 200) Reply(204) else it } },
        Route("DELETE", "invitations/{token}", Access.REQUIRED) { _, p, me ->
            val invitation = data.invitations[p["token"]] ?: return@Route notFound("token")
            if (me!!.id != invitation.fromUserId && invitation !in invitationsFor(me)) return@Route forbidden("token")
            data.invitations.remove(invitation.token)
            ok()
        },

        // ---- reading pings: each reading day's pages and time, which the statistics, "last-read" and library items read
        Route("POST", "forms/{form}/segmentations/{segmentation}/sentences/{sentence}/pings", Access.REQUIRED) { call, p, me -> ping(call, p, me!!) },
        Route("POST", "upload", Access.REQUIRED) { call, _, me ->
            if (call.body.isNullOrEmpty()) return@Route apiError(406, "missing", "body")
            val uuid = java.util.UUID.randomUUID().toString()
            data.uploads[uuid] = me!!.id
            call.bytes?.let { data.uploadFiles[uuid] = it }
            Reply(201, mapOf("uuid" to uuid))
        },
        Route("POST", "evenfall", Access.OPTIONAL) { call, _, _ -> data.events += call.json; Reply(204) },

        // ---- profile, statistics, purchases
        // The stand-in serves no images: a new picture is accepted and not kept.
        Route("PUT", "users/{id}/image", Access.REQUIRED) { _, p, me -> mine(p, me) { ok() } },
        Route("PUT", "users/{id}/cover", Access.REQUIRED) { _, p, me -> mine(p, me) { ok() } },
        Route("GET", "users/{id}/profile", Access.REQUIRED) { _, p, me ->
            owner(p, me) { user ->
                Reply(200, user.profile.filter { (_, field) ->
                    val privacy = field.takeIf { it.isJsonObject }?.asJsonObject?.str("privacy") ?: "EVERYBODY"
                    data.canSee(me, user.id, privacy)
                })
            }
        },
        Route("PUT", "users/{id}/profile", Access.REQUIRED) { call, p, me ->
            mine(p, me) { user ->
                call.json.entrySet().forEach { (name, value) -> if (value.isJsonNull) user.profile.remove(name) else user.profile[name] = value }
                ok()
            }
        },
        Route("GET", "users/{id}/statistics/all-time", Access.REQUIRED) { _, p, me -> owner(p, me) { Reply(200, allTime(it)) } },
        Route("GET", "users/{id}/statistics/all-time/authors", Access.REQUIRED) { _, p, me ->
            owner(p, me) { user ->
                val pages = mutableMapOf<String, Int>()
                data.readingsOf(user.id).forEach { r -> data.forms[r.formId]?.authors?.forEach { pages.merge(it.id, r.pages, Int::plus) } }
                Reply(200, pages.entries.sortedByDescending { it.value }.map { mapOf("id" to it.key, "pagesRead" to it.value) })
            }
        },
        Route("GET", "users/{id}/statistics/reading-preferences/hour", Access.REQUIRED) { _, p, me ->
            owner(p, me) { user ->
                Reply(200, data.readingsOf(user.id).groupBy { it.hour }.toSortedMap().map { (hour, list) -> mapOf("hour" to hour, "pagesRead" to list.sumOf { it.pages }) })
            }
        },
        Route("GET", "users/{id}/statistics/reading-preferences/category", Access.REQUIRED) { _, p, me ->
            owner(p, me) { user ->
                Reply(200, data.readingsOf(user.id).groupBy { data.forms[it.formId]?.category ?: "unknown" }
                    .map { (category, list) -> mapOf("category" to category, "pagesRead" to list.sumOf { it.pages }) })
            }
        },
        // Only the owner sees them. No payment is ever taken here and the seed bought nothing: only purchases test code adds are listed.
        Route("GET", "users/{id}/purchases", Access.REQUIRED) { call, p, me ->
            mine(p, me) { user ->
                call.page(user.purchases.toList(), 50) { formId ->
                    mapOf("purchaseId" to "${user.id}-$formId", "formId" to formId, "created" to user.created, "status" to "paid",
                        "paid" to mapOf("method" to "stripe", "amount" to data.forms[formId]?.price, "currency" to Data.CURRENCY))
                }
            }
        },
    )

    // ---- who may

    /** The user of the path, seen by anyone signed in. */
    private fun owner(p: Map<String, String>, me: UserRecord?, reply: (UserRecord) -> Reply) =
        data.user(p.getValue("id"), me)?.let(reply) ?: notFound()

    /** The user of the path, who must be the caller. */
    private fun mine(p: Map<String, String>, me: UserRecord?, reply: (UserRecord) -> Reply): Reply {
        val user = data.user(p.getValue("id"), me) ?: return notFound()
        return if (user === me) reply(user) else forbidden("id")
    }

    private fun visibleShelf(p: Map<String, String>, me: UserRecord?, reply: (ShelfRecord) -> Reply): Reply {
        val shelf = data.shelves[p["id"]] ?: return notFound()
        return if (data.canSee(me, shelf.userId, shelf.privacy)) reply(shelf) else forbidden("id")
    }

    private fun ownShelf(p: Map<String, String>, me: UserRecord?, reply: (ShelfRecord) -> Reply): Reply {
        val shelf = data.shelves[p["id"]] ?: return notFound()
        return if (shelf.userId == me?.id) reply(shelf) else forbidden("id")
    }

    private fun privacy(call: Call) = call.json.str("privacy")?.takeIf { it in PRIVACY_VALUES }

    // ---- shelves

    private fun slugShelf(user: UserRecord, p: Map<String, String>) = data.shelves.values.firstOrNull { it.userId == user.id && it.slug == p["slug"] }

    /** A shelf's title or privacy, whichever the body has. */
    private fun setShelf(shelf: ShelfRecord, call: Call): Reply {
        call.json.str("title")?.trim()?.takeIf { it.isNotEmpty() }?.let {
            if (shelf.slug != null) return forbidden("title")
            shelf.title = it
        }
        call.json.str("privacy")?.let {
            if (it !in PRIVACY_VALUES) return apiError(406, "invalid", "privacy")
            shelf.privacy = it
        }
        shelf.modified = now()
        return ok()
    }

    /** The forms of a slug: a stored shelf's, or one the reading fills (last read, finished, courses' books, uploaded). */
    private fun slugForms(user: UserRecord, slug: String, me: UserRecord?, call: Call): Reply {
        val stored = data.shelves.values.firstOrNull { it.userId == user.id && it.slug == slug }
        val ids = when (slug) {
            "last-read" -> data.readingsOf(user.id).sortedByDescending { it.day }.map { it.formId }.distinct()
            // Finishing a form is not recorded by the stand-in's reading.
            "finished-on-garvira" -> emptyList()
            "courses-books" -> data.courses.values.filter { user.id in it.memberIds }.flatMap { it.formIds }.distinct()
            "uploaded" -> data.forms.values.filter { it.uploaderId == user.id }.map { it.id }
            else -> {
                stored ?: return notFound("slug")
                if (!data.canSee(me, user.id, stored.privacy)) return forbidden("slug")
                sorted(stored.formIds, stored, call)
            }
        }
        return call.page(ids, 50, stored?.let { mapOf("X-Garvira-Privacy" to it.privacy) }.orEmpty()) { it }
    }

    /** By "title", "author", else by "-added" (the last added first). */
    private fun sorted(ids: List<String>, shelf: ShelfRecord, call: Call) = when (call.param("sort")) {
        "title" -> ids.sortedBy { data.forms[it]?.title }
        "author" -> ids.sortedBy { data.forms[it]?.authors?.firstOrNull()?.name }
        else -> ids.sortedByDescending { shelf.added[it] ?: 0.0 }
    }

    /** Adds the forms of ?form=; a form on any shelf of the user is on "all" too. */
    private fun addForms(shelf: ShelfRecord, call: Call): Reply {
        val ids = call.query["form"].orEmpty()
        if (ids.isEmpty()) return apiError(406, "missing", "form")
        if (ids.any { it !in data.forms }) return notFound("form")
        val shelves = listOfNotNull(shelf, data.shelves.values.firstOrNull { it.userId == shelf.userId && it.slug == "all" }).distinct()
        shelves.forEach { s ->
            ids.filter { it !in s.formIds }.forEach { s.formIds += it; s.added[it] = now() }
            s.modified = now()
        }
        return ok()
    }

    /** Removes the forms of ?form=; off "all", they leave every shelf of the user. */
    private fun removeForms(shelf: ShelfRecord, call: Call): Reply {
        val ids = call.query["form"].orEmpty().toSet()
        val shelves = if (shelf.slug == "all") data.shelves.values.filter { it.userId == shelf.userId } else listOf(shelf)
        shelves.forEach { it.formIds.removeAll(ids); it.modified = now() }
        return ok()
    }

    // ---- friends

    /** A list of users, if its privacy lets [me] see it, with its count and privacy. */
    private fun userList(ids: Collection<String>, owner: UserRecord, privacy: String, me: UserRecord, call: Call): Reply {
        if (!data.canSee(me, owner.id, privacy)) return forbidden("id")
        return call.page(ids.mapNotNull(data.users::get), 20, mapOf("X-Garvira-Privacy" to privacy)) { views.nestedUser(it, me) }
    }

    /** A friend request; if the other already asked, they become friends. Answers the request's token. */
    private fun askFriend(me: UserRecord, friendId: String): Reply {
        val other = data.users[friendId]?.takeIf { it !== me } ?: return notFound("friendId")
        if (other.id in me.friends) return apiError(409, "already-exists", "friendId")
        data.invitations.values.firstOrNull { it.type == "friend" && it.fromUserId == other.id && it.toUserId == me.id }?.let {
            return accept(it.token, me)
        }
        val existing = data.invitations.values.firstOrNull { it.type == "friend" && it.fromUserId == me.id && it.toUserId == other.id }
        val invitation = existing ?: InvitationRecord(data.newToken(), "friend", me.id, other.id).also {
            data.invitations[it.token] = it
            data.notifications += NotificationRecord(data.newId("n"), other.id, "friend-request", now(), me.id)
        }
        return ok(mapOf("token" to invitation.token))
    }

    /** The requests [me] may answer: to me, or to a group I'm in, or to a course I teach. */
    private fun invitationsFor(me: UserRecord) = data.invitations.values.filter {
        it.toUserId == me.id ||
            it.type == "group-request" && me.id in data.groups[it.groupId]?.memberIds.orEmpty() ||
            it.type == "course-request" && me.id in data.courses[it.courseId]?.teacherIds.orEmpty()
    }

    private fun accept(token: String, me: UserRecord): Reply {
        val invitation = data.invitations[token] ?: return notFound("token")
        if (invitation !in invitationsFor(me)) return forbidden("token")
        data.invitations.remove(token)
        when (invitation.type) {
            "friend" -> data.users[invitation.fromUserId]?.let { other ->
                other.friends += me.id
                me.friends += other.id
                data.notifications += NotificationRecord(data.newId("n"), other.id, "friend-accept", now(), me.id)
                val activity = ActivityRecord(data.newId("act"), "friends", me.id).apply { friendIds = listOf(me.id, other.id) }
                data.activities[activity.id] = activity
            }
            "group-invitation" -> data.groups[invitation.groupId]?.memberIds?.add(me.id)
            "group-request" -> data.groups[invitation.groupId]?.memberIds?.add(invitation.fromUserId)
            "course-request" -> data.courses[invitation.courseId]?.studentIds?.add(invitation.fromUserId)
        }
        return ok()
    }

    // ---- reading

    /**
     * A ping at a sentence: a sentence further than the session's last one counts as a page read
     * (a sentence is the stand-in's page), and the time since the session's last ping (up to
     * [MAX_PING_GAP] seconds) as reading time, on the day and hour of "at" (UTC).
     */
    private fun ping(call: Call, p: Map<String, String>, me: UserRecord): Reply {
        val form = data.forms[p["form"]] ?: return notFound("form")
        val sentence = p["sentence"]?.toIntOrNull()?.takeIf { it in form.sentences.indices } ?: return notFound("sentence")
        if (p["segmentation"] != Views.segmentationId(form.id)) return notFound("segmentation")
        val at = call.json.get("at")?.takeIf { it.isJsonPrimitive }?.asDouble ?: now()
        val key = "${me.id}/${form.id}/${call.json.str("sessionId")}"
        val last = data.lastPings[key]
        data.lastPings[key] = sentence to at
        val furthest = data.furthestPings["${me.id}/${form.id}"]
        if (furthest == null || sentence > furthest.first) data.furthestPings["${me.id}/${form.id}"] = sentence to at
        val time = java.time.Instant.ofEpochMilli((at * 1000).toLong()).atZone(java.time.ZoneOffset.UTC)
        val pages = if (last == null || sentence > last.first) 1 else 0
        val seconds = last?.let { (at - it.second).coerceIn(0.0, MAX_PING_GAP) } ?: 0.0
        data.readings += ReadingRecord(me.id, form.id, time.toLocalDate().toString(), pages, seconds, time.hour)
        return ok(mapOf("sentenceId" to sentence, "at" to at))
    }

    // ---- statistics

    private fun allTime(user: UserRecord): Map<String, Any?> {
        val readings = data.readingsOf(user.id)
        val pagesByDay = readings.groupBy { it.day }.mapValues { (_, list) -> list.sumOf { it.pages } }
        val days = pagesByDay.keys.map(java.time.LocalDate::parse).sorted()
        var streak = 0
        var longest = 0
        days.forEachIndexed { i, day -> streak = if (i > 0 && days[i - 1].plusDays(1) == day) streak + 1 else 1; longest = maxOf(longest, streak) }
        return mapOf(
            "reading" to readings.groupBy { it.formId }.map { (formId, list) ->
                mapOf("formId" to formId, "pagesRead" to list.sumOf { it.pages }, "readingTimeSeconds" to list.sumOf { it.seconds },
                    "annotations" to data.annotations.values.count { it.userId == user.id && data.quotes[it.quoteId]?.formId == formId },
                    "highlights" to data.highlights.filter { (q, users) -> user.id in users && data.quotes[q]?.formId == formId }.size)
            },
            "longestReadingStreak" to longest,
            "daysObjectiveAttained" to (user.readingObjective?.let { goal -> pagesByDay.values.count { it >= goal } } ?: 0),
            "readingDays" to days.size,
            "startedForms" to readings.map { it.formId }.distinct().size,
            "collectedForms" to data.shelves.values.firstOrNull { it.userId == user.id && it.slug == "all" }?.formIds?.size,
            "reviews" to data.reviews.values.count { it.userId == user.id },
        )
    }

    companion object {
        const val MAX_PING_GAP = 300.0
    }
}
