// A stand-in for the app's API server, used here because the real one can't be had: the JSON it
// answers for its records, in the field names the app's models read, and helpers the routes share.
package stubserver

import com.google.gson.JsonElement
import com.google.gson.JsonObject

/** The JSON of the records as [viewer] may see them. */
class Views(private val data: Data) {

    fun user(user: UserRecord, viewer: UserRecord?): Map<String, Any?> {
        val json = linkedMapOf<String, Any?>(
            "id" to user.id, "username" to user.username, "name" to mapOf("first" to user.first, "last" to user.last),
            "accountType" to user.accountType, "admin" to false, "created" to user.created,
            "followingCount" to user.following.size,
            "followersCount" to data.users.values.count { user.id in it.following },
            "friendsCount" to user.friends.size,
        )
        if (user === viewer) json += mapOf(
            "email" to user.email, "features" to user.features, "acceptedTermsOfUse" to user.acceptedTermsOfUse,
            "connections" to user.connections.toList(), "publisherCredits" to emptyMap<String, Int>(),
            "stripe" to (user.paymentMethodId != null),
            "readingObjectives" to mapOf("pageCount" to user.readingObjective),
            "friendsRequests" to data.invitations.values.filter { it.type == "friend" && it.toUserId == user.id }.map { request(it) },
        ) else if (viewer != null) {
            // Between two users: the friend request pending between them, either way.
            json["friendsRequests"] = data.invitations.values.filter {
                it.type == "friend" && setOf(it.fromUserId, it.toUserId) == setOf(user.id, viewer.id)
            }.map { request(it) }
        }
        return json
    }

    fun nestedUser(user: UserRecord, viewer: UserRecord?) = mapOf("user" to user(user, viewer))

    /** A pending request as Request reads it; the kinds it has no name for go as "unknown". */
    fun request(invitation: InvitationRecord): Map<String, Any?> = mapOf(
        "token" to invitation.token,
        "type" to when (invitation.type) {
            "group-request", "group-invitation" -> invitation.type
            else -> "unknown"
        },
        "requester" to data.users[invitation.fromUserId]?.let { mapOf("id" to it.id, "username" to it.username, "name" to mapOf("first" to it.first, "last" to it.last)) },
        "readingGroupId" to invitation.groupId, "courseId" to invitation.courseId,
    )

    fun author(author: Author) = mapOf("id" to author.id, "name" to author.name, "role" to author.role, "biography" to author.biography)

    fun form(form: FormRecord, me: UserRecord?): Map<String, Any?> {
        val owned = me?.purchases?.contains(form.id) == true
        val lent = data.lent(form, me)
        val price = if (form.free) mapOf("method" to "free", "key" to "free")
        else mapOf("method" to "stripe", "key" to "standard", "amount" to form.price, "currency" to Data.CURRENCY)
        val prices = form.offers.ifEmpty { listOf(price) }
        val readings = me?.let { data.readingsOf(it.id).filter { r -> r.formId == form.id } }.orEmpty()
        val inLibrary = me != null && data.shelves.values.any { it.userId == me.id && form.id in it.formIds }
        return mapOf(
            "id" to form.id, "title" to form.title, "shortTitle" to form.shortTitle,
            "authors" to form.authors.map(::author),
            "language" to form.language, "formType" to form.formType, "description" to form.description,
            "book" to book(form.bookId), "free" to form.free,
            "access" to data.hasAccess(form, me),
            "sample" to !form.free, "isAvailable" to true,
            "licence" to mapOf("active" to (owned || lent), "owned" to owned),
            "prices" to prices, "bestPrice" to prices.first(),
            "extents" to mapOf("pages" to form.sentences.size.coerceAtLeast(1)),
            "libraryItem" to if (inLibrary || readings.isNotEmpty()) mapOf("pings" to lastRead(form.id, me!!, readings)) else null,
            "readingProgress" to me?.let { data.furthestPings["${it.id}/${form.id}"] }?.let { (sentence, _) ->
                (sentence + 1).toDouble() / form.sentences.size.coerceAtLeast(1)
            },
            // UploadedKind names articles only; an uploaded epub or pdf has no kind.
            "uploaded" to form.uploaderId?.let { mapOf("kind" to if (form.articleSource != null) "article" else null) },
            "article" to form.articleSource?.let { mapOf("source" to it) },
        )
    }

