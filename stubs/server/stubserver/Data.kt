// A stand-in for the app's API server, used here because the real one can't be had: the in-memory
// data it serves (users with passwords, session tokens, books, stores, shelves, reviews, the social and
// education records, quotes and reading) and its seed.
package stubserver

import com.google.gson.JsonElement
import java.security.SecureRandom

class UserRecord(
    val id: String,
    var username: String,
    var first: String,
    var last: String?,
    var email: String?,
    /** Null for an account made through a sign-in provider, until one is set. */
    var password: String?,
    /** "student", "teacher", or null for a reader of the public app. */
    val accountType: String?,
    val features: List<String>,
    val acceptedTermsOfUse: MutableList<String> = mutableListOf(),
    /** Forms bought, readable even when not free. */
    val purchases: MutableSet<String> = mutableSetOf(),
) {
    /** Seconds since the epoch. */
    val created: Double = now()
    /** The sign-in providers linked to the account ("google", "microsoft", ...). */
    val connections = mutableSetOf<String>()
    var readingObjective: Int? = null
    var paymentMethodId: String? = null
    var deviceToken: String? = null
    /** Set by deleting the account; signing in again cancels it. */
    var deletionPending = false
    val following = mutableSetOf<String>()
    val friends = mutableSetOf<String>()
    /** Who may see the friends and following lists (a PrivacyValue name). */
    var friendsPrivacy = "EVERYBODY"
    var followingPrivacy = "EVERYBODY"
    /** Profile fields as sent: name to `{privacy, value}`. */
    val profile = linkedMapOf<String, JsonElement>()
}

class Author(val id: String, val name: String, val role: String? = null) {
    /** Language to the biography the author page's About tab shows. */
    var biography: Map<String, String>? = null
}

class FormRecord(
    val id: String,
    val bookId: String,
    val title: String,
    val shortTitle: String,
    val authors: List<Author>,
    val language: String,
    /** "epub", "pdf" or "audio". */
    val formType: String,
    val free: Boolean,
    val description: String,
    /** The reading-preferences category ("literature", "science", ...). */
    val category: String = "literature",
    /** Price in hundredths of [CURRENCY], for the forms that aren't free. */
    val price: Int = 499,
    /** The sentences of the text, one a sentence id from 0. */
    val sentences: List<String> = emptyList(),
) {
    var uploaderId: String? = null
    /** For an uploaded article, the address it came from. */
    var articleSource: String? = null
    /** The ISBN the ISBN link looks the form up by. */
    var isbn: String? = null
    /** Prices of other methods ("publisher-credits", "simonschuster", ...) offered instead of the card or free one, as the API writes them. */
    val offers = mutableListOf<Map<String, Any?>>()
}

class Category(val id: String, val title: String, val formIds: List<String>)

class Store(val id: String, val slug: String, val title: String, val categories: List<Category>)

/** A shelf; the shelves every account has carry a slug, the ones a user makes have none. */
class ShelfRecord(
    val id: String,
    val userId: String,
    val slug: String?,
    var title: String,
    val formIds: MutableList<String> = mutableListOf(),
) {
    var privacy = "EVERYBODY"
    var modified = now()
    /** When each form was added, for the "-added" order. */
    val added = mutableMapOf<String, Double>()
}

/** Pages and time a user read of a form on a day ("yyyy-MM-dd"), from [hour] o'clock, as the reader's pings report them. */
class ReadingRecord(val userId: String, val formId: String, val day: String, val pages: Int, val seconds: Double, val hour: Int = 20)

/** A notification for [recipientId] about [userId]; [created] in seconds since the epoch. */
class NotificationRecord(val id: String, val recipientId: String, val type: String, val created: Double, val userId: String, var read: Boolean = false)

/** A user's review of a book; [content] is the RawUserContent JSON sent. */
class ReviewRecord(val id: String, val bookId: String, val userId: String, var rating: Int) {
    var title: String? = null
    var content: JsonElement? = null
    var reactions: List<String>? = null
    var published = now()
}

