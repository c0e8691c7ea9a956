// A stand-in for the app's API server, used here because the real one can't be had: forms, books,
// authors, reviews, the form's segmentation, uploads, and the purchase calls. No payment is ever
// taken: every purchase is answered unpaid (402), so billing stays unpaid; a form that isn't free
// serves its whole text only to those with access, anyone else its sample.
package stubserver

internal class BookRoutes(private val data: Data, private val views: Views) {

    val routes = listOf(
        Route("GET", "forms/{id}", Access.OPTIONAL) { _, p, me -> data.forms[p["id"]]?.let { Reply(200, views.form(it, me)) } ?: notFound() },
        Route("PUT", "forms/{id}", Access.REQUIRED) { call, p, me -> renameForm(p.getValue("id"), call.json.str("title"), me!!) },
        Route("GET", "forms/lookup", Access.OPTIONAL) { call, _, me ->
            data.forms.values.firstOrNull { it.isbn != null && it.isbn == call.param("isbn") }?.let { Reply(200, views.form(it, me)) } ?: notFound("isbn")
        },
        Route("GET", "forms/{id}/segmentation", Access.OPTIONAL) { _, p, me ->
            data.forms[p["id"]]?.let { Reply(200, if (it.formType == "audio") AudioRoutes.segmentation(data, it, me) else segmentation(it)) } ?: notFound()
        },
        // An asset of the segmentation (an audio form's chapter, else the XHTML), every one encrypted with a password of its own sent in X-Garvira-Password (AssetCipher's format).
        Route("GET", "forms/{id}/segmentations/{segmentation}/assets/{asset}", Access.OPTIONAL) { _, p, me ->
            encrypted(data.forms[p["id"]]?.takeIf { it.formType == "audio" }?.let { AudioRoutes.chapter(data, it, p, me) } ?: asset(p, me), p, me)
        },
        Route("GET", "forms/{id}/reading-contexts", Access.REQUIRED) { _, p, me -> readingContexts(p.getValue("id"), me!!) },
        Route("GET", "forms/{id}/recommendations", Access.OPTIONAL) { _, p, _ -> recommendations(p.getValue("id")) },
        Route("POST", "forms/{id}/requests", Access.REQUIRED) { _, p, me -> requestForm(p.getValue("id"), me!!) },
        Route("POST", "forms/article", Access.REQUIRED) { call, _, me ->
            val url = call.json.str("url") ?: return@Route apiError(406, "missing", "url")
            upload(url.substringAfter("://").trimEnd('/').substringAfterLast('/').ifEmpty { url }, "epub", me!!, url)
        },
        Route("POST", "forms/epub", Access.REQUIRED) { _, _, me -> upload("Uploaded book", "epub", me!!) },
        Route("POST", "forms/pdf", Access.REQUIRED) { call, _, me -> upload(call.param("filename")?.removeSuffix(".pdf") ?: "Uploaded document", "pdf", me!!) },
        Route("GET", "authors/{id}", Access.OPTIONAL) { _, p, _ -> author(p.getValue("id"))?.let { Reply(200, views.author(it)) } ?: notFound() },
        Route("GET", "authors/{id}/forms", Access.OPTIONAL) { call, p, _ ->
            val id = p.getValue("id")
            if (author(id) == null) notFound() else call.page(data.forms.values.filter { f -> f.authors.any { it.id == id } }) { mapOf("form" to it.id) }
        },
        Route("GET", "books/lookup", Access.OPTIONAL) { call, _, _ ->
            data.forms.values.firstOrNull { slug(it.title) == call.param("slug") }?.let { Reply(200, views.book(it.bookId)) } ?: notFound("slug")
        },
        Route("GET", "books/{id}", Access.OPTIONAL) { _, p, _ -> book(p.getValue("id")) { Reply(200, views.book(it)) } },
        Route("GET", "books/{id}/histogram", Access.OPTIONAL) { call, p, _ ->
            book(p.getValue("id")) { id ->
                val ratings = data.reviews.values.filter { it.bookId == id }.map { it.rating }
                Reply(200, (1..call.int("size", 5)).map { value -> mapOf("value" to value, "count" to ratings.count { it == value }) })
            }
        },
        // HEAD gives the count alone.
        Route("GET", "books/{id}/reviews", Access.OPTIONAL) { call, p, _ ->
            book(p.getValue("id")) { id -> call.page(data.reviews.values.filter { it.bookId == id }.sortedByDescending { it.published }, 100, view = views::review) }
        },
        Route("POST", "books/{id}/reviews", Access.REQUIRED) { call, p, me -> book(p.getValue("id")) { createReview(it, call, me!!) } },
        Route("GET", "books/{id}/reviews/mine", Access.REQUIRED) { _, p, me -> myReview(p.getValue("id"), me!!)?.let { Reply(200, views.review(it)) } ?: notFound() },
        Route("DELETE", "books/{id}/reviews/mine", Access.REQUIRED) { _, p, me ->
            val review = myReview(p.getValue("id"), me!!) ?: return@Route notFound()
            data.reviews.remove(review.id)
            data.activities.values.removeIf { it.reviewId == review.id }
            ok()
        },
        Route("GET", "reviews/{id}", Access.OPTIONAL) { _, p, _ -> data.reviews[p["id"]]?.let { Reply(200, views.review(it)) } ?: notFound() },
        Route("PUT", "reviews/{id}", Access.REQUIRED) { call, p, me ->
            val review = data.reviews[p["id"]] ?: return@Route notFound()
            if (review.userId != me!!.id) forbidden("id") else writeReview(review, call)
        },
        Route("POST", "reviews/{id}/report", Access.REQUIRED) { call, p, me -> report("review", data.reviews.containsKey(p["id"]), p.getValue("id"), call, me!!) },
        Route("GET", "users/{id}/reviews", Access.REQUIRED) { call, p, me ->
            val user = data.user(p.getValue("id"), me) ?: return@Route notFound()
            call.page(data.reviews.values.filter { it.userId == user.id }.sortedByDescending { it.published }, 100, view = views::review)
        },
        // Purchases: nothing can be paid here, so each way of paying is refused.
        Route("GET", "forms/{id}/purchase/stripe", Access.REQUIRED) { call, p, _ -> checkout(p.getValue("id"), call) },
        Route("POST", "forms/{id}/purchase/stripe", Access.REQUIRED) { _, p, me -> unpaid(p.getValue("id"), "payment-refused", me!!) },
        Route("POST", "forms/{id}/purchase/stripe/confirm", Access.REQUIRED) { _, p, me -> unpaid(p.getValue("id"), "payment-refused", me!!) },
        Route("POST", "forms/{id}/purchase/publisher-credits", Access.REQUIRED) { _, p, me -> unpaid(p.getValue("id"), "insufficient-credits", me!!) },
        Route("POST", "forms/{id}/purchase/simonschuster", Access.REQUIRED) { _, p, me -> unpaid(p.getValue("id"), "payment-refused", me!!) },
        Route("POST", "forms/{id}/purchase/medium-employee", Access.REQUIRED) { _, p, _ -> if (data.forms.containsKey(p["id"])) forbidden("priceKey") else notFound() },
        // Moves a purchase the caller made to the users named: only what was bought can be.
        Route("POST", "forms/{id}/purchase/commandeer", Access.REQUIRED) { call, p, me ->
            val id = p.getValue("id")
            if (id !in me!!.purchases) return@Route apiError(404, "not-found", "purchase")
            val users = call.json.getAsJsonArray("userIds")?.mapNotNull { data.users[it.asString] } ?: return@Route apiError(406, "missing", "userIds")
            users.forEach { it.purchases += id }
            Reply(204)
        },
        Route("GET", "purchases/{id}/invoice.pdf", Access.REQUIRED) { _, _, _ -> notFound() },
        // Users who have the form on a shelf of that slug ("reading"), as `{user}`.
        Route("GET", "forms/{id}/{slug}", Access.OPTIONAL) { call, p, _ ->
            val id = p.getValue("id")
            if (id !in data.forms) return@Route notFound()
            call.page(data.shelves.values.filter { it.slug == p["slug"] && id in it.formIds }.map { it.userId }.distinct()) { mapOf("user" to it) }
        },
    )

