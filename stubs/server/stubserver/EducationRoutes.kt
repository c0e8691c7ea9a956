// A stand-in for the app's API server, used here because the real one can't be had: reading groups,
// courses and schools, their members, forms, requests and statistics. Images sent for a group or
// course are accepted but not kept: the stand-in serves no images.
package stubserver

import com.google.gson.JsonObject

internal class EducationRoutes(private val data: Data, private val views: Views) {

    val routes = listOf(
        // ---- reading groups
        Route("POST", "reading-groups", Access.REQUIRED) { call, _, me ->
            val name = call.json.str("name")?.trim()?.takeIf { it.isNotEmpty() } ?: return@Route apiError(406, "missing", "name")
            if (data.groups.values.any { it.name.equals(name, ignoreCase = true) }) return@Route apiError(406, "already-used", "name")
            val group = GroupRecord(data.newId("g"), name, me!!.id)
            data.groups[group.id] = group
            val activity = ActivityRecord(data.newId("act"), "group-creation", me.id).apply { readingGroupId = group.id }
            data.activities[activity.id] = activity
            Reply(201, views.group(group, me))
        },
        Route("GET", "reading-groups/{id}", Access.REQUIRED) { _, p, me -> group(p) { Reply(200, views.group(it, me)) } },
        Route("PUT", "reading-groups/{id}", Access.REQUIRED) { call, p, me -> ownGroup(p, me) { updateGroup(it, call.json) } },
        Route("PUT", "reading-groups/{id}/cover", Access.REQUIRED) { _, p, me -> ownGroup(p, me) { ok() } },
        Route("PUT", "reading-groups/{id}/image", Access.REQUIRED) { _, p, me -> ownGroup(p, me) { ok() } },
        // HEAD gives the count alone.
        Route("GET", "reading-groups/{id}/users", Access.REQUIRED) { call, p, me ->
            group(p) { g -> if (!g.public && me!!.id !in g.memberIds) forbidden("id") else users(call, g.memberIds, me) }
        },
        // Members invite users.
        Route("POST", "reading-groups/{id}/users", Access.REQUIRED) { call, p, me ->
            memberOf(p, me) { g ->
                val ids = call.json.getAsJsonArray("userIds")?.map { it.asString } ?: return@memberOf apiError(406, "missing", "userIds")
                if (ids.any { it !in data.users }) return@memberOf notFound("userIds")
                ids.filter { it !in g.memberIds && data.invitations.values.none { i -> i.type == "group-invitation" && i.groupId == g.id && i.toUserId == it } }
                    .forEach {
                        data.invitations.newToken { token -> InvitationRecord(token, "group-invitation", me!!.id, it, groupId = g.id) }
                        data.notifications += NotificationRecord(data.newId("n"), it, "group-invitation", now(), me!!.id)
                    }
                ok()
            }
        },
        // A user leaves, or the group's creator removes a member; the creator stays.
        Route("DELETE", "reading-groups/{group_id}/users/{user_id}", Access.REQUIRED) { _, p, me ->
            val g = data.groups[p["group_id"]] ?: return@Route notFound()
            val userId = p.getValue("user_id")
            when {
                userId != me!!.id && g.ownerId != me.id -> forbidden("user_id")
                userId == g.ownerId -> forbidden("user_id")
                g.memberIds.remove(userId) -> ok()
                else -> notFound("user_id")
            }
        },
        // Asks to join: an invitation already there lets the user in; else a request goes to the members.
        Route("POST", "reading-groups/{group-id}/users/{user-id}", Access.REQUIRED) { _, p, me ->
            val g = data.groups[p["group-id"]] ?: return@Route notFound()
            if (p["user-id"] != me!!.id) return@Route forbidden("user-id")
            if (me.id in g.memberIds) return@Route apiError(409, "already-exists", "user-id")
            data.invitations.values.firstOrNull { it.type == "group-invitation" && it.groupId == g.id && it.toUserId == me.id }?.let {
                data.invitations.remove(it.token)
                g.memberIds += me.id
                return@Route ok(mapOf("token" to it.token))
            }
            val request = data.invitations.values.firstOrNull { it.type == "group-request" && it.groupId == g.id && it.fromUserId == me.id }
                ?: data.invitations.newToken { InvitationRecord(it, "group-request", me.id, groupId = g.id) }.also {
                    data.notifications += NotificationRecord(data.newId("n"), g.ownerId, "group-request", now(), me.id)
                }
            ok(mapOf("token" to request.token))
        },
        Route("GET", "reading-groups/{id}/invitations", Access.REQUIRED) { call, p, me ->
            memberOf(p, me) { g -> call.page(data.invitations.values.filter { it.type == "group-invitation" && it.groupId == g.id }, view = views::request) }
        },
        Route("GET", "reading-groups/{id}/requests", Access.REQUIRED) { call, p, me ->
            memberOf(p, me) { g -> call.page(data.invitations.values.filter { it.type == "group-request" && it.groupId == g.id }, view = views::request) }
        },
        Route("PATCH", "reading-groups/{id}/forms", Access.REQUIRED) { call, p, me -> memberOf(p, me) { addForm(it.formIds, call) } },
        Route("DELETE", "reading-groups/{id}/forms", Access.REQUIRED) { call, p, me -> memberOf(p, me) { it.formIds.remove(call.param("form")); ok() } },
        Route("GET", "reading-groups/{id}/leaderboard/contributions", Access.REQUIRED) { _, p, me ->
            memberOf(p, me) { g ->
                Reply(200, g.memberIds.map { id -> mapOf("userId" to id, "contributions" to contributions(id, g.formIds)) }.sortedByDescending { it["contributions"] as Int })
            }
        },
        Route("GET", "reading-groups/{id}/leaderboard/pages-read", Access.REQUIRED) { _, p, me ->
            memberOf(p, me) { g ->
                Reply(200, g.memberIds.map { id -> mapOf("userId" to id, "pagesRead" to data.readingsOf(id).filter { it.formId in g.formIds }.sumOf { it.pages }) }
                    .sortedByDescending { it["pagesRead"] as Int })
            }
        },
        Route("GET", "users/{id}/reading-groups", Access.REQUIRED) { _, p, me ->
            val user = data.user(p.getValue("id"), me) ?: return@Route notFound()
            Reply(200, data.groups.values.filter { user.id in it.memberIds && (it.public || me!!.id in it.memberIds) }.map { views.group(it, me) })
        },
        Route("GET", "users/{id}/reading-groups/invitations", Access.REQUIRED) { _, p, me ->
            if (data.user(p.getValue("id"), me) !== me) return@Route forbidden("id")
            Reply(200, data.invitations.values.filter { it.type == "group-invitation" && it.toUserId == me!!.id }.map(views::request))
        },

        // ---- courses
        Route("GET", "courses/{id}", Access.REQUIRED) { _, p, me -> course(p) { noSubscription(it, me!!) ?: Reply(200, views.course(it, me)) } },
        Route("PUT", "courses/{id}", Access.REQUIRED) { call, p, me -> teacherOf(p, me) { updateCourse(it, call.json) } },
        Route("DELETE", "courses/{id}", Access.REQUIRED) { _, p, me -> teacherOf(p, me) { data.courses.remove(it.id); ok() } },
        Route("PUT", "courses/{id}/image", Access.REQUIRED) { _, p, me -> teacherOf(p, me) { ok() } },
        Route("PUT", "courses/{id}/cover", Access.REQUIRED) { _, p, me -> teacherOf(p, me) { ok() } },
        Route("PATCH", "courses/{id}/forms", Access.REQUIRED) { call, p, me -> teacherOf(p, me) { addForm(it.formIds, call) } },
        Route("DELETE", "courses/{id}/forms", Access.REQUIRED) { call, p, me -> teacherOf(p, me) { it.formIds.remove(call.param("form")); ok() } },
        Route("DELETE", "courses/{course_id}/students/{user_id}", Access.REQUIRED) { _, p, me ->
            val c = data.courses[p["course_id"]] ?: return@Route notFound()
            when {
                me!!.id !in c.teacherIds && me.id != p["user_id"] -> forbidden("user_id")
                c.studentIds.remove(p["user_id"]) -> ok()
                else -> notFound("user_id")
            }
        },
        Route("POST", "courses/{id}/request-invite", Access.REQUIRED) { _, p, me ->
            course(p) { c ->
                if (me!!.id in c.memberIds) return@course apiError(409, "already-exists", "id")
                val request = data.invitations.values.firstOrNull { it.type == "course-request" && it.courseId == c.id && it.fromUserId == me.id }
                    ?: data.invitations.newToken { InvitationRecord(it, "course-request", me.id, courseId = c.id) }.also {
                        c.teacherIds.forEach { t -> data.notifications += NotificationRecord(data.newId("n"), t, "course-request", now(), me.id) }
                    }
                ok(mapOf("token" to request.token))
            }
        },
        Route("GET", "courses/{id}/requests", Access.REQUIRED) { call, p, me ->
            teacherOf(p, me) { c -> call.page(data.invitations.values.filter { it.type == "course-request" && it.courseId == c.id }, view = views::request) }
        },
        Route("GET", "courses/{id}/statistics", Access.REQUIRED) { call, p, me -> teacherOf(p, me) { Reply(200, courseStats(it, call)) } },
        Route("GET", "courses/{id}/statistics/leaderboard", Access.REQUIRED) { call, p, me ->
            teacherOf(p, me) { c ->
                Reply(200, periods(call).map { (from, to) ->
                    val readings = courseReadings(c, call).filter { day(it) >= from && day(it) < to }
                    mapOf("time" to from, "readingTime" to readings.groupBy { it.userId }.mapValues { (_, l) -> l.sumOf { it.seconds } },
                        "uniqueReaders" to readings.map { it.userId }.distinct().size)
                })
            }
        },
        Route("GET", "courses/{id}/statistics/annotations", Access.REQUIRED) { call, p, me ->
            teacherOf(p, me) { c ->
                val notes = data.annotations.values.filter { it.courseId == c.id && studentMatches(it.userId, call) && formMatches(data.quotes[it.quoteId]?.formId, call) }
                Reply(200, periods(call).map { (from, to) ->
                    val counts = notes.filter { it.created >= from && it.created < to }.groupBy { it.userId }
                        .map { (user, list) -> mapOf("userId" to user, "count" to list.size) }
                    mapOf("time" to from, "notes" to listOf(mapOf("users" to counts)), "comments" to emptyList<Any>(), "highlights" to emptyList<Any>())
                })
            }
        },
        Route("GET", "users/{id}/courses", Access.REQUIRED) { call, p, me ->
            val user = data.user(p.getValue("id"), me) ?: return@Route notFound()
            val courses = data.courses.values.filter { user.id in it.memberIds }
            call.page(if (call.param("sort") == "name") courses.sortedBy { it.name } else courses.reversed(), 100) { views.course(it, me) }
        },
        // The courses of another service ("google", "microsoft", "gar") the user could import: the account must be linked to it.
        Route("GET", "{slug}/courses", Access.REQUIRED) { _, p, me ->
            if (p["slug"] !in me!!.connections) apiError(400, "insufficient-scopes", "slug")
            else Reply(200, data.providerCourses.filter { it.slug == p["slug"] && it.teacherId == me.id }.map { mapOf("externalId" to it.externalId, "name" to it.name) })
        },
        // Imports the course ?id of that service, or syncs it again: its name and students as the service has them.
        Route("POST", "{slug}/courses", Access.REQUIRED) { call, p, me ->
            if (p["slug"] !in me!!.connections) return@Route apiError(400, "insufficient-scopes", "slug")
            val source = data.providerCourses.firstOrNull { it.slug == p["slug"] && it.externalId == call.json.str("id") && it.teacherId == me.id }
                ?: return@Route notFound("id")
            val course = data.courses.values.firstOrNull { it.grantType == source.slug && it.externalId == source.externalId }
                ?: CourseRecord(data.newId("co"), null, source.name, mutableSetOf(me.id)).also {
                    it.grantType = source.slug; it.externalId = source.externalId; data.courses[it.id] = it
                }
            course.name = source.name
            course.studentIds += source.studentIds
            Reply(201, views.course(course, me))
        },

        // ---- schools
        Route("GET", "schools/{id}", Access.REQUIRED) { _, p, me -> school(p) { Reply(200, views.school(it, me)) } },
        Route("GET", "schools/{id}/library", Access.REQUIRED) { _, p, me ->
            memberOfSchool(p, me) { s ->
                Reply(200, mapOf("id" to s.id, "slug" to "library-${s.id}",
                    "header" to mapOf("title" to mapOf("show" to true, "value" to s.name), "image" to mapOf("show" to false, "value" to "")),
                    "contents" to listOf(mapOf("type" to "crossline-forms", "header" to mapOf("title" to "Library"), "formIds" to s.formIds)),
                    "sidebarSections" to emptyList<Any>(), "footer" to mapOf("title" to "All books")))
            }
        },
        Route("GET", "schools/{id}/students", Access.REQUIRED) { call, p, me -> memberOfSchool(p, me) { users(call, it.studentIds, me) } },
        Route("GET", "schools/{id}/teachers", Access.REQUIRED) { call, p, me -> memberOfSchool(p, me) { users(call, it.teacherIds, me) } },
        Route("GET", "schools/{id}/courses", Access.REQUIRED) { call, p, me ->
            memberOfSchool(p, me) { s -> call.page(data.courses.values.filter { it.schoolId == s.id }, 100) { views.course(it, me) } }
        },
        // Teachers create courses in their school.
        Route("POST", "schools/{id}/courses", Access.REQUIRED) { call, p, me ->
            school(p) { s ->
                if (me!!.id !in s.teacherIds + s.adminIds) return@school forbidden("id")
                val name = call.json.str("name")?.trim()?.takeIf { it.isNotEmpty() } ?: return@school apiError(406, "missing", "name")
                val id = data.newId("co")
                val course = CourseRecord(id, s.id, name, mutableSetOf(me.id), teacherCode = "TEACH-${id.uppercase()}", studentCode = "STUDY-${id.uppercase()}")
                data.courses[id] = course
                val activity = ActivityRecord(data.newId("act"), "course-creation", me.id).apply { courseId = id }
                data.activities[activity.id] = activity
                Reply(201, views.course(course, me))
            }
        },
        Route("GET", "schools/{id}/requests", Access.REQUIRED) { call, p, me ->
            school(p) { s ->
                if (me!!.id !in s.adminIds) return@school forbidden("id")
                call.page(data.invitations.values.filter { it.type == "course-request" && data.courses[it.courseId]?.schoolId == s.id }, view = views::request)
            }
        },
        Route("GET", "users/{id}/schools", Access.REQUIRED) { call, p, me ->
            val user = data.user(p.getValue("id"), me) ?: return@Route notFound()
            call.page(data.schools.values.filter { user.id in it.memberIds }, 100) { views.school(it, me) }
        },
        // HEAD gives the count alone: those who share a course with the user.
        Route("GET", "users/{id}/classmates", Access.REQUIRED) { call, p, me ->
            val user = data.user(p.getValue("id"), me) ?: return@Route notFound()
            users(call, data.courses.values.filter { user.id in it.memberIds }.flatMap { it.memberIds }.toSet() - user.id, me)
        },
    )

