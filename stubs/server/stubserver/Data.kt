// A stand-in for the app's API server, used here because the real one can't be had: the in-memory
// data it serves (users with passwords, session tokens, books, stores, shelves) and its seed.
package stubserver

import java.security.SecureRandom

class UserRecord(
    val id: String,
    var username: String,
    var first: String,
    var last: String?,
    var email: String?,
    var password: String,
    /** "student", "teacher", or null for a reader of the public app. */
    val accountType: String?,
    val features: List<String>,
    val acceptedTermsOfUse: MutableList<String> = mutableListOf(),
    /** Forms bought, readable even when not free. */
    val purchases: MutableSet<String> = mutableSetOf(),
)

class Author(val id: String, val name: String, val role: String? = null)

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
)

class Category(val id: String, val title: String, val formIds: List<String>)

class Store(val id: String, val slug: String, val title: String, val categories: List<Category>)

class ShelfRecord(
    val id: String,
    val userId: String,
    val slug: String,
    val title: String,
    val formIds: MutableList<String> = mutableListOf(),
)

/** Pages and time a user read of a form on a day ("yyyy-MM-dd"), as the reader's pings report them. */
class ReadingRecord(val userId: String, val formId: String, val day: String, val pages: Int, val seconds: Double)

/** A notification for [recipientId] about [userId]; [created] in seconds since the epoch. */
class NotificationRecord(val id: String, val recipientId: String, val type: String, val created: Double, val userId: String, var read: Boolean = false)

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
    /** The terms-of-use version in force; sign-up and the accept call record it on the user. */
    var termsOfUseVersion = "2024-01"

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

    companion object {
        val DEFAULT_SHELVES = listOf("all" to "All my books", "reading" to "Reading", "wants-to-read" to "To read")
        val EVERYONE = listOf("email-password", "terms-of-use")

        fun seeded(): Data = Data().apply {
            val austen = Author("a1", "Jane Austen")
            val verne = Author("a2", "Jules Verne")
            val wells = Author("a3", "H. G. Wells")
            listOf(
                FormRecord("f1", "b1", "Pride and Prejudice", "Pride and Prejudice", listOf(austen), "en", "epub", true,
                    "Elizabeth Bennet and Mr Darcy, in a country house novel of manners."),
                FormRecord("f2", "b2", "Le Tour du monde en quatre-vingts jours", "Le Tour du monde", listOf(verne), "fr",
                    "epub", true, "Phileas Fogg wagers that he can go round the world in eighty days."),
                FormRecord("f3", "b3", "The Time Machine", "The Time Machine", listOf(wells), "en", "epub", false,
                    "A traveller goes to the year 802,701 and beyond."),
                FormRecord("f4", "b4", "Twenty Thousand Leagues Under the Seas", "Twenty Thousand Leagues",
                    listOf(verne), "en", "audio", false, "Captain Nemo and the Nautilus, read aloud."),
            ).forEach { forms[it.id] = it }

            val classics = Category("c1", "Classics", listOf("f1", "f3"))
            val adventure = Category("c2", "Adventure", listOf("f2", "f4"))
            stores["st1"] = Store("st1", "home", "Bookstore", listOf(classics, adventure))
            stores["st2"] = Store("st2", "classics", "Classics", listOf(classics))
            stores["st3"] = Store("st3", "adventure", "Adventure", listOf(adventure))
            homeStoreId = "st1"

            addUser(UserRecord("u1", "alice", "Alice", "Martin", "alice@example.org", "alice-pass1", null,
                EVERYONE + "trade", mutableListOf(termsOfUseVersion), mutableSetOf("f3")))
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
            val now = System.currentTimeMillis() / 1000.0
            notifications += NotificationRecord("n1", "u1", "friend-request", now - 3600, "u3")
            notifications += NotificationRecord("n2", "u1", "follow", now - 7200, "u2", read = true)
            nextId = 100
        }
    }
}