    /** When [me] last read the form and when reading got furthest: from the pings, else the day's reading. */
    private fun lastRead(formId: String, me: UserRecord, readings: List<ReadingRecord>): Map<String, Any?>? {
        val last = data.lastPings.filterKeys { it.startsWith("${me.id}/$formId/") }.values.maxOfOrNull { it.second }
            ?: readings.maxByOrNull { it.day }?.let { java.time.LocalDate.parse(it.day).atTime(it.hour, 0).toEpochSecond(java.time.ZoneOffset.UTC).toDouble() }
            ?: return null
        val max = data.furthestPings["${me.id}/$formId"]?.second ?: last
        return mapOf("last" to mapOf("at" to last), "max" to mapOf("at" to max))
    }

    fun book(bookId: String): Map<String, Any?> {
        val ratings = data.reviews.values.filter { it.bookId == bookId }.map { it.rating }
        return mapOf(
            "id" to bookId, "averageRating" to ratings.takeIf { it.isNotEmpty() }?.average(),
            "forms" to mapOf("firstFormAvailable" to data.forms.values.firstOrNull { it.bookId == bookId }?.id),
        )
    }

    fun review(review: ReviewRecord) = mapOf(
        "id" to review.id, "bookId" to review.bookId, "userId" to review.userId, "rating" to review.rating,
        "title" to review.title, "content" to content(review.content), "reactions" to review.reactions, "published" to review.published,
    )

    /** A shelf; its owner as a user reference. */
    fun shelf(shelf: ShelfRecord) = mapOf(
        "id" to shelf.id, "title" to shelf.title, "slug" to shelf.slug,
        "user" to data.users[shelf.userId]?.let { mapOf("id" to it.id, "username" to it.username, "name" to mapOf("first" to it.first, "last" to it.last)) },
    )

    /** What a user sent (RawUserContent) as the API answers it (UserContent). */
    fun content(raw: JsonElement?): Map<String, Any?>? {
        val obj = raw?.takeIf { it.isJsonObject }?.asJsonObject ?: return null
        return when (obj.str("type")) {
            // An uploaded recording plays from the server's copy; any other is still processing.
            "audio" -> obj.str("uuid")?.takeIf { it in data.uploadFiles }.let { uuid ->
                mapOf("type" to "audio", "url" to uuid?.let { "${data.baseUrl}uploads/$it" }, "isProcessing" to (uuid == null), "transcript" to null)
            }
            else -> mapOf("type" to "text", "value" to listOf(mapOf("text" to (obj.str("text") ?: ""))))
        }
    }

    /** An acl of what [ownerId] shared with [privacy], and what [viewer] may do with it. */
    fun acl(ownerId: String, privacy: String, viewer: UserRecord?, courseId: String? = null, schoolId: String? = null): Map<String, Any?> {
        val mine = viewer?.id == ownerId
        val can = mapOf("edit" to mine, "delete" to mine)
        return when {
            courseId != null -> mapOf("type" to "course", "ownerId" to ownerId, "value" to "COURSE", "courseId" to courseId, "can" to can)
            schoolId != null -> mapOf("type" to "school", "ownerId" to ownerId, "value" to "SCHOOL", "schoolId" to schoolId, "can" to can)
            else -> mapOf("type" to "user", "ownerId" to ownerId, "value" to privacy, "can" to can,
                "allowedValues" to if (mine) listOf("ME", "FRIENDS", "EVERYBODY") else emptyList())
        }
    }

