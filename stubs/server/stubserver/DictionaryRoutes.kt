// A stand-in for the app's API server, used here because the real one can't be had: the reader's
// dictionary and translations, and the words a user bookmarks (lookups), also seen by course.
// The dictionary is a small lexicon; a word is looked up without the punctuation around it, and one
// not in it is found under its singular (a trailing "s" dropped); a translation goes word by word through a small English-French table, a word not in it
// kept as it is.
package stubserver

/** A bookmarked lookup: a word of a language, or a text translated from one language to another. */
data class LookupRecord(val kind: String, val language: String, val text: String, val target: String? = null) {
    fun json(): Map<String, Any?> = mapOf(
        "kind" to kind,
        "key" to if (kind == "dictionary") mapOf("word" to text, "languageTag" to language)
        else mapOf("text" to text, "inputLanguageTag" to language, "outputLanguageTag" to target),
    )
}

internal class DictionaryRoutes(private val data: Data, private val views: Views) {

    val routes = listOf(
        Route("GET", "reader/dictionary/{lang}", Access.OPTIONAL) { call, p, _ ->
            val word = call.param("q")?.trim()?.takeIf { it.isNotEmpty() } ?: return@Route apiError(406, "missing", "q")
            entry(p.getValue("lang"), word)?.let { Reply(200, it) } ?: notFound("q")
        },
        Route("POST", "reader/dictionary/{lang}/bookmark", Access.REQUIRED) { call, p, me ->
            val word = call.param("q")?.trim()?.takeIf { it.isNotEmpty() } ?: return@Route apiError(406, "missing", "q")
            bookmark(me!!, LookupRecord("dictionary", p.getValue("lang"), word))
        },
        Route("DELETE", "reader/dictionary/{lang}/bookmark", Access.REQUIRED) { call, p, me ->
            data.lookups[me!!.id]?.remove(LookupRecord("dictionary", p.getValue("lang"), call.param("q").orEmpty()))
            ok()
        },
        // The languages come as one segment "en:fr".
        Route("GET", "reader/translations/{pair}", Access.OPTIONAL) { call, p, me ->
            val (from, to) = pair(p) ?: return@Route notFound("pair")
            val text = call.param("q")?.takeIf { it.isNotBlank() } ?: return@Route apiError(406, "missing", "q")
            val bookmarked = me != null && LookupRecord("translation", from, text, to) in data.lookups[me.id].orEmpty()
            Reply(200, mapOf("result" to translate(text, from, to), "bookmarked" to bookmarked))
        },
        Route("POST", "reader/translations/{pair}/bookmark", Access.REQUIRED) { call, p, me ->
            val (from, to) = pair(p) ?: return@Route notFound("pair")
            val text = call.param("q")?.takeIf { it.isNotBlank() } ?: return@Route apiError(406, "missing", "q")
            bookmark(me!!, LookupRecord("translation", from, text, to))
        },
        Route("DELETE", "reader/translations/{pair}/bookmark", Access.REQUIRED) { call, p, me ->
            val (from, to) = pair(p) ?: return@Route notFound("pair")
            data.lookups[me!!.id]?.remove(LookupRecord("translation", from, call.param("q").orEmpty(), to))
            ok()
        },
        // A user's own lookups, the last bookmarked first.
        Route("GET", "users/{id}/dictionary-lookups", Access.REQUIRED) { call, p, me ->
            if (p["id"] != me!!.id) return@Route forbidden("id")
            call.page(data.lookups[me.id].orEmpty().reversed(), 50) { mapOf("query" to it.json()) }
        },
        // The lookups of a course's members, each with who bookmarked it; its teachers see them.
        Route("GET", "courses/{id}/dictionary-lookups", Access.REQUIRED) { call, p, me ->
            val course = data.courses[p["id"]] ?: return@Route notFound()
            if (me!!.id !in course.memberIds) return@Route forbidden("id")
            val hidden = data.courseHiddenLookups[course.id].orEmpty()
            val byLookup = linkedMapOf<LookupRecord, MutableList<String>>()
            course.memberIds.forEach { userId ->
                data.lookups[userId].orEmpty().filter { it !in hidden }.forEach { byLookup.getOrPut(it) { mutableListOf() } += userId }
            }
            call.page(byLookup.entries.sortedBy { it.key.text.lowercase() }, 50) { (lookup, userIds) ->
                mapOf("query" to lookup.json(), "userIds" to userIds, "usersCount" to userIds.size)
            }
        },
        Route("DELETE", "courses/{id}/dictionary-lookups", Access.REQUIRED) { call, p, me ->
            val course = data.courses[p["id"]] ?: return@Route notFound()
            if (me!!.id !in course.teacherIds) return@Route forbidden("id")
            val lookup = when (call.param("query.kind")) {
                "dictionary" -> LookupRecord("dictionary", call.param("query.language").orEmpty(), call.param("query.word").orEmpty())
                "translation" -> LookupRecord("translation", call.param("query.source").orEmpty(), call.param("query.text").orEmpty(), call.param("query.target"))
                else -> return@Route apiError(406, "invalid", "query.kind")
            }
            data.courseHiddenLookups.getOrPut(course.id) { mutableSetOf() } += lookup
            ok()
        },
    )

