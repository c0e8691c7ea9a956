// A stand-in for the app's API server, used here because the real one can't be had: feeds and their
// items (activities), comments, pins, quotes with their highlights and annotations, replies, and
// reactions. What a reader sees follows the privacy of each post and, where the app sends one, the
// reading context header ("me", "friends", "everybody", "group:<id>", "course:<id>", "school:<id>").
package stubserver

import com.google.gson.JsonObject

internal class FeedRoutes(private val data: Data, private val views: Views) {

    val routes = listOf(
        // ---- feeds
        Route("GET", "feed", Access.REQUIRED) { call, _, me -> call.page(mainFeed(me!!), 50) { views.activity(it, me) } },
        Route("GET", "{endpoint}/{id}/feed", Access.REQUIRED) { call, p, me ->
            feedOwner(p) { call.page(feedOf(p.getValue("endpoint"), p.getValue("id")).filter { visible(it, me) }, 50) { views.activity(it, me) } }
        },
        Route("POST", "{endpoint}/{id}/feed", Access.REQUIRED) { call, p, me -> feedOwner(p) { post(p.getValue("endpoint"), p.getValue("id"), call.json, me!!) } },
        Route("GET", "{endpoint}/{id}/feed/pin", Access.REQUIRED) { _, p, me ->
            data.pins[pinKey(p)]?.let(data.activities::get)?.takeIf { visible(it, me) }?.let { Reply(200, views.activity(it, me)) } ?: notFound()
        },
        Route("PUT", "{endpoint}/{id}/feed/pin", Access.REQUIRED) { call, p, me ->
            feedOwner(p) {
                val activity = call.json.str("activityId")?.let(data.activities::get) ?: return@feedOwner notFound("activityId")
                if (!canPin(p, me!!)) forbidden("id") else { data.pins[pinKey(p)] = activity.id; ok() }
            }
        },
        Route("DELETE", "{endpoint}/{id}/feed/pin", Access.REQUIRED) { _, p, me -> if (!canPin(p, me!!)) forbidden("id") else { data.pins.remove(pinKey(p)); ok() } },

        // ---- activities and comments
        Route("GET", "activities/{id}", Access.REQUIRED) { _, p, me -> activity(p, me) { Reply(200, views.activity(it, me)) } },
        // A body with "content" changes the text, one with "acl" the privacy.
        Route("PUT", "activities/{id}", Access.REQUIRED) { call, p, me -> ownActivity(p, me) { edit(call.json, { c -> it.content = c }, { v -> it.privacy = v }) } },
        Route("DELETE", "activities/{id}", Access.REQUIRED) { _, p, me ->
            ownActivity(p, me) { a -> data.activities.remove(a.id); data.comments.values.removeIf { it.parentId == a.id }; ok() }
        },
        Route("POST", "activities/{id}/report", Access.REQUIRED) { call, p, me -> activity(p, me) { report("activity", it.id, call, me!!) } },
        // Newest first, as the app's "activity-comments-most-recent-first" flag asks; HEAD gives the count alone.
        Route("GET", "activities/{id}/comments", Access.REQUIRED) { call, p, me ->
            activity(p, me) { a -> call.page(data.comments.values.filter { it.parentId == a.id }.sortedByDescending { it.created }) { views.comment(it, me) } }
        },
        Route("POST", "activities/{id}/comments", Access.REQUIRED) { call, p, me ->
            activity(p, me) { a ->
                val content = call.json.get("content")?.takeIf { it.isJsonObject } ?: return@activity apiError(406, "missing", "content")
                val comment = CommentRecord(data.newId("cm"), a.id, me!!.id, content, call.json.get("created")?.asDouble ?: now())
                data.comments[comment.id] = comment
                if (a.userId != me.id) data.notifications += NotificationRecord(data.newId("n"), a.userId, "activity-comment", now(), me.id)
                Reply(201, mapOf("id" to comment.id))
            }
        },
        Route("GET", "activities/{id}/comments/{commentId}", Access.REQUIRED) { _, p, me -> comment(p, me) { Reply(200, views.comment(it, me)) } },
        Route("PUT", "activities/{id}/comments/{commentId}", Access.REQUIRED) { call, p, me ->
            comment(p, me) { c -> if (c.userId != me!!.id) forbidden("commentId") else edit(call.json, { c.content = it }, { }) }
        },
        Route("DELETE", "activities/{id}/comments/{commentId}", Access.REQUIRED) { _, p, me ->
            comment(p, me) { c ->
                // The comment's author, or the activity's.
                if (c.userId != me!!.id && data.activities[c.parentId]?.userId != me.id) forbidden("commentId") else { data.comments.remove(c.id); ok() }
            }
        },
        Route("POST", "activities/{id}/comments/{commentId}/report", Access.REQUIRED) { call, p, me -> comment(p, me) { report("activity-comment", it.id, call, me!!) } },

        // ---- quotes and highlights
        Route("GET", "forms/{form}/segmentations/{segmentation}/sentences/{sentence}/quote", Access.OPTIONAL) { _, p, _ ->
            quoteAt(p.getValue("form"), p.getValue("segmentation"), p["sentence"]?.toIntOrNull())?.let { Reply(200, views.quote(it)) } ?: notFound("sentence")
        },
        Route("GET", "forms/{form}/segmentations/{segmentation}/quotes", Access.OPTIONAL) { call, p, me ->
            val form = p.getValue("form")
            if (form !in data.forms || p["segmentation"] != Views.segmentationId(form)) return@Route notFound()
            val range = call.int("sentence_gte", 0)..call.int("sentence_lte", Int.MAX_VALUE)
            Reply(200, data.quotes.values.filter { it.formId == form && it.sentenceId in range }
                .filter { q -> highlightsSeen(q.id, me, call).isNotEmpty() || annotationsSeen(q.id, me, call).isNotEmpty() }
                .map(views::quote))
        },
        Route("GET", "quotes/{id}", Access.OPTIONAL) { _, p, _ -> data.quotes[p["id"]]?.let { Reply(200, views.quote(it)) } ?: notFound() },
        // HEAD gives the count alone.
        Route("GET", "quotes/{id}/highlights", Access.OPTIONAL) { call, p, me ->
            quote(p) { q ->
                val seen = highlightsSeen(q.id, me, call)
                Reply(200, seen.map { (user, color) -> mapOf("userId" to user, "color" to color) }, mapOf("X-Garvira-Count" to seen.size.toString()))
            }
        },
        Route("PUT", "quotes/{id}/highlights", Access.REQUIRED) { call, p, me -> quote(p) { highlight(it, call.json, me!!) } },
        // HEAD gives the count alone.
        Route("GET", "quotes/{id}/annotations", Access.OPTIONAL) { call, p, me ->
            quote(p) { q -> call.page(annotationsSeen(q.id, me, call), 20) { mapOf("annotationId" to it.id) } }
        },
        Route("POST", "quotes/{id}/annotations", Access.REQUIRED) { call, p, me -> quote(p) { annotate(it, call, me!!) } },
        Route("GET", "quotes/highlighted", Access.REQUIRED) { call, _, me -> readingActivities(call, me!!) },
        Route("POST", "quotes/{id}/shares/{type}", Access.REQUIRED) { _, p, _ -> quote(p) { ok(mapOf("quoteId" to it.id, "type" to p["type"])) } },

        // ---- annotations and replies
        Route("GET", "annotations/{id}", Access.OPTIONAL) { _, p, me -> annotation(p, me) { Reply(200, views.annotation(it, me)) } },
        Route("PUT", "annotations/{id}", Access.REQUIRED) { call, p, me ->
            annotation(p, me) { a -> if (a.userId != me!!.id) forbidden("id") else edit(call.json, { a.content = it }, { a.privacy = it }) }
        },
        Route("DELETE", "annotations/{id}", Access.REQUIRED) { _, p, me ->
            annotation(p, me) { a ->
                if (a.userId != me!!.id) forbidden("id") else { data.annotations.remove(a.id); data.replies.values.removeIf { it.parentId == a.id }; ok() }
            }
        },
        Route("POST", "annotations/{id}/report", Access.REQUIRED) { call, p, me -> annotation(p, me) { report("annotation", it.id, call, me!!) } },
        Route("GET", "annotations/{id}/replies", Access.OPTIONAL) { _, p, me ->
            annotation(p, me) { a -> Reply(200, data.replies.values.filter { it.parentId == a.id }.map { views.reply(it, me) }) }
        },
        Route("POST", "annotations/{id}/replies", Access.REQUIRED) { call, p, me ->
            annotation(p, me) { a ->
                val content = call.json.get("content")?.takeIf { it.isJsonObject } ?: return@annotation apiError(406, "missing", "content")
                val reply = CommentRecord(data.newId("ar"), a.id, me!!.id, content, call.json.get("created")?.asDouble ?: now())
                data.replies[reply.id] = reply
                Reply(201, mapOf("id" to reply.id))
            }
        },
        Route("GET", "annotations/{annotationId}/replies/{replyId}", Access.OPTIONAL) { _, p, me -> reply(p, me) { Reply(200, views.reply(it, me)) } },
        Route("PUT", "annotations/{annotationId}/replies/{replyId}", Access.REQUIRED) { call, p, me ->
            reply(p, me) { r -> if (r.userId != me!!.id) forbidden("replyId") else edit(call.json, { r.content = it }, { }) }
        },
        Route("DELETE", "annotations/{annotationId}/replies/{replyId}", Access.REQUIRED) { _, p, me ->
            reply(p, me) { r ->
                if (r.userId != me!!.id && data.annotations[r.parentId]?.userId != me.id) forbidden("replyId") else { data.replies.remove(r.id); ok() }
            }
        },
        Route("POST", "annotations/{id}/replies/{replyId}/report", Access.REQUIRED) { call, p, me ->
            data.replies[p["replyId"]]?.takeIf { it.parentId == p["id"] }?.let { report("annotation-reply", it.id, call, me!!) } ?: notFound("replyId")
        },
        // HEAD gives the count of the user's annotations the caller may see.
        Route("GET", "users/{id}/annotations", Access.REQUIRED) { call, p, me ->
            val user = data.user(p.getValue("id"), me) ?: return@Route notFound()
            call.page(data.annotations.values.filter { it.userId == user.id && data.canSee(me, it.userId, it.privacy, it.courseId, it.schoolId) }) {
                views.annotation(it, me)
            }
        },

        // ---- reactions, on quotes, books, activities and authors
        Route("GET", "{model}/{id}/reactions", Access.OPTIONAL) { _, p, _ ->
            if (!reactable(p)) notFound() else Reply(200, views.reactions("${p["model"]}/${p["id"]}"))
        },
        Route("POST", "{model}/{id}/reactions/{character}", Access.REQUIRED) { _, p, me ->
            if (!reactable(p)) return@Route notFound()
            data.reactions.getOrPut("${p["model"]}/${p["id"]}") { linkedMapOf() }.getOrPut(p.getValue("character")) { linkedSetOf() }.add(me!!.id)
            ok(views.reactions("${p["model"]}/${p["id"]}"))
        },
        Route("DELETE", "{model}/{id}/reactions/{character}", Access.REQUIRED) { _, p, me ->
            if (!reactable(p)) return@Route notFound()
            data.reactions["${p["model"]}/${p["id"]}"]?.get(p["character"])?.remove(me!!.id)
            ok(views.reactions("${p["model"]}/${p["id"]}"))
        },
    )