    // ---- who may

    private fun group(p: Map<String, String>, reply: (GroupRecord) -> Reply) = data.groups[p["id"]]?.let(reply) ?: notFound()

    private fun memberOf(p: Map<String, String>, me: UserRecord?, reply: (GroupRecord) -> Reply) =
        group(p) { if (me?.id in it.memberIds) reply(it) else forbidden("id") }

    private fun ownGroup(p: Map<String, String>, me: UserRecord?, reply: (GroupRecord) -> Reply) =
        group(p) { if (me?.id == it.ownerId) reply(it) else forbidden("id") }

    /** A student of a school without a running subscription (none, or ended) reads none of its courses: 402 no-subscription, with the account type. */
    private fun noSubscription(course: CourseRecord, me: UserRecord): Reply? {
        val school = course.schoolId?.let(data.schools::get) ?: return null
        if (school.subscribed || me.id in course.teacherIds) return null
        return Reply(402, mapOf("code" to "no-subscription", "account_type" to me.accountType))
    }

    private fun course(p: Map<String, String>, reply: (CourseRecord) -> Reply) = data.courses[p["id"]]?.let(reply) ?: notFound()

    private fun teacherOf(p: Map<String, String>, me: UserRecord?, reply: (CourseRecord) -> Reply) =
        course(p) { if (me?.id in it.teacherIds) reply(it) else forbidden("id") }