    private fun author(id: String) = data.forms.values.flatMap { it.authors }.firstOrNull { it.id == id }

    private fun book(id: String, reply: (String) -> Reply) = if (data.forms.values.any { it.bookId == id }) reply(id) else notFound()

    private fun myReview(bookId: String, me: UserRecord) = data.reviews.values.firstOrNull { it.bookId == bookId && it.userId == me.id }

    private fun createReview(bookId: String, call: Call, me: UserRecord): Reply {
        if (myReview(bookId, me) != null) return apiError(409, "already-exists", "bookId")
        val review = ReviewRecord(data.newId("r"), bookId, me.id, 0)
        writeReview(review, call).takeIf { it.status != 200 }?.let { return it }
        data.reviews[review.id] = review
        val activity = ActivityRecord(data.newId("act"), "review-creation", me.id).apply {
            this.bookId = bookId; formId = data.forms.values.firstOrNull { it.bookId == bookId }?.id; reviewId = review.id
        }
        data.activities[activity.id] = activity
        return ok(mapOf("id" to review.id))
    }

    private fun writeReview(review: ReviewRecord, call: Call): Reply {
        val body = call.json
        val rating = body.get("rating")?.asInt ?: return apiError(406, "missing", "rating")
        if (rating !in 1..5) return apiError(406, "invalid", "rating")
        review.rating = rating
        review.title = body.str("title")
        review.content = body.get("content")?.takeUnless { it.isJsonNull }
        review.reactions = body.getAsJsonArray("reactions")?.map { it.asString }
        review.published = now()
        return ok(mapOf("id" to review.id))
    }