/**
 * A pending request answered by its [token]: "friend" (from [fromUserId] to [toUserId]),
 * "group-invitation" (to [toUserId]), "group-request" (from [fromUserId] to a group's members) or
 * "course-request" (from [fromUserId] to a course's teachers).
 */
class InvitationRecord(
    val token: String,
    val type: String,
    val fromUserId: String,
    val toUserId: String? = null,
    val groupId: String? = null,
    val courseId: String? = null,
)

/** An account of the CNED's directory, which the CNED sign-in checks. */
class CnedAccount(val username: String, val password: String, val email: String)

class SchoolRecord(
    val id: String,
    var name: String,
    val teacherCode: String,
    val studentCode: String,
    val adminIds: MutableSet<String> = mutableSetOf(),
    val teacherIds: MutableSet<String> = mutableSetOf(),
    val studentIds: MutableSet<String> = mutableSetOf(),
    /** The school's library. */
    val formIds: MutableList<String> = mutableListOf(),
) {
    /** When the subscription ends (seconds since the epoch); null: the school has none. */
    var subscriptionEnd: Double? = null
    val memberIds get() = adminIds + teacherIds + studentIds
    /** Whether the subscription runs now. */
    val subscribed get() = subscriptionEnd?.let { it > now() } == true
}

class CourseRecord(
    val id: String,
    val schoolId: String?,
    var name: String,
    val teacherIds: MutableSet<String> = mutableSetOf(),
    val studentIds: MutableSet<String> = mutableSetOf(),
    val formIds: MutableList<String> = mutableListOf(),
    val teacherCode: String? = null,
    val studentCode: String? = null,
) {
    var level: String? = null
    var subject: String? = null
    var archived = false
    /** The service a course was imported from ("google", "microsoft"), with its id there. */
    var grantType: String? = null
    var externalId: String? = null
    val memberIds get() = teacherIds + studentIds
}

/** A classroom of another service ([slug]) whose teacher is [teacherId]; [externalId] is its id there. */
class ProviderCourseRecord(val slug: String, val externalId: String, val name: String, val teacherId: String, val studentIds: Set<String> = emptySet())

class GroupRecord(val id: String, var name: String, val ownerId: String) {
    var description: String? = null
    var public = false
    val memberIds = linkedSetOf(ownerId)
    val formIds = mutableListOf<String>()
}

/**
 * A feed item: [type] is the FeedItem type; a post has [content] (RawUserContent JSON) and is
 * made to the feed of [targetType] ("users", "reading-groups", "courses", "schools") [targetId].
 */
class ActivityRecord(val id: String, val type: String, val userId: String) {
    val created = now()
    var targetType: String? = null
    var targetId: String? = null
    var bookId: String? = null
    var formId: String? = null
    var reviewId: String? = null
    var readingGroupId: String? = null
    var courseId: String? = null
    var friendIds: List<String>? = null
    var content: JsonElement? = null
    var privacy = "EVERYBODY"
    var quoteIds: List<String>? = null
}

/** A comment on an activity, or a reply to an annotation ([parentId]). */
class CommentRecord(val id: String, val parentId: String, val userId: String, var content: JsonElement, val created: Double)

/** A sentence of a form that someone used; created the first time it is asked for. */
class QuoteRecord(val id: String, val formId: String, val sentenceId: Int)

class AnnotationRecord(val id: String, val quoteId: String, val userId: String, var content: JsonElement, val created: Double) {
    var privacy = "EVERYBODY"
    var courseId: String? = null
    var schoolId: String? = null
}

/** A recording by [userId] of the sentences of [startQuoteId] to [endQuoteId]; [content] is the RawUserContent JSON sent. */
class ReadAloudRecord(val id: String, val formId: String, val userId: String, val title: String, val startQuoteId: String,
    val endQuoteId: String, val content: JsonElement, var privacy: String) {
    val created = now()
}

/** A report of content ([type] is a Notification.Reported type) by [userId]. */
class ReportRecord(val type: String, val id: String, val userId: String, val body: JsonElement)

