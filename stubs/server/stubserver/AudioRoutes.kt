// A stand-in for the app's API server, used here because the real one can't be had: audiobooks (their
// segmentation, the audio of each chapter, the listening pings) and read-alouds.
package stubserver

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.sin

internal class AudioRoutes(private val data: Data, private val views: Views) {

    val routes = listOf(
        // Where the user stopped listening: the segmentation's lastPing and the library item read it.
        Route("POST", "forms/{form}/segmentations/{segmentation}/assets/{asset}/positions/{position}/pings", Access.REQUIRED) { call, p, me ->
            val form = data.forms[p["form"]]?.takeIf { it.formType == "audio" } ?: return@Route notFound("form")
            if (p["segmentation"] != Views.segmentationId(form.id)) return@Route notFound("segmentation")
            val asset = p.getValue("asset").takeIf { it in CHAPTERS } ?: return@Route notFound("asset")
            val position = p["position"]?.toDoubleOrNull()?.takeIf { it >= 0 && it <= CHAPTERS.getValue(asset) } ?: return@Route notFound("position")
            val at = call.json.get("at")?.takeIf { it.isJsonPrimitive }?.asDouble ?: now()
            data.audioPings["${me!!.id}/${form.id}"] = Triple(asset, position, at)
            ok(mapOf("assetId" to asset, "position" to position, "at" to at))
        },

        // The quote at a position of a chapter: each chapter is cut into spans of SPAN seconds, numbered on through the book.
        Route("GET", "forms/{form}/segmentations/{segmentation}/assets/{asset}/positions/{position}/quote", Access.OPTIONAL) { _, p, _ ->
            val form = data.forms[p["form"]]?.takeIf { it.formType == "audio" } ?: return@Route notFound("form")
            if (p["segmentation"] != Views.segmentationId(form.id)) return@Route notFound("segmentation")
            val asset = p.getValue("asset").takeIf { it in CHAPTERS } ?: return@Route notFound("asset")
            val position = p["position"]?.toIntOrNull()?.takeIf { it in 0..CHAPTERS.getValue(asset) } ?: return@Route notFound("position")
            val sentence = CHAPTERS.keys.takeWhile { it != asset }.sumOf(::spans) + minOf(position / SPAN, spans(asset) - 1)
            val quote = data.quotes.values.firstOrNull { it.formId == form.id && it.sentenceId == sentence }
                ?: QuoteRecord(data.newId("q"), form.id, sentence).also { data.quotes[it.id] = it }
            Reply(200, views.quote(quote))
        },
        // A saved quote (the player's menu saves the one playing).
        Route("POST", "quotes/{id}/bookmark", Access.REQUIRED) { _, p, me ->
            val quote = data.quotes[p["id"]] ?: return@Route notFound("id")
            data.quoteBookmarks.getOrPut(me!!.id) { linkedMapOf() }.putIfAbsent(quote.id, now())
            ok()
        },

        // ---- read-alouds: a recording uploaded first (POST upload), posted on the quote it starts at
        Route("POST", "quotes/{quoteId}/readalouds", Access.REQUIRED) { call, p, me ->
            val start = data.quotes[p["quoteId"]] ?: return@Route notFound("quoteId")
            val body = call.json
            val end = data.quotes[body.str("endQuoteId") ?: start.id]?.takeIf { it.formId == start.formId } ?: return@Route notFound("endQuoteId")
            val content = body.obj("content")?.takeIf { it.str("type") == "audio" } ?: return@Route apiError(406, "missing", "content")
            if (data.uploads[content.str("uuid")] != me!!.id) return@Route apiError(406, "invalid", "content")
            val privacy = body.obj("acl")?.str("value")?.takeIf { it in PRIVACY_VALUES } ?: "EVERYBODY"
            val readAloud = ReadAloudRecord(data.newId("ra"), start.formId, me.id, body.str("title").orEmpty(), start.id, end.id, content, privacy)
            data.readAlouds[readAloud.id] = readAloud
            Reply(201, mapOf("readAloudId" to readAloud.id))
        },
        Route("GET", "readalouds/{id}", Access.OPTIONAL) { _, p, me -> visible(p, me) { Reply(200, readAloud(it, me)) } },
        Route("PUT", "readalouds/{id}", Access.REQUIRED) { call, p, me ->
            own(p, me) {
                it.privacy = call.json.obj("acl")?.str("value")?.takeIf { v -> v in PRIVACY_VALUES } ?: return@own apiError(406, "invalid", "acl")
                Reply(204)
            }
        },
        Route("DELETE", "readalouds/{id}", Access.REQUIRED) { _, p, me -> own(p, me) { data.readAlouds.remove(it.id); Reply(204) } },
        // The form's read-alouds the caller may see, by "sentence" (where they start) or "-created".
        Route("GET", "forms/{formId}/readalouds", Access.OPTIONAL) { call, p, me ->
            if (p["formId"] !in data.forms) return@Route notFound("formId")
            val list = data.readAlouds.values.filter { it.formId == p["formId"] && data.canSee(me, it.userId, it.privacy) }
            val sorted = if (call.param("sort") == "-created") list.sortedByDescending { it.created } else list.sortedBy { data.quotes[it.startQuoteId]?.sentenceId }
            call.page(sorted) { mapOf("readAloudId" to it.id) }
        },
        // No replies are kept here: a read-alouds' replies list is empty.
        Route("GET", "readalouds/{id}/replies", Access.OPTIONAL) { call, p, me -> visible(p, me) { call.page(emptyList<Any>()) { it } } },
        // An uploaded file, as it was sent.
        Route("GET", "uploads/{uuid}", Access.NONE) { _, p, _ ->
            data.uploadFiles[p["uuid"]]?.let { Reply(200, it, mapOf("Content-Type" to "audio/mp4")) } ?: notFound("uuid")
        },
    )