    private fun renameForm(id: String, title: String?, me: UserRecord): Reply {
        val form = data.forms[id] ?: return notFound()
        if (form.uploaderId != me.id) return forbidden("id")
        if (title.isNullOrBlank()) return ok()
        data.forms[id] = FormRecord(form.id, form.bookId, title, title, form.authors, form.language, form.formType, form.free,
            form.description, form.category, form.price, form.sentences).apply { uploaderId = form.uploaderId; articleSource = form.articleSource }
        return ok()
    }

    /** An upload becomes a free form of the uploader's, on the shelves "uploaded" (computed) and "all". */
    private fun upload(title: String, type: String, me: UserRecord, articleSource: String? = null): Reply {
        val id = data.newId("f")
        val form = FormRecord(id, data.newId("b"), title, title, listOf(Author("a-${me.id}", "${me.first} ${me.last.orEmpty()}".trim())),
            "en", type, true, "").apply { uploaderId = me.id; this.articleSource = articleSource }
        data.forms[id] = form
        data.shelf(me.id, "all").apply { formIds += id; added[id] = now(); modified = now() }
        return Reply(201, views.form(form, me))
    }

    /** One asset, "a1", holding all the form's sentences; the sample's, "a0", holds the first [SAMPLE_SENTENCES]. */
    private fun segmentation(form: FormRecord) = mapOf(
        "id" to Views.segmentationId(form.id), "spine" to listOf("a1"), "sampleSpine" to listOf(SAMPLE),
        "resources" to mapOf("a1" to resource(form.sentences.size), SAMPLE to resource(form.sentences.size.coerceAtMost(SAMPLE_SENTENCES))),
        "chapters" to listOf(mapOf("title" to form.title, "assetId" to "a1", "level" to 0)),
    )

    private fun resource(sentences: Int) =
        mapOf("firstSentenceId" to 0, "lastSentenceId" to (sentences - 1).coerceAtLeast(0), "layout" to mapOf("mode" to "reflowable"))

    /**
     * The XHTML of asset "a1" (only for [me] with access to the form) or of the sample "a0", which anyone
     * may fetch: a paragraph per sentence. The reader splits text into sentences after ". ", so an
     * abbreviation's stop is followed by a no-break space to keep each sentence whole.
     * [encrypted] sends it the way the app stores it.
     */
    private fun asset(p: Map<String, String>, me: UserRecord?): Reply {
        val form = data.forms[p["id"]] ?: return notFound()
        if (p["segmentation"] != Views.segmentationId(form.id)) return notFound("asset")
        val sentences = when (p["asset"]) {
            "a1" -> if (data.hasAccess(form, me)) form.sentences else return forbidden("asset")
            SAMPLE -> form.sentences.take(SAMPLE_SENTENCES)
            else -> return notFound("asset")
        }
        val body = sentences.joinToString("\n", "<html><head><title>${form.title}</title></head><body>\n", "\n</body></html>") {
            "<p>" + it.replace(Regex("\\b(Mr|Mrs|Dr|St)\\. "), "$1.\u00A0").replace("&", "&amp;").replace("<", "&lt;") + "</p>"
        }
        return Reply(200, body.toByteArray(Charsets.UTF_8), mapOf("Content-Type" to "application/xhtml+xml; charset=utf-8"))
    }