class Data {
    val users = linkedMapOf<String, UserRecord>()
    /** Session token to user id. */
    val tokens = mutableMapOf<String, String>()
    val forms = linkedMapOf<String, FormRecord>()
    val stores = linkedMapOf<String, Store>()
    var homeStoreId = ""
    val shelves = linkedMapOf<String, ShelfRecord>()
    val readings = mutableListOf<ReadingRecord>()
    val notifications = mutableListOf<NotificationRecord>()
    /** Ids of the users who asked for the newsletters. */
    val newsletterSubscribers = mutableSetOf<String>()
    val reviews = linkedMapOf<String, ReviewRecord>()
    val invitations = linkedMapOf<String, InvitationRecord>()
    /** "provider:email" of a verified provider identity, to the user it signs in. */
    val identities = mutableMapOf<String, String>()
    val cnedAccounts = mutableListOf<CnedAccount>()
    /** One-time sign-in tokens to user ids; each signs in once. */
    val oneTimeTokens = mutableMapOf<String, String>()
    val schools = linkedMapOf<String, SchoolRecord>()
    val courses = linkedMapOf<String, CourseRecord>()
    val groups = linkedMapOf<String, GroupRecord>()
    /** The classrooms another service ("google", "microsoft", "gar") holds for a teacher, who may import them. */
    val providerCourses = mutableListOf<ProviderCourseRecord>()
    val activities = linkedMapOf<String, ActivityRecord>()
    val comments = linkedMapOf<String, CommentRecord>()
    val replies = linkedMapOf<String, CommentRecord>()
    /** "feedEndpoint/id" to the id of the activity pinned to that feed. */
    val pins = mutableMapOf<String, String>()
    val quotes = linkedMapOf<String, QuoteRecord>()
    val annotations = linkedMapOf<String, AnnotationRecord>()
    /** Quote id to user id to highlight colour. */
    val highlights = mutableMapOf<String, MutableMap<String, String>>()
    /** "quoteId/userId" to when the highlight was put, in seconds. */
    val highlightTimes = mutableMapOf<String, Double>()
    /** "userId/formId/sessionId" to the last sentence pinged in that reading session and when. */
    val lastPings = mutableMapOf<String, Pair<Int, Double>>()
    /** "userId/formId" to the furthest sentence pinged and when. */
    val furthestPings = mutableMapOf<String, Pair<Int, Double>>()
    /** Files sent to POST upload: uuid to the uploader's id. */
    val uploads = mutableMapOf<String, String>()
    /** The analytics events and logs the app sent (POST evenfall). */
    val events = mutableListOf<com.google.gson.JsonObject>()
    /** "model/id" to emoji character to the ids of the users who reacted so. */
    val reactions = mutableMapOf<String, MutableMap<String, MutableSet<String>>>()
    val reports = mutableListOf<ReportRecord>()
    /**
     * Features the server needs its clients to have; the app announces none, so while any is
     * required every call is answered 412 missing-features (the app must be updated).
     */
    val requiredClientFeatures = mutableSetOf<String>()
    /** The bytes of the files sent to POST upload, by uuid (served back at uploads/{uuid}). */
    val uploadFiles = mutableMapOf<String, ByteArray>()
    /** Where the server answers, for the addresses of uploaded files; set when it starts. */
    var baseUrl = ""
    val readAlouds = linkedMapOf<String, ReadAloudRecord>()
    /** "userId/formId" to where the user last stopped listening to an audiobook: asset id, seconds into it, when. */
    val audioPings = mutableMapOf<String, Triple<String, Double, Double>>()
    /** "userId/formId/assetId" of the assets signed-in users downloaded. */
    val assetDownloads = mutableListOf<String>()
    /** "userId/formId/code" of the purchases refused unpaid. */
    val refusedPurchases = mutableListOf<String>()
    /** The terms-of-use version in force; sign-up and the accept call record it on the user. */
    var termsOfUseVersion = "2024-01"
    /** The app's admins: they may search every user (with email and product) and act as another user (X-Garvira-Switch-User). None by default. */
    val appAdminIds = mutableSetOf<String>()
    /** User id to the words and translations bookmarked, in the order bookmarked. */
    val lookups = mutableMapOf<String, MutableList<LookupRecord>>()
    /** Course id to the lookups its teachers removed from the course's dictionary. */
    val courseHiddenLookups = mutableMapOf<String, MutableSet<LookupRecord>>()
    /** User id to the quotes saved (bookmarked), quote id to when. */
    val quoteBookmarks = mutableMapOf<String, MutableMap<String, Double>>()