    // ---- feeds

    /** What [me] sees of the activities of the people I follow or befriended, of my own, and of my groups, courses and schools. */
    private fun mainFeed(me: UserRecord) = data.activities.values.filter { a ->
        visible(a, me) && (a.userId == me.id || a.userId in me.following || a.userId in me.friends || me.id in a.friendIds.orEmpty() ||
            a.targetType != null && a.targetType != "users" && member(a.targetType!!, a.targetId!!, me))
    }.sortedByDescending { it.created }

    private fun feedOf(endpoint: String, id: String) = data.activities.values.filter { a ->
        when (endpoint) {
            "users" -> a.userId == id && (a.targetType == null || a.targetType == "users") || id in a.friendIds.orEmpty()
            "reading-groups" -> a.readingGroupId == id
            "courses" -> a.courseId == id
            "schools" -> a.targetType == "schools" && a.targetId == id
            "books" -> a.bookId == id
            "authors" -> data.forms[a.formId]?.authors?.any { it.id == id } == true
            else -> false
        }
    }.sortedByDescending { it.created }

    /** Whether the feed's owner exists. */
    private fun feedOwner(p: Map<String, String>, reply: () -> Reply): Reply {
        val id = p.getValue("id")
        val exists = when (p["endpoint"]) {
            "users" -> id in data.users
            "reading-groups" -> id in data.groups
            "courses" -> id in data.courses
            "schools" -> id in data.schools
            "books" -> data.forms.values.any { it.bookId == id }
            "authors" -> data.forms.values.any { f -> f.authors.any { it.id == id } }
            else -> false
        }
        return if (exists) reply() else notFound()
    }