    private fun school(p: Map<String, String>, reply: (SchoolRecord) -> Reply) = data.schools[p["id"]]?.let(reply) ?: notFound()

    private fun memberOfSchool(p: Map<String, String>, me: UserRecord?, reply: (SchoolRecord) -> Reply) =
        school(p) { if (me?.id in it.memberIds) reply(it) else forbidden("id") }

    // ---- shared

    private fun users(call: Call, ids: Collection<String>, me: UserRecord?) =
        call.page(ids.mapNotNull(data.users::get), 20) { views.nestedUser(it, me) }

    private fun addForm(formIds: MutableList<String>, call: Call): Reply {
        val id = call.param("form") ?: return apiError(406, "missing", "form")
        if (id !in data.forms) return notFound("form")
        if (id !in formIds) formIds += id
        return ok()
    }

    private fun updateGroup(group: GroupRecord, body: JsonObject): Reply {
        body.str("name")?.trim()?.let { name ->
            if (name.isEmpty()) return apiError(406, "invalid", "name")
            if (data.groups.values.any { it !== group && it.name.equals(name, ignoreCase = true) }) return apiError(406, "already-used", "name")
            group.name = name
        }
        if (body.has("description")) group.description = body.str("description")
        body.get("public")?.takeIf { it.isJsonPrimitive }?.let { group.public = it.asBoolean }
        return ok()
    }