    private val random = SecureRandom()
    private var nextId = 1

    fun newId(prefix: String) = "$prefix${nextId++}"

    fun issueToken(userId: String): String {
        val token = ByteArray(24).also(random::nextBytes).joinToString("") { "%02x".format(it) }
        tokens[token] = userId
        return token
    }

    fun userForToken(token: String?): UserRecord? = token?.let(tokens::get)?.let(users::get)

    fun findUser(login: String): UserRecord? = users.values.firstOrNull {
        it.username.equals(login, ignoreCase = true) || it.email.equals(login, ignoreCase = true)
    }

    fun addUser(user: UserRecord): UserRecord {
        users[user.id] = user
        // Every account starts with the same shelves.
        DEFAULT_SHELVES.forEach { (slug, title) ->
            val shelf = ShelfRecord(newId("s"), user.id, slug, title)
            shelves[shelf.id] = shelf
        }
        return user
    }

    fun shelf(userId: String, slug: String) = shelves.values.first { it.userId == userId && it.slug == slug }

    /** A new session for [user]; signing in cancels a pending deletion of the account. */
    fun authResult(user: UserRecord): Map<String, Any?> {
        val cancelled = user.deletionPending
        user.deletionPending = false
        return mapOf("id" to user.id, "token" to issueToken(user.id), "accountDeletionCancelled" to cancelled)
    }

    fun newToken(): String = ByteArray(16).also(random::nextBytes).joinToString("") { "%02x".format(it) }

    /** A user, where "me" names [me]. */
    fun user(id: String, me: UserRecord?): UserRecord? = if (id == "me") me else users[id]

    /** Whether [viewer] may see what [ownerId] shared with [privacy] (a PrivacyValue name). */
    fun canSee(viewer: UserRecord?, ownerId: String, privacy: String, courseId: String? = null, schoolId: String? = null): Boolean =
        viewer?.id == ownerId || when (privacy) {
            "EVERYBODY" -> true
            "FRIENDS" -> viewer != null && viewer.id in users[ownerId]?.friends.orEmpty()
            "COURSE" -> viewer != null && viewer.id in courses[courseId]?.memberIds.orEmpty()
            "SCHOOL" -> viewer != null && viewer.id in schools[schoolId]?.memberIds.orEmpty()
            "CLASSMATES" -> viewer != null && courses.values.any { ownerId in it.memberIds && viewer.id in it.memberIds }
            "SCHOOLMATES" -> viewer != null && schools.values.any { ownerId in it.memberIds && viewer.id in it.memberIds }
            else -> false
        }

    /** Whether a school library of [me]'s lends the form: the school's or one of its courses', while the school's subscription runs. */
    fun lent(form: FormRecord, me: UserRecord?): Boolean = me != null &&
        (schools.values.any { it.subscribed && me.id in it.memberIds && form.id in it.formIds } ||
            courses.values.any { it.schoolId?.let(schools::get)?.subscribed == true && me.id in it.memberIds && form.id in it.formIds })

    /** Whether [me] may read the whole form: it is free, bought, lent, or uploaded by [me]. */
    fun hasAccess(form: FormRecord, me: UserRecord?) =
        form.free || me != null && (form.id in me.purchases || lent(form, me) || form.uploaderId == me.id)

    /** The users' pages read per form, over all time. */
    fun readingsOf(userId: String) = readings.filter { it.userId == userId }