    private fun member(endpoint: String, id: String, me: UserRecord?) = me != null && when (endpoint) {
        "reading-groups" -> me.id in data.groups[id]?.memberIds.orEmpty()
        "courses" -> me.id in data.courses[id]?.memberIds.orEmpty()
        "schools" -> me.id in data.schools[id]?.memberIds.orEmpty()
        "users" -> me.id == id
        else -> false
    }

    /** Posts to a group, course or school are for their members (a public group's for all); others go by privacy. */
    private fun visible(a: ActivityRecord, me: UserRecord?): Boolean = when (a.targetType) {
        "reading-groups" -> data.groups[a.targetId]?.public == true || member("reading-groups", a.targetId!!, me)
        "courses", "schools" -> member(a.targetType!!, a.targetId!!, me)
        else -> data.canSee(me, a.userId, a.privacy)
    }

    /** A post to a user's own feed, or to a group, course or school the poster belongs to. */
    private fun post(endpoint: String, id: String, body: JsonObject, me: UserRecord): Reply {
        if (endpoint == "users" && id != me.id || endpoint != "users" && !member(endpoint, id, me)) return forbidden("id")
        val content = body.get("content")?.takeIf { it.isJsonObject } ?: return apiError(406, "missing", "content")
        val type = when (endpoint) {
            "users" -> "post-user"
            "reading-groups" -> "post-reading-group"
            "courses" -> "post-course"
            "schools" -> "post-school"
            else -> return forbidden("endpoint")
        }
        val activity = ActivityRecord(data.newId("act"), type, me.id).apply {
            targetType = endpoint; targetId = id; this.content = content
            readingGroupId = id.takeIf { endpoint == "reading-groups" }
            courseId = id.takeIf { endpoint == "courses" }
            privacy = body.obj("acl")?.str("value")?.takeIf { it in PRIVACY_VALUES } ?: "EVERYBODY"
        }
        data.activities[activity.id] = activity
        return Reply(201, mapOf("id" to activity.id))
    }