    fun group(group: GroupRecord, viewer: UserRecord?) = mapOf(
        "id" to group.id, "name" to group.name, "description" to group.description, "public" to group.public,
        "forms" to group.formIds, "can" to mapOf("edit" to (viewer?.id == group.ownerId)),
        "me" to viewer?.let { me ->
            mapOf("member" to (me.id in group.memberIds),
                "invitation" to data.invitations.values.firstOrNull { it.type == "group-invitation" && it.groupId == group.id && it.toUserId == me.id }?.token,
                "request" to data.invitations.values.firstOrNull { it.type == "group-request" && it.groupId == group.id && it.fromUserId == me.id }?.token)
        },
    )

    fun school(school: SchoolRecord, viewer: UserRecord?): Map<String, Any?> {
        val member = viewer != null && viewer.id in school.memberIds
        return mapOf(
            "id" to school.id, "name" to school.name,
            "codes" to if (viewer != null && viewer.id in school.adminIds + school.teacherIds)
                mapOf("teacher" to school.teacherCode, "student" to school.studentCode) else null,
            "admins" to school.adminIds.mapNotNull(data.users::get).map { user(it, viewer) },
            "subscription" to school.subscriptionEnd?.let { mapOf("end" to it) },
            "audioDeactivated" to false, "formRequestActivated" to true, "me" to mapOf("member" to member),
        )
    }

    fun course(course: CourseRecord, viewer: UserRecord?): Map<String, Any?> {
        val teacher = viewer != null && viewer.id in course.teacherIds
        return mapOf(
            "id" to course.id, "name" to course.name, "level" to course.level, "subject" to course.subject,
            "school" to course.schoolId?.let(data.schools::get)?.let { mapOf("id" to it.id, "name" to it.name) },
            "teacherIds" to course.teacherIds.toList(), "studentIds" to course.studentIds.toList(), "formIds" to course.formIds,
            "codes" to if (teacher) mapOf("teacher" to course.teacherCode, "student" to course.studentCode) else null,
            "grantType" to course.grantType?.let { mapOf("id" to course.externalId, "slug" to it) },
            "archived" to course.archived, "hasSubscription" to (course.schoolId?.let(data.schools::get)?.subscribed ?: true),
            "can" to mapOf("edit" to teacher),
            // A school's course is a premium one; an imported one is not.
            "kind" to "premium".takeIf { course.schoolId != null },
            "me" to viewer?.let { me ->
                mapOf("member" to (me.id in course.memberIds),
                    "request" to data.invitations.values.firstOrNull { it.type == "course-request" && it.courseId == course.id && it.fromUserId == me.id }?.token)
            },
        )
    }

    fun activity(activity: ActivityRecord, viewer: UserRecord?) = mapOf(
        "id" to activity.id, "itemType" to activity.type, "created" to activity.created,
        "userId" to activity.userId, "creator" to activity.userId, "friendIds" to activity.friendIds,
        "targetId" to activity.targetId, "readingGroupId" to activity.readingGroupId, "courseId" to activity.courseId,
        "schoolId" to activity.targetId.takeIf { activity.targetType == "schools" },
        "bookId" to activity.bookId, "formId" to activity.formId, "reviewId" to activity.reviewId,
        "highlights" to activity.quoteIds?.map { quoteId ->
            mapOf("quoteId" to quoteId, "color" to data.highlights[quoteId]?.get(activity.userId),
                "annotationsIds" to data.annotations.values.filter {
                    it.quoteId == quoteId && it.userId == activity.userId && data.canSee(viewer, it.userId, it.privacy, it.courseId, it.schoolId)
                }.map { it.id })
        },
        "content" to content(activity.content),
        "acl" to acl(activity.userId, activity.privacy, viewer, activity.courseId,
            activity.targetId.takeIf { activity.targetType == "schools" }),
    )