    private fun updateCourse(course: CourseRecord, body: JsonObject): Reply {
        body.str("name")?.trim()?.let { if (it.isEmpty()) return apiError(406, "invalid", "name") else course.name = it }
        if (body.has("level")) course.level = body.str("level")
        if (body.has("subject")) course.subject = body.str("subject")
        body.get("archived")?.takeIf { it.isJsonPrimitive }?.let { course.archived = it.asBoolean }
        // The students a teacher adds: users of the course's school only.
        body.getAsJsonArray("studentIds")?.map { it.asString }?.let { ids ->
            val school = course.schoolId?.let(data.schools::get) ?: return apiError(406, "invalid", "studentIds")
            if (ids.any { it !in school.studentIds }) return apiError(406, "invalid", "studentIds")
            course.studentIds.retainAll(ids.toSet()); course.studentIds += ids
        }
        return ok()
    }

    /** Annotations, highlights and comments of the user on [formIds]. */
    private fun contributions(userId: String, formIds: List<String>) =
        data.annotations.values.count { it.userId == userId && data.quotes[it.quoteId]?.formId in formIds } +
            data.highlights.count { (q, users) -> userId in users && data.quotes[q]?.formId in formIds }

    // ---- course statistics: ?start and ?end in seconds, ?steps periods, ?student and ?form ("" for all)