    private fun pinKey(p: Map<String, String>) = "${p["endpoint"]}/${p["id"]}"

    /** The owner of a user feed, a group's creator, a course's teachers, a school's admins. */
    private fun canPin(p: Map<String, String>, me: UserRecord) = when (p["endpoint"]) {
        "users" -> p["id"] == me.id
        "reading-groups" -> data.groups[p["id"]]?.ownerId == me.id
        "courses" -> me.id in data.courses[p["id"]]?.teacherIds.orEmpty()
        "schools" -> me.id in data.schools[p["id"]]?.adminIds.orEmpty()
        else -> false
    }

    private fun activity(p: Map<String, String>, me: UserRecord?, reply: (ActivityRecord) -> Reply): Reply =
        data.activities[p["id"]]?.takeIf { visible(it, me) }?.let(reply) ?: notFound()

    private fun ownActivity(p: Map<String, String>, me: UserRecord?, reply: (ActivityRecord) -> Reply): Reply =
        activity(p, me) { if (it.userId == me?.id) reply(it) else forbidden("id") }

    private fun comment(p: Map<String, String>, me: UserRecord?, reply: (CommentRecord) -> Reply): Reply =
        activity(p, me) { a -> data.comments[p["commentId"]]?.takeIf { it.parentId == a.id }?.let(reply) ?: notFound("commentId") }

    /** A TextBody ("content") or a PrivacyBody ("acl": {"value"}). */
    private fun edit(body: JsonObject, setContent: (com.google.gson.JsonElement) -> Unit, setPrivacy: (String) -> Unit): Reply {
        body.get("content")?.takeIf { it.isJsonObject }?.let(setContent)
        body.obj("acl")?.str("value")?.let {
            if (it !in PRIVACY_VALUES) return apiError(406, "invalid", "acl")
            setPrivacy(it)
        }
        return ok()
    }

    private fun report(type: String, id: String, call: Call, me: UserRecord): Reply {
        data.reports += ReportRecord(type, id, me.id, call.json)
        return Reply(204)
    }

    // ---- quotes

    /** The quote of a sentence, made the first time it is asked for. */
    private fun quoteAt(formId: String, segmentationId: String, sentence: Int?): QuoteRecord? {
        val form = data.forms[formId] ?: return null
        if (segmentationId != Views.segmentationId(formId) || sentence == null || sentence !in form.sentences.indices) return null
        return data.quotes.values.firstOrNull { it.formId == formId && it.sentenceId == sentence }
            ?: QuoteRecord(data.newId("q"), formId, sentence).also { data.quotes[it.id] = it }
    }