    /**
     * A served asset as the app's AssetCipher reads it back: AES (CBC, PKCS#5 padding) under the
     * SHA-256 of a new password, the 16-byte IV first, the password in X-Garvira-Password. Each
     * asset a signed-in user downloads is kept in assetDownloads.
     */
    private fun encrypted(reply: Reply, p: Map<String, String>, me: UserRecord?): Reply {
        val bytes = reply.body as? ByteArray ?: return reply
        me?.let { data.assetDownloads += "${it.id}/${p["id"]}/${p["asset"]}" }
        val password = data.newToken()
        return Reply(reply.status, encrypt(password, bytes), reply.headers + ("X-Garvira-Password" to password))
    }

    /** Whose reading the form can be shown with: always me, friends and everybody; the groups, courses and schools that have it. */
    private fun readingContexts(id: String, me: UserRecord): Reply {
        if (id !in data.forms) return notFound()
        return Reply(200, listOf(mapOf("type" to "me"), mapOf("type" to "friends"), mapOf("type" to "everybody")) +
            data.groups.values.filter { me.id in it.memberIds && id in it.formIds }.map { mapOf("type" to "group", "groupId" to it.id) } +
            data.courses.values.filter { me.id in it.memberIds && id in it.formIds }.map { mapOf("type" to "course", "courseId" to it.id) } +
            data.schools.values.filter { me.id in it.memberIds && id in it.formIds }.map { mapOf("type" to "school", "schoolId" to it.id) })
    }

    /** The other forms of its authors, then those of its category. */
    private fun recommendations(id: String): Reply {
        val form = data.forms[id] ?: return notFound()
        val others = data.forms.values.filter { it.id != id && it.uploaderId == null }
        val ranked = others.filter { o -> o.authors.any { it in form.authors } } + others.filter { it.category == form.category }
        return Reply(200, ranked.distinct().map { mapOf("formId" to it.id) })
    }

    /** A student asks the school to get a form: the request goes to the school's admins as a notification. */
    private fun requestForm(id: String, me: UserRecord): Reply {
        if (id !in data.forms) return notFound()
        val schools = data.schools.values.filter { me.id in it.studentIds }
        if (schools.isEmpty()) return forbidden("id")
        schools.flatMap { it.adminIds }.distinct().forEach {
            data.notifications += NotificationRecord(data.newId("n"), it, "form-request", now(), me.id)
        }
        return ok()
    }

    private fun checkout(id: String, call: Call): Reply {
        val form = data.forms[id] ?: return notFound()
        if (form.free) return apiError(406, "invalid", "priceKey")
        return Reply(200, mapOf(
            "price" to mapOf("method" to "stripe", "key" to (call.param("price_key") ?: "standard"), "amount" to form.price * call.query["for"].orEmpty().size.coerceAtLeast(1), "currency" to Data.CURRENCY),
            "recipientIds" to call.query["for"].orEmpty(),
        ))
    }

    /** Refused, and kept as "userId/formId/code" among the refused purchases. */
    private fun unpaid(id: String, code: String, me: UserRecord): Reply {
        if (id !in data.forms) return notFound()
        data.refusedPurchases += "${me.id}/$id/$code"
        return apiError(402, code, "payment")
    }

    private fun report(type: String, exists: Boolean, id: String, call: Call, me: UserRecord): Reply {
        if (!exists) return notFound()
        data.reports += ReportRecord(type, id, me.id, call.json)
        return Reply(204)
    }

    companion object {
        /** The sample's asset and how many of the first sentences it holds. */
        const val SAMPLE = "a0"
        const val SAMPLE_SENTENCES = 3

        fun encrypt(password: String, bytes: ByteArray): ByteArray {
            val key = javax.crypto.spec.SecretKeySpec(java.security.MessageDigest.getInstance("SHA-256").digest(password.toByteArray()), "AES")
            val cipher = javax.crypto.Cipher.getInstance("AES/CBC/PKCS5Padding").apply { init(javax.crypto.Cipher.ENCRYPT_MODE, key) }
            return cipher.iv + cipher.doFinal(bytes)
        }

        fun slug(title: String) = title.lowercase().replace(Regex("[^a-z0-9]+"), "-").trim('-')
    }
}