    companion object {
        val DEFAULT_SHELVES = listOf("all" to "All my books", "reading" to "Reading", "wants-to-read" to "To read", "read" to "Read")
        const val CURRENCY = "EUR"

        /** What an account of [accountType] may do. */
        fun featuresFor(accountType: String?) = EVERYONE + when (accountType) {
            "teacher" -> listOf("create-course", "record-audio")
            null -> listOf("trade")
            else -> emptyList()
        }
        val EVERYONE = listOf("email-password", "terms-of-use")

        fun seeded(): Data = Data().apply {
            val austen = Author("a1", "Jane Austen")
            val verne = Author("a2", "Jules Verne")
            val wells = Author("a3", "H. G. Wells")
            listOf(
                FormRecord("f1", "b1", "Pride and Prejudice", "Pride and Prejudice", listOf(austen), "en", "epub", true,
                    "Elizabeth Bennet and Mr Darcy, in a country house novel of manners.", sentences = listOf(
                        "It is a truth universally acknowledged, that a single man in possession of a good fortune, must be in want of a wife.",
                        "However little known the feelings or views of such a man may be on his first entering a neighbourhood, this truth is so well fixed in the minds of the surrounding families, that he is considered the rightful property of some one or other of their daughters.",
                        "\"My dear Mr. Bennet,\" said his lady to him one day, \"have you heard that Netherfield Park is let at last?\"",
                        "Mr. Bennet replied that he had not.",
                        "\"But it is,\" returned she; \"for Mrs. Long has just been here, and she told me all about it.\"",
                        "Mr. Bennet made no answer.",
                        "\"Do you not want to know who has taken it?\" cried his wife impatiently.",
                        "\"You want to tell me, and I have no objection to hearing it.\"",
                        "This was invitation enough.",
                        "\"Why, my dear, you must know, Mrs. Long says that Netherfield is taken by a young man of large fortune from the north of England; that he came down on Monday in a chaise and four to see the place, and was so much delighted with it, that he agreed with Mr. Morris immediately; that he is to take possession before Michaelmas, and some of his servants are to be in the house by the end of next week.\"",
                        "\"What is his name?\"",
                        "\"Bingley.\"",
                        "\"Is he married or single?\"",
                        "\"Is that his design in settling here?\"",
                        "\"But it is very likely that he may fall in love with one of them, and therefore you must visit him as soon as he comes.\"",
                        "\"I see no occasion for that.\"",
                        "\"You and the girls may go, or you may send them by themselves, which perhaps will be still better, for as you are as handsome as any of them, Mr. Bingley may like you the best of the party.\"",
                    )),
                FormRecord("f2", "b2", "Le Tour du monde en quatre-vingts jours", "Le Tour du monde", listOf(verne), "fr",
                    "epub", true, "Phileas Fogg wagers that he can go round the world in eighty days."),
                FormRecord("f3", "b3", "The Time Machine", "The Time Machine", listOf(wells), "en", "epub", false,
                    "A traveller goes to the year 802,701 and beyond.", category = "science", price = 399, sentences = listOf(
                        "The Time Traveller (for so it will be convenient to speak of him) was expounding a recondite matter to us.",
                        "His grey eyes shone and twinkled, and his usually pale face was flushed and animated.",
                        "The fire burned brightly, and the soft radiance of the incandescent lights in the lilies of silver caught the bubbles that flashed and passed in our glasses.",
                        "Our chairs, being his patents, embraced and caressed us rather than submitted to be sat upon, and there was that luxurious after-dinner atmosphere when thought roams gracefully free of the trammels of precision.",
                        "And he put it to us in this way, marking the points with a lean forefinger, as we sat and lazily admired his earnestness over this new paradox (as we thought it) and his fecundity.",
                        "\"You must follow me carefully.\"",
                    )),
                FormRecord("f4", "b4", "Twenty Thousand Leagues Under the Seas", "Twenty Thousand Leagues",
                    listOf(verne), "en", "audio", false, "Captain Nemo and the Nautilus, read aloud."),
            ).forEach { forms[it.id] = it }
            forms.getValue("f4").isbn = "9782070000004"
            austen.biography = mapOf("en" to "English novelist of manners, born at Steventon in 1775.")

            val classics = Category("c1", "Classics", listOf("f1", "f3"))
            val adventure = Category("c2", "Adventure", listOf("f2", "f4"))
            stores["st1"] = Store("st1", "home", "Bookstore", listOf(classics, adventure))
            stores["st2"] = Store("st2", "classics", "Classics", listOf(classics))
            stores["st3"] = Store("st3", "adventure", "Adventure", listOf(adventure))
            homeStoreId = "st1"

            addUser(UserRecord("u1", "alice", "Alice", "Martin", "alice@example.org", "alice-pass1", null,
                EVERYONE + "trade", mutableListOf(termsOfUseVersion)))
            addUser(UserRecord("u2", "bruno", "Bruno", "Keller", "bruno@example.org", "bruno-pass1", "teacher",
                EVERYONE + listOf("create-course", "record-audio"), mutableListOf(termsOfUseVersion)))
            addUser(UserRecord("u3", "chloe", "Chloé", "Durand", "chloe@example.org", "chloe-pass1", "student",
                EVERYONE, mutableListOf(termsOfUseVersion)))
            shelf("u1", "all").formIds += listOf("f1", "f3")
            shelf("u1", "reading").formIds += "f1"
            shelf("u3", "all").formIds += "f2"
            val today = java.time.LocalDate.now()
            readings += ReadingRecord("u1", "f1", today.minusDays(1).toString(), 12, 900.0)
            readings += ReadingRecord("u1", "f1", today.toString(), 5, 420.0)
            reviews["r1"] = ReviewRecord("r1", "b1", "u3", 5).apply { title = "A delight" }
            // As the notifications below say: Bruno follows Alice, Chloé asked to be her friend.
            users.getValue("u1").following += "u2"
            users.getValue("u2").following += "u1"
            users.getValue("u3").following += "u1"
            invitations["inv1"] = InvitationRecord("inv1", "friend", "u3", "u1")
            cnedAccounts += CnedAccount("cned-chloe", "cned-pass1", "chloe@example.org")
            identities["cned:chloe@example.org"] = "u3"
            schools["sc1"] = SchoolRecord("sc1", "Lycée Victor Hugo", "TEACH-SC1", "STUDY-SC1", mutableSetOf("u2"),
                mutableSetOf("u2"), mutableSetOf("u3"), mutableListOf("f1", "f2"))
            courses["co1"] = CourseRecord("co1", "sc1", "Seconde B, French literature", mutableSetOf("u2"), mutableSetOf("u3"),
                mutableListOf("f2"), "TEACH-CO1", "STUDY-CO1").apply { level = "seconde"; subject = "french" }
            providerCourses += ProviderCourseRecord("microsoft", "ms-terminale-a", "Terminale A, Philosophy", "u2", setOf("u3"))
            providerCourses += ProviderCourseRecord("google", "gc-premiere-b", "Première B, Latin", "u2", setOf("u3"))
            groups["g1"] = GroupRecord("g1", "Classics club", "u1").apply {
                description = "We read the classics, a chapter a week."; public = true; memberIds += "u3"; formIds += "f1"
            }
            activities["act1"] = ActivityRecord("act1", "review-creation", "u3").apply { bookId = "b1"; formId = "f1"; reviewId = "r1" }
            activities["act2"] = ActivityRecord("act2", "post-reading-group", "u1").apply {
                targetType = "reading-groups"; targetId = "g1"; readingGroupId = "g1"
                content = com.google.gson.JsonParser.parseString("""{"type":"text","text":"Chapter one for Sunday!"}""")
            }
            val now = System.currentTimeMillis() / 1000.0
            notifications += NotificationRecord("n1", "u1", "friend-request", now - 3600, "u3")
            notifications += NotificationRecord("n2", "u1", "follow", now - 7200, "u2", read = true)
            lookups["u3"] = mutableListOf(LookupRecord("dictionary", "en", "pride"), LookupRecord("dictionary", "fr", "monde"),
                LookupRecord("translation", "en", "the world", "fr"))
            nextId = 100
        }
    }
}

/** Seconds since the epoch. */
fun now(): Double = System.currentTimeMillis() / 1000.0