    private fun quote(p: Map<String, String>, reply: (QuoteRecord) -> Reply) = data.quotes[p["id"]]?.let(reply) ?: notFound()

    /** The reading context header: type and id. */
    private fun context(call: Call): Pair<String, String?> {
        val header = call.header(READING_CONTEXT) ?: call.header(POSTING_CONTEXT) ?: "everybody"
        return header.substringBefore(':') to header.substringAfter(':', "").ifEmpty { null }
    }

    /** Whether what [userId] made is shown in the context: its author's circle, or its course or school. */
    private fun inContext(userId: String, courseId: String?, schoolId: String?, me: UserRecord?, call: Call): Boolean {
        val (type, id) = context(call)
        return when (type) {
            "me" -> userId == me?.id && courseId == null && schoolId == null
            "friends" -> (userId == me?.id || userId in me?.friends.orEmpty()) && courseId == null && schoolId == null
            "group" -> userId in data.groups[id]?.memberIds.orEmpty() && courseId == null && schoolId == null
            "course" -> courseId == id
            "school" -> schoolId == id
            else -> courseId == null && schoolId == null
        }
    }

    private fun highlightsSeen(quoteId: String, me: UserRecord?, call: Call) =
        data.highlights[quoteId].orEmpty().filter { (user, _) -> data.users[user]?.let { inContext(it.id, null, null, me, call) } == true }

    private fun annotationsSeen(quoteId: String, me: UserRecord?, call: Call) = data.annotations.values.filter {
        it.quoteId == quoteId && data.canSee(me, it.userId, it.privacy, it.courseId, it.schoolId) && inContext(it.userId, it.courseId, it.schoolId, me, call)
    }

    /** Puts or (with a null colour) takes off my highlight; my highlights of a form gather in one activity. */
    private fun highlight(quote: QuoteRecord, body: JsonObject, me: UserRecord): Reply {
        val color = body.get("color")?.takeUnless { it.isJsonNull }?.asString
        if (color != null && color !in listOf("yellow", "green", "blue", "red")) return apiError(406, "invalid", "color")
        val activity = data.activities.values.firstOrNull { it.type == "highlights" && it.userId == me.id && it.formId == quote.formId }
        if (color == null) {
            data.highlights[quote.id]?.remove(me.id)
            activity?.quoteIds = activity?.quoteIds.orEmpty() - quote.id
        } else {
            data.highlights.getOrPut(quote.id) { linkedMapOf() }[me.id] = color
            data.highlightTimes["${quote.id}/${me.id}"] = body.get("at")?.takeIf { it.isJsonPrimitive }?.asDouble ?: now()
            val a = activity ?: ActivityRecord(data.newId("act"), "highlights", me.id).also {
                it.formId = quote.formId; it.bookId = data.forms[quote.formId]?.bookId; data.activities[it.id] = it
            }
            a.privacy = body.obj("acl")?.str("value")?.takeIf { it in PRIVACY_VALUES } ?: a.privacy
            a.quoteIds = (a.quoteIds.orEmpty() + quote.id).distinct()
        }
        return ok(mapOf("quoteId" to quote.id, "color" to color))
    }