    fun comment(comment: CommentRecord, viewer: UserRecord?) = mapOf(
        "id" to comment.id, "feedItemId" to comment.parentId, "userId" to comment.userId,
        "content" to content(comment.content), "created" to comment.created, "acl" to acl(comment.userId, "EVERYBODY", viewer),
    )

    fun reply(reply: CommentRecord, viewer: UserRecord?) = mapOf(
        "id" to reply.id, "user" to data.users[reply.userId]?.let { user(it, viewer) },
        "content" to content(reply.content), "created" to reply.created, "acl" to acl(reply.userId, "EVERYBODY", viewer),
    )

    fun annotation(annotation: AnnotationRecord, viewer: UserRecord?) = mapOf(
        "id" to annotation.id, "quoteId" to annotation.quoteId,
        "user" to data.users[annotation.userId]?.let { user(it, viewer) },
        "content" to content(annotation.content), "created" to annotation.created,
        "acl" to acl(annotation.userId, annotation.privacy, viewer, annotation.courseId, annotation.schoolId),
    )

    fun quote(quote: QuoteRecord): Map<String, Any?> {
        val form = data.forms[quote.formId]
        return mapOf(
            "id" to quote.id, "formId" to quote.formId, "segmentationId" to segmentationId(quote.formId),
            "sentenceId" to quote.sentenceId, "text" to form?.sentences?.getOrNull(quote.sentenceId),
            "slug" to quote.id, "position" to form?.sentences?.size?.takeIf { it > 0 }?.let { quote.sentenceId.toDouble() / it },
            "authors" to form?.authors?.map(::author),
        ) + (if (form?.formType == "audio") AudioRoutes.quoteSpan(quote.sentenceId) else emptyMap())
    }

    fun reactions(key: String) =
        data.reactions[key].orEmpty().filterValues { it.isNotEmpty() }.map { (character, users) -> mapOf("character" to character, "users" to users.toList()) }

    companion object {
        /** Every form has one segmentation, named after it. */
        fun segmentationId(formId: String) = "seg-$formId"
    }
}

// ---- helpers the routes share

fun JsonObject.str(name: String): String? =
    get(name)?.takeIf { it.isJsonPrimitive }?.asString

fun JsonObject.obj(name: String): JsonObject? =
    get(name)?.takeIf { it.isJsonObject }?.asJsonObject

fun Call.param(name: String): String? = query[name]?.firstOrNull()

fun Call.int(name: String, default: Int): Int = param(name)?.toIntOrNull() ?: default

/** A page of [items] by the offset and limit of the query, with the total in X-Garvira-Count. */
fun <T> Call.page(items: List<T>, defaultLimit: Int = 20, extraHeaders: Map<String, String> = emptyMap(), view: (T) -> Any?): Reply =
    Reply(200, items.drop(int("offset", 0)).take(int("limit", defaultLimit)).map(view),
        mapOf("X-Garvira-Count" to items.size.toString()) + extraHeaders)

/** A write's answer: JSON (the calls typed RawResponse need a body), by default `{}`. */
fun ok(body: Any = emptyMap<String, Any>()) = Reply(200, body)

fun notFound(field: String = "id") = apiError(404, "not-found", field)

fun forbidden(field: String? = null) = apiError(403, "forbidden", field)

/** Whether [text] matches [query]: a word of it starts with the query (prefix), else it contains it. */
fun matches(text: String?, query: String, prefix: Boolean): Boolean {
    if (text == null) return false
    val q = query.trim().lowercase()
    if (q.isEmpty()) return false
    val t = text.lowercase()
    return if (prefix) t.startsWith(q) || t.split(Regex("[\\s\\p{Punct}]+")).any { it.startsWith(q) } else q in t
}

val PRIVACY_VALUES = setOf("ME", "FRIENDS", "EVERYBODY", "CLASSMATES", "SCHOOLMATES", "COURSE", "SCHOOL")