    private fun bookmark(me: UserRecord, lookup: LookupRecord): Reply {
        val mine = data.lookups.getOrPut(me.id) { mutableListOf() }
        if (lookup !in mine) mine += lookup
        return ok()
    }

    private fun pair(p: Map<String, String>): Pair<String, String>? =
        p.getValue("pair").split(':').takeIf { it.size == 2 && it.all(String::isNotEmpty) }?.let { it[0] to it[1] }

    /** The entry of [word], or of its singular; its "word" is the form found. */
    private fun entry(language: String, word: String): Map<String, Any?>? {
        val words = LEXICON[language] ?: return null
        val lower = word.lowercase().trim { !it.isLetterOrDigit() }
        val found = listOf(lower, lower.removeSuffix("s")).firstOrNull { it in words } ?: return null
        val posTags = words.getValue(found).map { (pos, senses, synonyms) ->
            mapOf("name" to pos, "definitions" to senses.map { mapOf("text" to it.first, "links" to it.second) }, "synonyms" to synonyms)
        }
        return mapOf("word" to found, "etymologies" to listOf(mapOf("posTags" to posTags)))
    }

    private fun translate(text: String, from: String, to: String): String {
        val table = when (from to to) {
            "en" to "fr" -> EN_FR
            "fr" to "en" -> EN_FR.entries.associate { (en, fr) -> fr to en }
            else -> emptyMap()
        }
        return text.split(' ').joinToString(" ") { table[it.lowercase()] ?: it }
    }

    private data class Pos(val name: String, val senses: List<Pair<String, List<String>>>, val synonyms: List<String>)

    private companion object {
        val LEXICON: Map<String, Map<String, List<Pos>>> = mapOf(
            "en" to mapOf(
                "pride" to listOf(
                    Pos("noun", listOf("A feeling of satisfaction in what one has done." to listOf("satisfaction"),
                        "Too high an opinion of oneself." to listOf("vanity")), listOf("vanity", "conceit", "self-esteem")),
                    Pos("verb", listOf("To be pleased with oneself about something." to emptyList()), listOf("boast")),
                ),
                "prejudice" to listOf(
                    Pos("noun", listOf("An opinion formed before the facts are known." to listOf("bias")), listOf("bias", "partiality")),
                ),
                "vanity" to listOf(Pos("noun", listOf("Too much pride in oneself." to listOf("pride")), listOf("pride", "conceit"))),
                "bias" to listOf(Pos("noun", listOf("A leaning for or against something." to listOf("prejudice")), listOf("prejudice"))),
                "satisfaction" to listOf(Pos("noun", listOf("The pleasure of a wish fulfilled." to emptyList()), listOf("contentment"))),
                "machine" to listOf(Pos("noun", listOf("A device with parts that do work together." to emptyList()), listOf("device", "engine"))),
                "time" to listOf(Pos("noun", listOf("What passes from one moment to the next." to emptyList()), listOf("period", "duration"))),
                "bingley" to listOf(Pos("proper noun", listOf("A market town in West Yorkshire, England." to emptyList()), emptyList())),
            ),
            "fr" to mapOf(
                "monde" to listOf(Pos("nom", listOf("La Terre et ceux qui l'habitent." to listOf("terre")), listOf("univers", "terre"))),
                "terre" to listOf(Pos("nom", listOf("La planète où nous vivons." to listOf("monde")), listOf("monde"))),
            ),
        )

        val EN_FR = mapOf(
            "the" to "le", "world" to "monde", "pride" to "orgueil", "prejudice" to "préjugé", "and" to "et",
            "time" to "temps", "machine" to "machine", "book" to "livre", "day" to "jour", "days" to "jours",
        )
    }
}