    /**
     * The activity on each quote of the users of ?user (by ?form, ?course, ?reading_group), of the
     * kinds of ?type ("highlights", "annotations", "reactions") with the ?color and
     * ?annotation_kind asked; sorted by ?sort ("sentence", "-last_change", "-score").
     */
    private fun readingActivities(call: Call, me: UserRecord): Reply {
        val users = call.query["user"].orEmpty().toSet()
        val types = call.query["type"].orEmpty().toSet().ifEmpty { setOf("highlights", "annotations", "reactions") }
        val colors = call.query["color"].orEmpty().toSet()
        val kinds = call.query["annotation_kind"].orEmpty().toSet()
        val courses = call.query["course"].orEmpty().toSet()
        val groups = call.query["reading_group"].orEmpty().mapNotNull(data.groups::get)
        fun userWanted(id: String) = (users.isEmpty() || id in users) && (groups.isEmpty() || groups.any { id in it.memberIds })
        val items = data.quotes.values.filter { q -> call.param("form").let { it == null || it == q.formId } }.mapNotNull { q ->
            val notes = data.annotations.values.filter { a ->
                a.quoteId == q.id && "annotations" in types && userWanted(a.userId) &&
                    data.canSee(me, a.userId, a.privacy, a.courseId, a.schoolId) && (courses.isEmpty() || a.courseId in courses) &&
                    (kinds.isEmpty() || (a.content.asJsonObject.str("type") ?: "text") in kinds)
            }
            val colored = data.highlights[q.id].orEmpty().filter { (user, color) ->
                "highlights" in types && userWanted(user) && (colors.isEmpty() || color in colors) && courses.isEmpty()
            }
            val reacted = data.reactions["quotes/${q.id}"].orEmpty().flatMap { (c, who) -> who.filter(::userWanted).map { it to c } }
                .takeIf { "reactions" in types && courses.isEmpty() }.orEmpty()
            val people = (colored.keys + notes.map { it.userId } + reacted.map { it.first }).distinct()
            if (people.isEmpty()) return@mapNotNull null
            val lastChange = (notes.map { it.created } + people.mapNotNull { data.highlightTimes["${q.id}/$it"] }).maxOrNull() ?: 0.0
            q to mapOf(
                "quoteId" to q.id, "courseId" to notes.firstNotNullOfOrNull { it.courseId },
                "readingGroupIds" to groups.filter { g -> people.any { it in g.memberIds } }.map { it.id },
                "lastChange" to lastChange,
                "highlights" to people.map { user ->
                    mapOf("userId" to user, "color" to colored[user], "annotationsIds" to notes.filter { it.userId == user }.map { it.id },
                        "reactions" to reacted.filter { it.first == user }.map { it.second })
                },
            )
        }
        val sorted = when (call.param("sort")) {
            "-last_change" -> items.sortedByDescending { it.second["lastChange"] as Double }
            "-score" -> items.sortedByDescending { (it.second["highlights"] as List<*>).size }
            else -> items.sortedWith(compareBy({ it.first.formId }, { it.first.sentenceId }))
        }
        return call.page(sorted.map { it.second }, 20) { it }
    }

    /** An annotation with the acl of the body (a course's, a school's, or a privacy value). */
    private fun annotate(quote: QuoteRecord, call: Call, me: UserRecord): Reply {
        val content = call.json.get("content")?.takeIf { it.isJsonObject } ?: return apiError(406, "missing", "content")
        // An audio note is a recording the caller uploaded first (POST upload).
        if (content.asJsonObject.str("type") == "audio" && data.uploads[content.asJsonObject.str("uuid")] != me.id) return apiError(406, "invalid", "content")
        val acl = call.json.obj("acl")
        val annotation = AnnotationRecord(data.newId("an"), quote.id, me.id, content, call.json.get("created")?.asDouble ?: now()).apply {
            courseId = acl?.str("courseId")?.takeIf { acl.str("type") == "course" }
            schoolId = acl?.str("schoolId")?.takeIf { acl.str("type") == "school" }
            privacy = acl?.str("value")?.takeIf { it in PRIVACY_VALUES } ?: "EVERYBODY"
        }
        if (annotation.courseId != null && me.id !in data.courses[annotation.courseId]?.memberIds.orEmpty() ||
            annotation.schoolId != null && me.id !in data.schools[annotation.schoolId]?.memberIds.orEmpty()) return forbidden("acl")
        data.annotations[annotation.id] = annotation
        return Reply(201, views.annotation(annotation, me) - "user" - "quoteId")
    }

    private fun annotation(p: Map<String, String>, me: UserRecord?, reply: (AnnotationRecord) -> Reply): Reply =
        data.annotations[p["id"] ?: p["annotationId"]]?.takeIf { data.canSee(me, it.userId, it.privacy, it.courseId, it.schoolId) }?.let(reply) ?: notFound()

    private fun reply(p: Map<String, String>, me: UserRecord?, reply: (CommentRecord) -> Reply): Reply =
        annotation(p, me) { a -> data.replies[p["replyId"]]?.takeIf { it.parentId == a.id }?.let(reply) ?: notFound("replyId") }

    private fun reactable(p: Map<String, String>): Boolean {
        val id = p.getValue("id")
        return when (p["model"]) {
            "quotes" -> id in data.quotes
            "books" -> data.forms.values.any { it.bookId == id }
            "activities" -> id in data.activities
            "authors" -> data.forms.values.any { f -> f.authors.any { it.id == id } }
            else -> false
        }
    }

    companion object {
        const val READING_CONTEXT = "X-Garvira-Reader-Reading-Context"
        const val POSTING_CONTEXT = "X-Garvira-Reader-Posting-Context"
    }
}