    private fun visible(p: Map<String, String>, me: UserRecord?, reply: (ReadAloudRecord) -> Reply): Reply {
        val readAloud = data.readAlouds[p["id"]]?.takeIf { data.canSee(me, it.userId, it.privacy) } ?: return notFound()
        return reply(readAloud)
    }

    private fun own(p: Map<String, String>, me: UserRecord?, reply: (ReadAloudRecord) -> Reply): Reply {
        val readAloud = data.readAlouds[p["id"]] ?: return notFound()
        return if (readAloud.userId != me?.id) forbidden("id") else reply(readAloud)
    }

    private fun readAloud(readAloud: ReadAloudRecord, me: UserRecord?): Map<String, Any?> {
        val user = data.users[readAloud.userId]
        return mapOf(
            "readAloudId" to readAloud.id, "formId" to readAloud.formId, "title" to readAloud.title,
            "user" to mapOf("userId" to readAloud.userId, "name" to mapOf("first" to user?.first, "last" to user?.last)),
            "startQuoteId" to readAloud.startQuoteId, "endQuoteId" to readAloud.endQuoteId,
            "content" to views.content(readAloud.content), "acl" to views.acl(readAloud.userId, readAloud.privacy, me), "created" to readAloud.created,
        )
    }

    companion object {
        /** Every audiobook has two chapters, by asset id, and their lengths in seconds. */
        val CHAPTERS = linkedMapOf("a1" to 40, "a2" to 20)
        /** An audiobook's quotes are spans of its chapters this many seconds long. */
        const val SPAN = 10
        /** The sample is the first chapter. */
        val SAMPLE = listOf("a1")
        private const val RATE = 8000

        private fun spans(asset: String) = (CHAPTERS.getValue(asset) + SPAN - 1) / SPAN

        /** Where an audiobook's quote [sentence] is: its chapter and its span in seconds. */
        fun quoteSpan(sentence: Int): Map<String, Any?> {
            var first = 0
            CHAPTERS.keys.forEachIndexed { i, asset ->
                if (sentence < first + spans(asset)) {
                    val start = (sentence - first) * SPAN
                    return mapOf("asset" to mapOf("title" to "Chapter ${i + 1}", "spineIndex" to i),
                        "audio" to mapOf("start" to start, "end" to minOf(start + SPAN, CHAPTERS.getValue(asset))))
                }
                first += spans(asset)
            }
            return emptyMap()
        }

        /** An audiobook's segmentation: the chapters, their lengths, and where [me] last stopped. */
        /** The audio of a chapter (BookRoutes' asset route for audio forms): a WAV file made here, as long as the segmentation says. */
        fun chapter(data: Data, form: FormRecord, p: Map<String, String>, me: UserRecord?): Reply {
            if (p["segmentation"] != Views.segmentationId(form.id)) return notFound("segmentation")
            val seconds = CHAPTERS[p["asset"]] ?: return notFound("asset")
            if (!data.hasAccess(form, me) && p["asset"] !in SAMPLE) return forbidden("asset")
            return Reply(200, wav(seconds), mapOf("Content-Type" to "audio/wav"))
        }

        fun segmentation(data: Data, form: FormRecord, me: UserRecord?): Map<String, Any?> {
            val ping = me?.let { data.audioPings["${it.id}/${form.id}"] }
            return mapOf(
                "id" to Views.segmentationId(form.id), "spine" to CHAPTERS.keys.toList(), "sampleSpine" to SAMPLE,
                "resources" to CHAPTERS.mapValues { (_, seconds) -> mapOf("durationSeconds" to seconds, "mime" to "audio/wav") },
                "chapters" to CHAPTERS.keys.mapIndexed { i, asset -> mapOf("title" to "Chapter ${i + 1}", "assetId" to asset, "level" to 0) },
                "totalDurationSeconds" to CHAPTERS.values.sum(),
                "lastPing" to ping?.let { (asset, position, _) -> mapOf("assetId" to asset, "positionSeconds" to position) },
            )
        }

        /** [seconds] of a quiet 440 Hz tone: 16-bit mono PCM in a WAV file. */
        fun wav(seconds: Int): ByteArray {
            val samples = RATE * seconds
            val pcm = ByteBuffer.allocate(samples * 2).order(ByteOrder.LITTLE_ENDIAN)
            for (i in 0 until samples) pcm.putShort((sin(2 * PI * 440 * i / RATE) * 1000).toInt().toShort())
            val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN).apply {
                put("RIFF".toByteArray()); putInt(36 + samples * 2); put("WAVE".toByteArray())
                put("fmt ".toByteArray()); putInt(16); putShort(1); putShort(1); putInt(RATE); putInt(RATE * 2); putShort(2); putShort(16)
                put("data".toByteArray()); putInt(samples * 2)
            }
            return ByteArrayOutputStream().apply { write(header.array()); write(pcm.array()) }.toByteArray()
        }
    }
}
