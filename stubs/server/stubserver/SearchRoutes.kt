// A stand-in for the app's API server, used here because the real one can't be had: the searches.
// A query matches a word's beginning (prefix=true, the app's default) or any part of the text; each
// hit is `{id, result}` and the total comes in X-Garvira-Count.
package stubserver

internal class SearchRoutes(private val data: Data, private val views: Views) {

    val routes = listOf(
        Route("GET", "users/search", Access.REQUIRED) { call, _, _ ->
            val school = call.param("school")?.takeIf { it.isNotEmpty() }?.let { data.schools[it] ?: return@Route notFound("school") }
            val type = call.param("account_type")?.takeIf { it.isNotEmpty() }
            search(call, data.users.values.filter { u ->
                !u.deletionPending && (school == null || u.id in school.memberIds) && (type == null || type.equals(u.accountType, ignoreCase = true))
            }, { listOf(it.username, it.first, it.last, "${it.first} ${it.last.orEmpty()}") }) { it.id to userResult(it) }
        },
        // Only for the app's admins (Data.appAdminIds, none unless set).
        Route("GET", "admin/users/search", Access.REQUIRED) { call, _, me ->
            if (me!!.id !in data.appAdminIds) return@Route forbidden()
            search(call, data.users.values.toList(), { listOf(it.username, it.first, it.last, it.email) }) {
                it.id to userResult(it) + mapOf("email" to it.email, "product" to "garvira")
            }
        },
        Route("GET", "forms/search", Access.OPTIONAL) { call, _, me ->
            search(call, data.forms.values.filter { it.uploaderId == null || it.uploaderId == me?.id },
                { f -> listOf(f.title) + f.authors.map { it.name } }) { it.id to mapOf("id" to it.id, "title" to it.title, "authors" to it.authors.map(views::author)) }
        },
        Route("GET", "authors/search", Access.OPTIONAL) { call, _, _ ->
            search(call, data.forms.values.filter { it.uploaderId == null }.flatMap { it.authors }.distinctBy { it.id }, { listOf(it.name) }) {
                it.id to mapOf("id" to it.id, "name" to it.name)
            }
        },
        Route("GET", "reading-groups/search", Access.REQUIRED) { call, _, me ->
            search(call, data.groups.values.filter { it.public || me!!.id in it.memberIds }, { listOf(it.name, it.description) }) { it.id to views.group(it, me) }
        },
        Route("GET", "shelves/search", Access.REQUIRED) { call, _, me ->
            search(call, data.shelves.values.filter { it.slug == null && data.canSee(me, it.userId, it.privacy) }, { listOf(it.title) }) { it.id to views.shelf(it) }
        },
        // The sentences of one form, or without "form" of every form of the store.
        Route("GET", "sentences/search", Access.OPTIONAL) { call, _, _ ->
            val forms = call.param("form")?.let { listOf(data.forms[it] ?: return@Route notFound("form")) }
                ?: data.forms.values.filter { it.uploaderId == null }
            search(call, forms.flatMap { form -> form.sentences.indices.map { form to it } }, { (form, n) -> listOf(form.sentences[n]) }) { (form, n) ->
                val segmentation = Views.segmentationId(form.id)
                "${form.id}:$segmentation:$n" to mapOf(
                    "id" to "${form.id}:$segmentation:$n", "text" to form.sentences[n], "sentence" to n, "asset" to "a1", "segmentation" to segmentation,
                    "form" to mapOf("id" to form.id, "title" to form.title, "authors" to form.authors.map(views::author)),
                )
            }
        },
    )

    private fun userResult(user: UserRecord) = mapOf("id" to user.id, "username" to user.username, "name" to mapOf("first" to user.first, "last" to user.last))

    /** The [items] one of whose [texts] matches ?q, as `{id, result}`. */
    private fun <T> search(call: Call, items: Collection<T>, texts: (T) -> List<String?>, hit: (T) -> Pair<String, Any?>): Reply {
        val query = call.param("q")?.trim().orEmpty()
        if (query.isEmpty()) return apiError(406, "missing", "q")
        val prefix = call.param("prefix")?.toBooleanStrictOrNull() ?: true
        return call.page(items.filter { item -> texts(item).any { matches(it, query, prefix) } }) { item ->
            hit(item).let { (id, result) -> mapOf("id" to id, "result" to result) }
        }
    }
}