    private fun studentMatches(userId: String, call: Call) = call.param("student").isNullOrEmpty() || call.param("student") == userId

    private fun formMatches(formId: String?, call: Call) = call.param("form").isNullOrEmpty() || call.param("form") == formId

    private fun day(r: ReadingRecord) = java.time.LocalDate.parse(r.day).atTime(r.hour, 0).toEpochSecond(java.time.ZoneOffset.UTC).toDouble()

    private fun courseReadings(course: CourseRecord, call: Call) = data.readings.filter {
        it.userId in course.studentIds && it.formId in course.formIds && studentMatches(it.userId, call) && formMatches(it.formId, call)
    }

    /** [start, end) cut into ?steps equal periods. */
    private fun periods(call: Call): List<Pair<Double, Double>> {
        val start = call.param("start")?.toDoubleOrNull() ?: 0.0
        val end = call.param("end")?.toDoubleOrNull() ?: now()
        val steps = call.int("steps", 1).coerceIn(1, 366)
        val step = (end - start) / steps
        return (0 until steps).map { start + it * step to start + (it + 1) * step }
    }

    private fun courseStats(course: CourseRecord, call: Call): Map<String, Any?> {
        val (from, to) = (call.param("start")?.toDoubleOrNull() ?: 0.0) to (call.param("end")?.toDoubleOrNull() ?: now())
        val readings = courseReadings(course, call).filter { day(it) in from..to }
        val notes = data.annotations.values.filter { it.courseId == course.id && studentMatches(it.userId, call) && it.created in from..to }
        return mapOf(
            "students" to course.studentIds.size, "notes" to notes.size,
            "highlights" to data.highlights.entries.sumOf { (q, users) ->
                if (data.quotes[q]?.formId in course.formIds && formMatches(data.quotes[q]?.formId, call)) users.keys.count { it in course.studentIds && studentMatches(it, call) } else 0
            },
            "comments" to data.replies.values.count { data.annotations[it.parentId]?.courseId == course.id && it.created in from..to },
            "pagesRead" to readings.sumOf { it.pages }, "readingTime" to readings.sumOf { it.seconds },
        )
    }
}

/** Makes an invitation with a new token and keeps it. */
private fun MutableMap<String, InvitationRecord>.newToken(make: (String) -> InvitationRecord): InvitationRecord {
    val token = java.util.UUID.randomUUID().toString().replace("-", "")
    return make(token).also { put(token, it) }
}
